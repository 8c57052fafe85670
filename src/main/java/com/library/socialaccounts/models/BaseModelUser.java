/*
 * Columns shared by stored user rows. Each subclass's own @Table name decides which table these
 * columns land in. Rows are scoped by the owning account's type and id.
 */
package com.library.socialaccounts.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;

public class BaseModelUser extends Model implements BaseUser {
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
	@Column(name = "UserId", index = true)
	public String userId;
}
