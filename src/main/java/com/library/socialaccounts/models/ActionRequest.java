/*
 * ActiveAndroid table ActionRequests holds one row per recorded action against an account. Rows
 * are indexed by action type, insert date, account type and id, and by whether the row still needs
 * syncing.
 */
package com.library.socialaccounts.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

@Table(name = "ActionRequests")
public class ActionRequest extends Model {
	@Column(name = "ActionType", index = true)
	public int actionType;
	@Column(name = "DateInserted", index = true)
	public Date dateInserted;
	/**
	 * Holds a Date, not a flag, so a null value and a time are the only states.
	 */
	@Column(name = "Validated")
	public Date validated;
	@Column(name = "AccountType", index = true)
	public String accountType;
	@Column(name = "AccountId", index = true)
	public String accountId;
	@Column(name = "UserId")
	public String userId;
	@Column(name = "MediaId")
	public String mediaId;
	@Column(name = "Success")
	public Boolean success;
	@Column(name = "NeedToSync", index = true)
	public Boolean needToSync;
}
