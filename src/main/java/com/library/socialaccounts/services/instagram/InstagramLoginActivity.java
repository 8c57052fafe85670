/*
 * onCreate attaches the shared service to this screen and registers it as the StringListener.
 * setupWebView, which the base class runs after onCreate, installs the redirect watcher and calls
 * session.onStart, whose answer arrives in onResult. A redirect carrying access_token goes to
 * signIn, which asks the service for the account and finishes with RESULT_OK on success.
 */
package com.library.socialaccounts.services.instagram;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.library.socialaccounts.purchase.AppSession;
import com.library.socialaccounts.services.SessionListener;
import com.library.socialaccounts.services.StringListener;
import com.library.ui.BaseWebViewActivity;

/**
 * Sign-in screen of the OAuth mode: loads the authorization page that the service builds and,
 * when the page redirects with an access token, loads the account and returns "user_id".
 */
public class InstagramLoginActivity extends BaseWebViewActivity implements StringListener {
	protected InstagramService session = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast assumes the official service, which holds because BaseActivity.showSignIn opens
		// this screen only for it.
		session = (InstagramService) AppSession.getInstance().getSocialService();
		session.setActivity(this);
		session.setListener(this);
	}

	@Override
	protected void setupWebView() {
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				String token = Uri.parse(url.replace('#', '?')).getQueryParameter("access_token");
				if (token == null) {
					return false;
				}
				signIn(token);
				return true;
			}
		});
		setTitle("Sign In to " + session.getServiceName());
		session.onStart();
	}

	@Override
	public void onResult(String authorizationUrl) {
		webView.loadUrl(authorizationUrl);
	}

	protected void signIn(String token) {
		progressView.setVisibility(View.VISIBLE);
		session.fetchAccountData(token, null, new SessionListener() {
			@Override
			public void onSuccess(Object result) {
				// The service may answer off the UI thread, so setting the result and finishing
				// are posted to it.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent();
						intent.putExtra("user_id", session.getAccount().userId);
						setResult(Activity.RESULT_OK, intent);
						finish();
					}
				});
			}

			@Override
			public void onError(int code, String message) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// On failure the page stays open for another try; only the spinner is
						// hidden.
						progressView.setVisibility(View.INVISIBLE);
					}
				});
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up behaves like Back, finishing without RESULT_OK, so the caller ignores it.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return false;
	}
}
