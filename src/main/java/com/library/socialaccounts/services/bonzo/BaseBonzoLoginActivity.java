/*
 * Hosts a web-view sign-in page and posts the entered credentials to the shared InstagramService's
 * accounts/login/ endpoint. onCreate takes that service from AppSession and fetches signup headers
 * to obtain a CSRF token. setupWebView loads the login page and exposes WebAppInterface to its
 * script as Android. On success, login stores the returned pk on the shared service and finishes
 * with it as the user_id result. Failures are turned into messages that showError pushes back into
 * the page.
 */
package com.library.socialaccounts.services.bonzo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.library.socialaccounts.purchase.AppSession;
import com.library.socialaccounts.services.BaseService;
import com.library.socialaccounts.services.JsonResponseListener;
import com.library.socialaccounts.services.SessionListener;
import com.library.ui.BaseWebViewActivity;

import org.json.JSONObject;

import java.util.HashMap;

public class BaseBonzoLoginActivity extends BaseWebViewActivity {
	protected InstagramService session = null;
	protected String username;
	protected String password;
	/**
	 * Sent as _csrftoken. It stays at the placeholder until fetchSignupHeaders succeeds, so an
	 * earlier login posts the placeholder.
	 */
	protected String csrfToken = "missing";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The cast throws ClassCastException if the app session's service is not an
		// InstagramService.
		this.session = (InstagramService) AppSession.getInstance().getSocialService();
		this.session.setActivity(this);

		try {
			// Errors from the header fetch are ignored, which leaves csrfToken at its placeholder.
			session.fetchSignupHeaders(new SessionListener() {

				@Override
				public void onSuccess(Object result) {
					BaseBonzoLoginActivity.this.csrfToken = BaseBonzoLoginActivity.this.session.getApi().getCsrfToken();
				}

				@Override
				public void onError(int code, String msg) {
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Clears the signed-out flag on the shared service every time this screen is destroyed,
		// whether or not login succeeded.
		this.session.setSignedOut(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		// Only the action-bar home button is handled, as a back press. Other items return false
		// without calling super.
		switch (item.getItemId()) {
			case android.R.id.home:
				this.onBackPressed();
				handled = true;
				break;

			default:
				break;
		}

		return handled;
	}

	/**
	 * Hands the id to the calling activity as extra user_id with RESULT_OK, then closes this
	 * screen.
	 */
	protected void returnUserId(String userId) {
		Intent intent = new Intent();
		intent.putExtra("user_id", userId);

		setResult(Activity.RESULT_OK, intent);
		finish();
	}


	protected void setupWebView() {
		// Registered before any page loads, so script in the page can call saveUsername and
		// savePassword through the Android object.
		webView.addJavascriptInterface(new WebAppInterface(this), "Android");

		// A non-empty LOGIN_URI_KEY setting is appended to AppSession's avatar URL as a path.
		// Otherwise the bundled asset page loads.
		String appUrl = this.session.getPreferences().getSetting(BaseService.LOGIN_URI_KEY);
		if (appUrl != null && !appUrl.equals("")) {
			webView.loadUrl(AppSession.getInstance().getAvatarUrl() + appUrl);
		} else {
			webView.loadUrl("file:///android_asset/bonzo_login.html");
		}

		webView.setWebViewClient(new LoginWebViewClient(this));

		this.setTitle("Sign In to " + this.session.getServiceName());
	}

	public void login(String username, String password) {
		final BaseBonzoLoginActivity activity = this;

		HashMap<String, String> postData = new HashMap<String, String>();
		postData.put("username", username);
		postData.put("password", password);
		postData.put("guid", this.session.getApi().getGuid());
		postData.put("_csrftoken", this.csrfToken);
		postData.put("device_id", "android-" + Settings.Secure.getString(this.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID));

		// Hidden again by the success path and by onFailureWithResponse, each on the UI thread.
		progressView.setVisibility(View.VISIBLE);


		// Every callback does its view work through runOnUiThread, which runs it immediately if
		// already on the UI thread.
		this.session.getApi().post("accounts/login/", postData, new JsonResponseListener() {
			@Override
			public void onSuccess(int statusCode, JSONObject json) {
				try {
					// A reply without logged_in_user (e.g. a challenge or two-factor step) throws
					// here and is shown as a failed login.
					final JSONObject jsonObject = json.getJSONObject("logged_in_user");

					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {

							try {
								// Re-reads the shared service from AppSession rather than using
								// activity.session.
								InstagramService session = (InstagramService) AppSession.getInstance().getSocialService();

								session.userId = jsonObject.getString("pk");

								session.csrfToken = activity.csrfToken;
								// Overwrites the previous assignment, so the stored token is the
								// API's current one, not the one captured in onCreate.
								session.csrfToken = activity.session.getApi().getCsrfToken();

							} catch (Exception ex) {
							}

							// A screen already finishing skips both setResult and hiding the
							// progress view.
							if (activity.isFinishing()) {
								// don't do anything
							} else {
								try {
									// getString coerces a numeric pk, so 123 becomes "123".
									String userId = jsonObject.getString("pk");
									activity.returnUserId(userId);
								} catch (Exception ex) {
									ex.printStackTrace();
								}

								progressView.setVisibility(View.INVISIBLE);
							}
						}
					});
				} catch (Exception ex) {
					// Parse failures reuse the failure-with-response handler, so a server message,
					// if any, is still shown.
					onFailureWithResponse(statusCode, json, ex);
				}
			}

			@Override
			public void onFailureWithResponse(int statusCode, final JSONObject json, Throwable error) {
				try {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							boolean closed = activity.isFinishing();
							try {
								if (closed) {
									// don't do anything
								} else {
									String msg = "Unable to login. Try again later.";
									try {
										// A missing or unreadable message, including a null json
										// that makes has throw, keeps the default text.
										if (json.has("message") && json.getString("message") != null) {
											msg = json.getString("message");
										}
									} catch (Exception ex) {
									}

									// Both wrong-password messages and Invalid Parameters map to
									// the same credentials hint. The out-of-date-app message
									// becomes a session-expired notice, and anything else is shown
									// as received.
									if (msg != null && msg.equals("Invalid Parameters")) {
										activity.showError("Please enter a correct username and password. Note that both fields are case-sensitive.");
									} else if (msg != null && (msg.equals("The password you entered is incorrect. Please try again or log in with Facebook.") || msg.equals("The password you entered is incorrect. Please try again."))) {
										activity.showError("Please enter a correct username and password. Note that both fields are case-sensitive.");
									} else if (msg != null && msg.equals("Your version of Instagram is out of date. Please upgrade your app to log in to Instagram.")) {
										activity.showError("Session Expired. Try again later.");
									} else {
										activity.showError(msg);
									}

									progressView.setVisibility(View.INVISIBLE);
								}
							} catch (Exception ex) {
							}
						}
					});
				} catch (Exception ex) {
				}
			}

			@Override
			public void onFailure(int statusCode, String statusText, Throwable error) {
				// Failures without a JSON body always show the generic message and leave the
				// progress view as it is.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (activity.isFinishing()) {
							// don't do anything
						} else {
							try {
								activity.showError("Unable to login. Try again later.");
							} catch (Exception ex) {
							}
						}
					}
				});
			}
		});
	}

	public void showError(String msg) {
		String escaped = msg.replace("'", " ");
		String literal = JSONObject.quote(escaped).replace("%", "\\u0025");
		webView.loadUrl("javascript:showError(" + literal + ")");
	}

	public static class WebAppInterface {
		final BaseBonzoLoginActivity activity;

		public WebAppInterface(BaseBonzoLoginActivity activity) {
			this.activity = activity;
		}

		@JavascriptInterface
		public void saveUsername(String username) {
			this.activity.username = username;
		}

		@JavascriptInterface
		public void savePassword(String password) {
			this.activity.password = password;
		}
	}
}
