/*
 * Persists one like as a row of the Likes table: which user liked which media of which target
 * user, when, and whether it succeeded. The owning account's type and id are indexed.
 */
package com.library.socialaccounts.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

@Table(name = "Likes")
public class Like extends Model {
	@Column(name = "MediaId")
	public String mediaId;
	@Column(name = "UserId")
	public String userId;
	@Column(name = "ToUserId")
	public String toUserId;
	@Column(name = "DateInserted")
	public Date dateInserted;
	@Column(name = "AccountType", index = true)
	public String accountType;
	@Column(name = "AccountId", index = true)
	public String accountId;
	/**
	 * A Boolean, so null, meaning not recorded, is distinct from false.
	 */
	@Column(name = "Success")
	public Boolean success;
}
