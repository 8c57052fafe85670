/*
 * Callback that yields a user id with an untyped response, or a status code and message.
 */
package com.library.socialaccounts.services;

public interface ResponseListener {
	void onSuccess(String userId, Object response);

	void onError(int statusCode, String msg);
}
