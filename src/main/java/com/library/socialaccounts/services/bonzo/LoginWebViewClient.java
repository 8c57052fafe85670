package com.library.socialaccounts.services.bonzo;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Starts the sign-in when the login page, having handed over username and password through
 * window.Android, navigates to bonzo://login.
 */
public class LoginWebViewClient extends WebViewClient {
	public static final String LOGIN_URL = "bonzo://login";

	private final BaseBonzoLoginActivity activity;

	public LoginWebViewClient(BaseBonzoLoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith(LOGIN_URL)) {
			activity.login(activity.username, activity.password);
			return true;
		}
		return false;
	}
}
