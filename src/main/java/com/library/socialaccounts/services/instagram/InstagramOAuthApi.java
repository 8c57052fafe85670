/*
 * ScribeJava asks this single instance for the endpoints. Each call rereads the authorize URL
 * through the session's service, so the session must be initialised and the setting may change
 * between calls.
 */
package com.library.socialaccounts.services.instagram;

import com.github.scribejava.core.builder.api.DefaultApi20;
import com.github.scribejava.core.model.OAuthConfig;
import com.github.scribejava.core.utils.OAuthEncoder;
import com.library.socialaccounts.purchase.AppSession;

/**
 * The OAuth 2 endpoints; the authorization page asks for a token handed back in the redirect.
 * Its address is a setting that defaults to the real host.
 */
public class InstagramOAuthApi extends DefaultApi20 {
	public static String AUTHORIZE_URL_KEY = "kServiceInstagramAuthorizeURL";

	private static final InstagramOAuthApi INSTANCE = new InstagramOAuthApi();

	public static InstagramOAuthApi instance() {
		return INSTANCE;
	}

	private String getAuthorizeUrl() {
		String url = AppSession.getInstance().getSocialService().getPreferences().getSetting(AUTHORIZE_URL_KEY);
		return url != null ? url : "https://api.instagram.com/oauth/authorize/";
	}

	@Override
	public String getAccessTokenEndpoint() {
		// Example: .../oauth/authorize/ becomes .../oauth/access_token; a configured URL without
		// /authorize/ is returned unchanged.
		return getAuthorizeUrl().replace("/authorize/", "/access_token");
	}

	@Override
	public String getAuthorizationUrl(OAuthConfig config) {
		// response_type=token asks for the implicit grant, whose token InstagramLoginActivity
		// reads from the redirect.
		return getAuthorizeUrl() + "?client_id=" + OAuthEncoder.encode(config.getApiKey())
				+ "&redirect_uri=" + OAuthEncoder.encode(config.getCallback())
				+ "&response_type=token&scope=" + OAuthEncoder.encode(config.getScope());
	}
}
