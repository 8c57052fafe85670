/*
 * Signs in through the implicit OAuth mode, which is stored as a setting before launch. It then
 * checks the dashboard counts, the media photo URL and the detection of users who have blocked the
 * account.
 */
package com.obvatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;



import com.library.socialaccounts.models.UnknownUser;
import com.library.socialaccounts.services.BaseService;
import com.library.socialaccounts.services.SessionListener;

import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.Callable;

public class OAuthTest extends AppTestSupport {
	void signInWithOAuth() throws Exception {
		setting(BaseService.SERVICE_MODE_KEY, BaseService.IMPLICIT_MODE);
		launch();
		signInWithOAuth("alice", "alicepass");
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
		// grace unfollows alice, and after a reload she counts as blocking alice: blockedMeCount
		// becomes 1 and she is the first getBlockedMe entry.
		actAs("grace", "gracepass", "friendships/destroy/1/");
		main.dashboard.reloadAll();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return service().getAccount().blockedMeCount == 1;
			}
		});
		assertEquals("grace", service().getBlockedMe().get(0).username);
		assertEquals(1, dashboardData().getInt("blockedMeCount"));

		UnknownUser grace = new UnknownUser();
		grace.userId = "7";
		// A one-element array lets the anonymous listener flag success. The assert that follows
		// expects onSuccess to have run before saveRelationship returns.
		final boolean[] saved = new boolean[1];
		service().saveRelationship(grace, BaseService.ACTION_BLOCKS, new SessionListener() {
			public void onSuccess(Object result) {
				saved[0] = true;
			}

			public void onError(int code, String message) {
			}
		});
		assertTrue(saved[0]);
	}
}
