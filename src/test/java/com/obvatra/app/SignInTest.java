package com.obvatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.library.socialaccounts.services.JsonResponseListener;
import com.library.socialaccounts.services.bonzo.BaseBonzoLoginActivity;
import com.library.socialaccounts.services.bonzo.InstagramApi;

import org.json.JSONObject;
import org.junit.Test;

import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SignInTest extends AppTestSupport {
	@Test
	public void signInThenRefreshShowsTheCountsOfTheDataFile() throws Exception {
		launch();
		BaseBonzoLoginActivity login = signIn("alice", "alicepass");
		returnToMain(login);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("alice", main.getSupportActionBar().getTitle());
		JSONObject user = dashboardData();
		assertEquals("Alice Adams", user.getString("fullname"));
		assertEquals(4, user.getInt("followersCount"));
		assertEquals(4, user.getInt("followingCount"));
		assertEquals(1, user.getInt("themNotFollowingBackCount"));
		assertEquals(1, user.getInt("imNotFollowingBackCount"));
		assertEquals(0, user.getInt("newFollowersCount"));
	}

	@Test
	public void wrongPasswordShowsTheFriendlyMessageInThePage() throws Exception {
		launch();
		final BaseBonzoLoginActivity login = signIn("alice", "wrong");
		final WebView page = (WebView) login.findViewById(com.socialelite.app.R.id.mainView);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				String url = shadowOf(page).getLastLoadedUrl();
				return url.startsWith("javascript:showError");
			}
		});
		assertEquals("Please enter a correct username and password. Note that both fields are case-sensitive.", lastCall(page).getString(0));
		assertTrue(!login.isFinishing());
	}

	@Test
	public void secondRefreshFindsNewFollowerAndUnfollower() throws Exception {
		launch();
		returnToMain(signIn("alice", "alicepass"));
		actAs("bob", "bobpass", "friendships/destroy/1/");
		actAs("erin", "erinpass", "friendships/create/1/");
		service().getAccount().lastUpdated = null;
		main.dashboard.reloadAll();
		waitForRefresh();
		JSONObject user = dashboardData();
		assertEquals(4, user.getInt("followersCount"));
		assertEquals(1, user.getInt("newFollowersCount"));
		assertEquals(1, user.getInt("newUnfollowersCount"));
	}

	/** Another user of the stand-in signs in and posts one call, through the app's own client. */
	void actAs(String username, String password, String path) throws Exception {
		InstagramApi api = new InstagramApi();
		api.setActivity(main);
		call(api, "si/fetch_headers/", null, false);
		HashMap<String, String> form = new HashMap<String, String>();
		form.put("username", username);
		form.put("password", password);
		form.put("_csrftoken", api.getCsrfToken());
		call(api, "accounts/login/", form, true);
		call(api, path, new HashMap<String, String>(), true);
	}

	static void call(InstagramApi api, String path, HashMap<String, String> form, boolean post) throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		final int[] status = new int[1];
		JsonResponseListener listener = new JsonResponseListener() {
			public void onSuccess(int statusCode, JSONObject json) {
				status[0] = statusCode;
				done.countDown();
			}

			public void onFailureWithResponse(int statusCode, JSONObject json, Throwable error) {
				onSuccess(statusCode, json);
			}

			public void onFailure(int statusCode, String statusText, Throwable error) {
				onSuccess(statusCode, null);
			}
		};
		if (post) {
			api.post(path, form, listener);
		} else {
			api.get(path, form, listener);
		}
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertEquals(200, status[0]);
	}
}
