/*
 * Callback that reports an untyped result on success, or an error code and message.
 */
package com.library.socialaccounts.services;

public interface SessionListener {
	void onSuccess(Object result);

	void onError(int errorCode, String msg);
}
