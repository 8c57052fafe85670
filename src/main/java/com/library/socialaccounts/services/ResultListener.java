package com.library.socialaccounts.services;

/**
 * Success yields an id and name pair; an error yields a status code and message.
 */
public interface ResultListener {
	void onSuccess(String id, String name);

	void onError(int statusCode, String msg);
}
