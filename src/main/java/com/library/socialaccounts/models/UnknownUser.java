package com.library.socialaccounts.models;

/**
 * Not backed by a table. Its instance fields hide BaseUser's null constants.
 */
public class UnknownUser implements BaseUser {
	public String userId = null;
	public String username = null;
	public String fullName = null;
	public String profilePicture = null;
}
