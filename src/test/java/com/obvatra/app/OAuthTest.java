package com.obvatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.library.socialaccounts.services.BaseService;
import com.library.socialaccounts.services.instagram.InstagramLoginActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

public class OAuthTest extends AppTestSupport {
	/** Signs in through the authorization page, the test playing the browser that posts its form. */
	void signInWithOAuth() throws Exception {
		setting(BaseService.SERVICE_MODE_KEY, BaseService.IMPLICIT_MODE);
		launch();
		main.selectItem(4);
		signInIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		InstagramLoginActivity login = Robolectric.buildActivity(InstagramLoginActivity.class, signInIntent).setup().get();
		WebView page = (WebView) login.findViewById(com.socialelite.app.R.id.mainView);
		String authorization = shadowOf(page).getLastLoadedUrl();
		assertTrue(authorization, authorization.startsWith(server.baseUrl() + "/oauth/authorize/?client_id=IMPLICT"));

		HttpURLConnection form = (HttpURLConnection) new URL(server.baseUrl() + "/oauth/authorize/").openConnection();
		form.setInstanceFollowRedirects(false);
		form.setDoOutput(true);
		OutputStream out = form.getOutputStream();
		out.write(("username=alice&password=alicepass&client_id=IMPLICT&redirect_uri="
				+ URLEncoder.encode("http://localhost/signed-in", "UTF-8")).getBytes("UTF-8"));
		out.close();
		assertEquals(302, form.getResponseCode());
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, form.getHeaderField("Location"));
		returnToMain(login);
	}

	@Test
	public void oauthSignInAndRefreshShowCountsAndMediaPhoto() throws Exception {
		signInWithOAuth();
		JSONObject user = dashboardData();
		assertEquals("alice", user.getString("username"));
		assertEquals(4, user.getInt("followersCount"));
		assertEquals(4, user.getInt("followingCount"));
		assertEquals(1, user.getInt("themNotFollowingBackCount"));
		assertEquals(2, user.getInt("mediaCount"));
		assertEquals("http://127.0.0.1/media/m2.jpg", user.getString("mediaPhotoURL"));
	}

	@Test
	public void userWhoLeftAndBlocksCountsAsBlockedMe() throws Exception {
		signInWithOAuth();
		assertEquals(0, dashboardData().getInt("blockedMeCount"));
		actAs("grace", "gracepass", "friendships/destroy/1/");
		main.dashboard.reloadAll();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return service().getAccount().blockedMeCount == 1;
			}
		});
		assertEquals("grace", service().getBlockedMe().get(0).username);
		assertEquals(1, dashboardData().getInt("blockedMeCount"));
	}
}
