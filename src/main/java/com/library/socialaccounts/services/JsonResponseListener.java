/*
 * Callback for a JSON request that reports success, failure with a parsed body, or failure with
 * only status text.
 */
package com.library.socialaccounts.services;

import org.json.JSONObject;

public interface JsonResponseListener {
	void onSuccess(int statusCode, JSONObject json);

	void onFailureWithResponse(int statusCode, JSONObject json, Throwable error);

	void onFailure(int statusCode, String statusText, Throwable error);
}
