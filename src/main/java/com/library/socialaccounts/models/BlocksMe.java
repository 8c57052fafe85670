/*
 * Rows in the BlocksMe table: a stored user plus a recorded date and an indexed ignored flag.
 */
package com.library.socialaccounts.models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

@Table(name = "BlocksMe")
public class BlocksMe extends BaseModelUser {
	@Column(name = "Date")
	public Date date;
	@Column(name = "Ignored", index = true)
	public Boolean ignored;
}
