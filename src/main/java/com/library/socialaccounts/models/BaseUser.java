package com.library.socialaccounts.models;

/**
 * Interface fields are implicitly public static final, so these are constants that are always
 * null.
 */
public interface BaseUser {
	String userId = null;
	String username = null;
	String fullName = null;
	String profilePicture = null;
}
