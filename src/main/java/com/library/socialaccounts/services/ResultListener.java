package com.library.socialaccounts.services;

/**
 * Success yields the other user's relation to this account, then this account's relation to
 * them; an error yields a status code and message.
 */
public interface ResultListener {
	void onSuccess(String incomingStatus, String outgoingStatus);

	void onError(int statusCode, String msg);
}
