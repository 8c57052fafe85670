/*
 * Persists each signed-in social account as a row of UserAccounts. A row holds profile details, an
 * access token and other tokens, display order and category, and cached counters for media,
 * followers, following and each kind of follower change.
 */
package com.library.socialaccounts.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

@Table(name = "UserAccounts")
public class UserAccount extends Model {
	/**
	 * A Boolean, so an unset row reads null rather than false.
	 */
	@Column(name = "Active")
	public Boolean active;
	@Column(name = "Username")
	public String username;
	@Column(name = "FullName")
	public String fullName;
	@Column(name = "ProfilePicture")
	public String profilePicture;
	@Column(name = "AccountId", index = true)
	public String accountId;
	@Column(name = "AccountType", index = true)
	public String accountType;
	@Column(name = "AccessToken")
	public String accessToken;
	@Column(name = "LastUpdated")
	public Date lastUpdated;
	@Column(name = "UserId", index = true)
	public String userId;
	/**
	 * Defaults to 0 when never assigned, so accounts that are never ordered compare as equal.
	 */
	@Column(name = "SortOrder")
	public int sortOrder;
	@Column(name = "Category")
	public String category;
	@Column(name = "MediaPhotoURL")
	public String mediaPhotoURL;
	@Column(name = "MediaCount")
	public int mediaCount;
	@Column(name = "FollowingCount")
	public int followingCount;
	@Column(name = "FollowersCount")
	public int followersCount;
	/**
	 * A plain int column that starts at 0 and has no lower bound enforced here.
	 */
	@Column(name = "Coins")
	public int coins;

	/**
	 * Counts of followers gained and lost, of one-sided follow relations and of users blocking
	 * this account. Each is an int that defaults to 0 until set.
	 */
	@Column(name = "FollowersAddedCount")
	public int followersAddedCount;
	@Column(name = "FollowersLeftCount")
	public int followersLeftCount;
	@Column(name = "ThemNotFollowingBackCount")
	public int themNotFollowingBackCount;
	@Column(name = "ImNotFollowingBackCount")
	public int imNotFollowingBackCount;
	@Column(name = "BlockedMeCount")
	public int blockedMeCount;

	@Column(name = "NewFollowersCount")
	public int newFollowersCount;
	@Column(name = "NewUnfollowersCount")
	public int newUnfollowersCount;
	/**
	 * Session tokens are persisted alongside the account row.
	 */
	@Column(name = "CSRFToken")
	public String csrfToken;
	@Column(name = "APIToken")
	public String apiToken;
}
