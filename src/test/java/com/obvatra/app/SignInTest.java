/*
 * Signs in through the login activity's page, then checks either the dashboard after returning to
 * main or the error message the page is asked to show. A failed sign-in must keep the login
 * activity open with its progress view hidden.
 */
package com.obvatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.library.socialaccounts.services.bonzo.BaseBonzoLoginActivity;

import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.Callable;

public class SignInTest extends AppTestSupport {
	@Test
	public void signInThenRefreshShowsTheCountsOfTheDataFile() throws Exception {
		launch();
		BaseBonzoLoginActivity login = signIn("alice", "alicepass");
		returnToMain(login);
		// A successful login finishes with RESULT_OK, and the action bar title becomes the
		// username.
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

	/** The message the sign-in page is given, once the progress view is hidden again. */
	String pageError(final BaseBonzoLoginActivity login) throws Exception {
		final WebView page = (WebView) login.findViewById(com.socialelite.app.R.id.mainView);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				String url = shadowOf(page).getLastLoadedUrl();
				// Waits until the last URL loaded into the WebView is a javascript:showError call.
				// The first element of lastCall's result is then taken as the message.
				return url.startsWith("javascript:showError");
			}
		});
		assertEquals(View.INVISIBLE, login.findViewById(com.socialelite.app.R.id.progressView).getVisibility());
		assertTrue(!login.isFinishing());
		return lastCall(page).getString(0);
	}

	@Test
	public void wrongPasswordShowsTheFriendlyMessageInThePage() throws Exception {
		launch();
		assertEquals("Please enter a correct username and password. Note that both fields are case-sensitive.", pageError(signIn("alice", "wrong")));
	}

	@Test
	public void loginReplyWithoutTheUserShowsAFailureInThePage() throws Exception {
		launch();
		// henry's password is accepted, but the reply lacks the user, so the generic failure is
		// shown instead of the password message.
		assertEquals("Unable to login. Try again later.", pageError(signIn("henry", "henrypass")));
	}

	@Test
	public void secondRefreshFindsNewFollowerAndUnfollower() throws Exception {
		launch();
		returnToMain(signIn("alice", "alicepass"));
		// One follower leaves and another arrives, so the total stays at 4 while each new count
		// becomes 1.
		actAs("bob", "bobpass", "friendships/destroy/1/");
		actAs("erin", "erinpass", "friendships/create/1/");
		refresh();
		JSONObject user = dashboardData();
		assertEquals(4, user.getInt("followersCount"));
		assertEquals(1, user.getInt("newFollowersCount"));
		assertEquals(1, user.getInt("newUnfollowersCount"));
	}
}
