/*
 * Rows in the Following table: a stored user with a private-account flag, a date and the time last
 * checked, and no ignored flag.
 */
package com.library.socialaccounts.models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

@Table(name = "Following")
public class Following extends BaseModelUser {
	@Column(name = "PrivateUser")
	public Boolean privateUser;
	@Column(name = "Date")
	public Date date;
	@Column(name = "LastChecked")
	public Date lastChecked;
}
