/*
 * Before each test the local server is started, and the base URL settings of both clients and of
 * the OAuth page point at it, so every request the app makes lands there; after each test it is
 * stopped. Helpers launch MainActivity, run the main looper while background answers arrive, read
 * the page's last javascript: call, and act as the user on both sign-in screens. They share main
 * and signInIntent, so launch comes first, and a sign-in sets signInIntent before returnToMain
 * uses it.
 */
package com.obvatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.library.socialaccounts.models.BaseModelUser;
import com.library.socialaccounts.purchase.AppSession;
import com.library.socialaccounts.services.BaseService;
import com.library.socialaccounts.services.JsonResponseListener;
import com.library.socialaccounts.services.bonzo.BaseBonzoLoginActivity;
import com.library.socialaccounts.services.bonzo.InstagramApi;
import com.library.socialaccounts.services.instagram.InstagramLoginActivity;
import com.library.socialaccounts.services.instagram.InstagramApiClient;
import com.library.socialaccounts.services.instagram.InstagramOAuthApi;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.InstagramServer;

/**
 * Starts the Instagram stand-in on 127.0.0.1, points the app's settings at it and drives the app
 * from its own MainActivity, playing the part of the web pages.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
	protected InstagramServer server;
	protected MainActivity main;
	/** The intent that MainActivity started its sign-in screen with. */
	protected Intent signInIntent;

	@Before
	public void startStandIn() throws Exception {
		server = InstagramServer.start(0, "stubs/standin/instagram-data.txt");
		setting(InstagramApi.API_URL_KEY, server.baseUrl() + "/api/v1/");
		setting(InstagramApiClient.API_URL_KEY, server.baseUrl() + "/v1");
		setting(InstagramOAuthApi.AUTHORIZE_URL_KEY, server.baseUrl() + "/oauth/authorize/");
		setting(AppSession.EMAIL_KEY, "http://localhost/signed-in");
	}

	@After
	public void stopStandIn() {
		server.stop();
	}

	protected static void setting(String key, String value) {
		// commit writes synchronously, so the value is readable by the very next getSetting.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
	}

	protected MainActivity launch() {
		// setup runs the activity's lifecycle up to visible; the following idle runs what those
		// steps posted.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		idle();
		return main;
	}

	protected static BaseService service() {
		return AppSession.getInstance().getSocialService();
	}

	protected static void idle() {
		// Runs every task queued on the main looper, such as the runOnUiThread posts that
		// background answers make.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// Background requests run on real threads, so the loop alternates running the main looper
		// with 10 ms sleeps; a condition not met within 10 seconds fails the test.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			idle();
			Thread.sleep(10);
		}
		idle();
	}

	/** Lets background answers arrive until the page gets no more calls for a while. */
	protected static void settle(WebView view) throws Exception {
		String last = null;
		// The counter resets whenever the last loaded URL changes, so the loop ends only after 29
		// polls in a row, roughly 0.3 s, with no new call.
		for (int quiet = 0; quiet < 30; quiet++) {
			idle();
			Thread.sleep(10);
			String now = shadowOf(view).getLastLoadedUrl();
			if (now == null || !now.equals(last)) {
				last = now;
				quiet = 0;
			}
		}
	}

	protected static JSONArray lastCall(WebView view) throws Exception {
		String url = shadowOf(view).getLastLoadedUrl();
		// Takes everything between the first '(' and the last ')' as the argument list, so
		// javascript:showError("Wrong password") gives ["Wrong password"] and parentheses inside
		// arguments survive.
		return new JSONArray("[" + url.substring(url.indexOf('(') + 1, url.lastIndexOf(')')) + "]");
	}

	protected WebView page() {
		return (WebView) main.findViewById(com.socialelite.app.R.id.mainView);
	}

	/** What the dashboard page is sent by loadUser. */
	protected JSONObject dashboardData() throws Exception {
		// Makes the dashboard push the user again; the second argument of that call is JSON text,
		// parsed here.
		main.dashboard.updateUser();
		idle();
		JSONArray call = lastCall(page());
		return new JSONObject(call.getString(1));
	}

	/** The row of a user among the rows a list shows. */
	protected static View row(ListView rows, String username) {
		for (int i = 0; i < rows.getChildCount(); i++) {
			// Child i shows adapter item firstVisiblePosition + i, so only rows on screen can be
			// found.
			BaseModelUser user = (BaseModelUser) rows.getItemAtPosition(rows.getFirstVisiblePosition() + i);
			if (user.username.equals(username)) {
				return rows.getChildAt(i);
			}
		}
		throw new AssertionError(username + " not listed");
	}

	/** The page's call of a Java bridge handler. */
	protected void pageCalls(String handler, String data) {
		((com.github.lzyzsd.jsbridge.BridgeWebView.JsInterface) shadowOf(page())
				.getJavascriptInterface("AndroidBridge")).send(handler, data, "");
		// Sends handler and data through the bridge's Java interface as the page's script would,
		// with an empty callback id, then runs what the handler posted.
		idle();
	}

	/** Signs in on the private sign-in screen opened from the drawer's account row. */
	protected BaseBonzoLoginActivity signIn(String username, String password) throws Exception {
		// Row 4 starts the sign-in only while no account is loaded, so this needs a signed-out
		// app.
		main.selectItem(4);
		signInIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		final BaseBonzoLoginActivity login = Robolectric.buildActivity(BaseBonzoLoginActivity.class, signInIntent).setup().get();
		// Reflection reads the screen's private csrfToken field; the page is used only once it no
		// longer holds "missing".
		final java.lang.reflect.Field csrfToken = BaseBonzoLoginActivity.class.getDeclaredField("csrfToken");
		csrfToken.setAccessible(true);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !"missing".equals(csrfToken.get(login));
			}
		});
		WebView page = (WebView) login.findViewById(com.socialelite.app.R.id.mainView);
		BaseBonzoLoginActivity.WebAppInterface android = (BaseBonzoLoginActivity.WebAppInterface) shadowOf(page).getJavascriptInterface("Android");
		android.saveUsername(username);
		android.savePassword(password);
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "bonzo://login");
		return login;
	}

	/** Signs in through the authorization page, the test playing the browser that posts its form. */
	protected void signInWithOAuth(String username, String password) throws Exception {
		main.selectItem(4);
		signInIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		InstagramLoginActivity login = Robolectric.buildActivity(InstagramLoginActivity.class, signInIntent).setup().get();
		WebView page = (WebView) login.findViewById(com.socialelite.app.R.id.mainView);
		String authorization = shadowOf(page).getLastLoadedUrl();
		// The page must have been sent to the server's authorize URL with the expected client id.
		assertTrue(authorization, authorization.startsWith(server.baseUrl() + "/oauth/authorize/?client_id=IMPLICT"));

		HttpURLConnection form = (HttpURLConnection) new URL(server.baseUrl() + "/oauth/authorize/").openConnection();
		// Redirects are not followed, so the 302's Location, which carries the token, can be
		// handed to the screen's web view client as a browser would.
		form.setInstanceFollowRedirects(false);
		form.setDoOutput(true);
		OutputStream out = form.getOutputStream();
		out.write(("username=" + username + "&password=" + password + "&client_id=IMPLICT&redirect_uri="
				+ URLEncoder.encode("http://localhost/signed-in", "UTF-8")).getBytes("UTF-8"));
		out.close();
		assertEquals(302, form.getResponseCode());
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, form.getHeaderField("Location"));
		returnToMain(login);
	}

	/** Hands a finished sign-in screen's result to MainActivity and waits for the refresh. */
	protected void returnToMain(final Activity signIn) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return signIn.isFinishing();
			}
		});
		// Uses the original intent so the result comes back under the request code MainActivity
		// started the sign-in with.
		shadowOf(main).receiveResult(signInIntent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
		waitForRefresh();
	}

	/** Runs the dashboard's refresh again and waits for it to finish. */
	protected void refresh() throws Exception {
		// Clearing the stamp makes waitForRefresh wait for the new run instead of passing on the
		// old value.
		service().getAccount().lastUpdated = null;
		main.dashboard.reloadAll();
		waitForRefresh();
	}

	protected void waitForRefresh() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The refresh counts as done once the account has a lastUpdated stamp; settle then
				// lets the page's follow-up calls arrive.
				return service().getAccount() != null && service().getAccount().lastUpdated != null;
			}
		});
		settle(page());
	}

	/** Another user of the stand-in signs in and posts one call, through the app's own client. */
	protected void actAs(String username, String password, String path) throws Exception {
		// A separate client has its own cookie store, so this user's session does not mix with the
		// app's.
		InstagramApi api = new InstagramApi();
		api.setActivity(main);
		// Fetched first so the cookie store holds a csrftoken for the login form.
		call(api, "si/fetch_headers/", null, false);
		HashMap<String, String> form = new HashMap<String, String>();
		form.put("username", username);
		form.put("password", password);
		form.put("_csrftoken", api.getCsrfToken());
		call(api, "accounts/login/", form, true);
		// The empty map sends an empty form body by POST.
		call(api, path, new HashMap<String, String>(), true);
	}

	/** One call through a client; answers the JSON of a 2xx answer. */
	protected static JSONObject call(InstagramApi api, String path, HashMap<String, String> form, boolean post) throws Exception {
		// Every callback counts the latch down, but only a 2xx JSON answer fills answer, so any
		// other outcome fails assertNotNull.
		final CountDownLatch done = new CountDownLatch(1);
		final JSONObject[] answer = new JSONObject[1];
		JsonResponseListener listener = new JsonResponseListener() {
			public void onSuccess(int statusCode, JSONObject json) {
				answer[0] = json;
				done.countDown();
			}

			public void onFailureWithResponse(int statusCode, JSONObject json, Throwable error) {
				done.countDown();
			}

			public void onFailure(int statusCode, String statusText, Throwable error) {
				done.countDown();
			}
		};
		if (post) {
			api.post(path, form, listener);
		} else {
			api.get(path, form, listener);
		}
		// Callbacks run on a background thread, so the test blocks here for up to 10 seconds.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertNotNull(path, answer[0]);
		return answer[0];
	}
}
