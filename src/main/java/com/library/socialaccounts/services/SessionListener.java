package com.library.socialaccounts.services;

/**
 * Callback for session calls. onSuccess receives an untyped result that the caller must cast.
 */
public interface SessionListener {
	void onSuccess(Object o);

	void onError(int i, String msg);
}
