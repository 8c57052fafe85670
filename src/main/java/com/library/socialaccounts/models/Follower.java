/*
 * Rows in the Followers table: a stored user with a date, an indexed ignored flag and the time
 * last checked.
 */
package com.library.socialaccounts.models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

@Table(name = "Followers")
public class Follower extends BaseModelUser {
	@Column(name = "Date")
	public Date date;
	@Column(name = "Ignored", index = true)
	public Boolean ignored;
	@Column(name = "LastChecked")
	public Date lastChecked;
}
