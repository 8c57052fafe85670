/*
 * Persists one media item per row of MediaItems, with its photo and thumbnail links, like and
 * comment counters and owning account. The media id, user id and account columns are indexed for
 * lookups.
 */
package com.library.socialaccounts.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

@Table(name = "MediaItems")
public class MediaItem extends Model {
	@Column(name = "MediaId", index = true)
	public String mediaId;
	@Column(name = "UserId", index = true)
	public String userId;
	@Column(name = "PhotoURI")
	public String photoURI;
	@Column(name = "thumbnailURI")
	public String thumbnailURI;
	@Column(name = "LikesCount")
	public int likesCount;
	@Column(name = "CommentsCount")
	public int commentsCount;
	@Column(name = "LikesAdded")
	public int likesAdded;
	@Column(name = "LikesLeft")
	public int likesLeft;
	@Column(name = "TotalCount")
	public int totalCount;
	@Column(name = "DateInserted")
	public Date dateInserted;
	@Column(name = "AccountType", index = true)
	public String accountType;
	@Column(name = "AccountId", index = true)
	public String accountId;


	/**
	 * Sums likesAdded and likesLeft, so 5 added and 2 left give 7. It does not read likesCount or
	 * totalCount, and int addition wraps on overflow.
	 */
	public int totalLikes() {
		return (likesAdded + likesLeft);
	}
}
