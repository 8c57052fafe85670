/*
 * Only the base URL differs from the private client; the default has no trailing slash, so paths
 * sent through this client must start with '/'.
 */
package com.library.socialaccounts.services.instagram;

import com.library.socialaccounts.services.bonzo.InstagramApi;

/**
 * HTTP client of the official API: the private API's client with its own base URL setting.
 */
public class InstagramApiClient extends InstagramApi {
	public static String API_URL_KEY = "kServiceInstagramAPIURL";

	@Override
	protected String getBaseUrl() {
		return setting(API_URL_KEY, "https://api.instagram.com/v1");
	}
}
