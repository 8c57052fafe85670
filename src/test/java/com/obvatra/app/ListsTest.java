/*
 * Opens UserListActivity from the dashboard page and exercises follow, unfollow, a refused follow,
 * row recycling, row taps and the clearing of unfollowers. Rows are found by username, and changes
 * that end in stored Following rows or in a dialog are awaited with waitFor. Some tests first
 * change another account through actAs and then refresh, so that the list holds the user they
 * need.
 */
package com.obvatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.library.socialaccounts.models.BaseModelUser;
import com.library.socialaccounts.models.Follower;
import com.library.socialaccounts.models.Following;
import com.library.socialaccounts.services.bonzo.InstagramService;
import com.socialelite.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

public class ListsTest extends AppTestSupport {
	UserListActivity list;
	ListView rows;

	/** Signs in as alice, refreshes, then opens a list from the dashboard page. */
	void open(String listType) throws Exception {
		launch();
		returnToMain(signIn("alice", "alicepass"));
		openFromPage(listType);
	}

	/**
	 * Asks the page to open the list of the given type, then builds the activity from the very
	 * intent main started, so the type reaches the list through that intent. The adapter may
	 * arrive after setup(), so the method waits for it.
	 */
	void openFromPage(String listType) throws Exception {
		pageCalls("openList", listType);
		Intent intent = shadowOf(main).getNextStartedActivity();
		list = Robolectric.buildActivity(UserListActivity.class, intent).setup().get();
		rows = (ListView) list.findViewById(R.id.list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows.getAdapter() != null;
			}
		});
	}

	View row(String username) {
		return row(rows, username);
	}

	/**
	 * Calls friendships/show for the user through the service's api and reads one boolean of the
	 * reply, such as "following" or "outgoing_request". The cast requires the service to be an
	 * InstagramService.
	 */
	boolean standInSays(String userId, String key) throws Exception {
		return call(((InstagramService) service()).getApi(), "friendships/show/" + userId + "/", null, false).getBoolean(key);
	}

	@Test
	public void opensEachListWithItsTitleAndUsers() throws Exception {
		// List type 5 is titled Are Not Following Back and holds only frank. Type 1 is Followers
		// and holds alice's four.
		open("5");
		assertEquals("Are Not Following Back", list.getSupportActionBar().getTitle());
		assertEquals(1, rows.getCount());
		assertEquals("frank", ((TextView) row("frank").findViewById(R.id.usernameLabel)).getText().toString());
		list.finish();
		openFromPage("1");
		assertEquals("Followers", list.getSupportActionBar().getTitle());
		assertEquals(4, rows.getCount());
	}

	@Test
	public void signedOutOpenShowsTheLoginDialog() throws Exception {
		launch();
		pageCalls("openList", "1");
		// When signed out, openList starts no activity and shows the login prompt instead.
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please login to your Instagram account to start", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void followFromARowFollowsAtTheStandIn() throws Exception {
		// Type 6 lists dave with a follow button. The row swaps to its unfollow button once a
		// Following row for user id 4 is stored.
		open("6");
		View dave = row("dave");
		dave.findViewById(R.id.followButton).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return service().findFollowing("4") != null;
			}
		});
		assertEquals(View.VISIBLE, dave.findViewById(R.id.unfollowButton).getVisibility());
		assertTrue(standInSays("4", "following"));
		assertEquals("Dave Davis", service().findFollowing("4").fullName);
	}

	@Test
	public void followingAPrivateUserShowsRequested() throws Exception {
		launch();
		returnToMain(signIn("alice", "alicepass"));
		// erin follows alice first so that she shows up in list 6 after the refresh. Following her
		// back shows the requested button instead of unfollow, and the reply reports an outgoing
		// request.
		actAs("erin", "erinpass", "friendships/create/1/");
		refresh();
		openFromPage("6");
		View erin = row("erin");
		erin.findViewById(R.id.followButton).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return service().findFollowing("5") != null;
			}
		});
		assertEquals(View.VISIBLE, erin.findViewById(R.id.requestedButton).getVisibility());
		assertEquals(View.GONE, erin.findViewById(R.id.unfollowButton).getVisibility());
		assertTrue(standInSays("5", "outgoing_request"));

		// After erin approves, the next refresh updates the one stored row for user 5 instead of
		// adding another, and that row's privateUser is false.
		actAs("erin", "erinpass", "friendships/approve/1/");
		refresh();
		List<Following> rowsOfErin = new Select().from(Following.class).where("UserId = ?", "5").execute();
		assertEquals(1, rowsOfErin.size());
		assertFalse(rowsOfErin.get(0).privateUser);
	}

	@Test
	public void unfollowFromARowUnfollowsAtTheStandIn() throws Exception {
		open("2");
		View bob = row("bob");
		bob.findViewById(R.id.unfollowButton).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return service().findFollowing("2") == null;
			}
		});
		assertEquals(View.VISIBLE, bob.findViewById(R.id.followButton).getVisibility());
		assertFalse(standInSays("2", "following"));
	}

	@Test
	public void refusedFollowShowsItsAlert() throws Exception {
		open("1");
		View grace = row("grace");
		// grace is unfollowed first so that her follow button shows. Following her again is
		// refused: the alert carries the refusal message and no Following row for 7 comes back.
		grace.findViewById(R.id.unfollowButton).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return service().findFollowing("7") == null;
			}
		});
		grace.findViewById(R.id.followButton).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
				return alert.isShowing() && "Sorry, you can't follow this user.".equals(shadowOf(alert).getMessage().toString());
			}
		});
		assertEquals(null, service().findFollowing("7"));
	}

	@Test
	public void recycledRowOfAUserWithoutNamesShowsNoneOfTheLastUser() throws Exception {
		open("1");
		HashMap<String, BaseModelUser> users = new HashMap<String, BaseModelUser>();
		Follower nameless = new Follower();
		nameless.userId = "9";
		users.put(nameless.userId, nameless);
		// Reuses bob's row view as convertView for a Follower that has only a user id. Both labels
		// must come out empty instead of keeping bob's text.
		View recycled = new UserListAdapter(list, service(), users).getView(0, row("bob"), rows);
		assertEquals("", ((TextView) recycled.findViewById(R.id.usernameLabel)).getText().toString());
		assertEquals("", ((TextView) recycled.findViewById(R.id.fullnameLabel)).getText().toString());
	}

	@Test
	public void tappingARowOpensTheProfilePage() throws Exception {
		open("1");
		int position = rows.getPositionForView(row("carol"));
		// The click goes through the ListView with the row's position as both position and id. The
		// started intent carries the profile address built from the username.
		rows.performItemClick(rows.getChildAt(position), position, position);
		assertEquals("http://instagram.com/carol", shadowOf(list).getNextStartedActivity().getDataString());
	}

	@Test
	public void clearedUnfollowersStayClearedAfterTheNextRefresh() throws Exception {
		launch();
		returnToMain(signIn("alice", "alicepass"));
		// After bob unfollows alice, reloadAll makes newUnfollowersCount 1, and list type 4 then
		// holds that one user.
		actAs("bob", "bobpass", "friendships/destroy/1/");
		main.dashboard.reloadAll();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return service().getAccount().newUnfollowersCount == 1;
			}
		});
		openFromPage("4");
		assertEquals(1, rows.getCount());
		// The first options item asks for confirmation. Its positive button empties the list,
		// shows the empty view and zeroes the dashboard count, and a later refresh must leave that
		// count at zero.
		list.onOptionsItemSelected(shadowOf(list).getOptionsMenu().getItem(0));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, rows.getCount());
		assertEquals(View.VISIBLE, list.findViewById(R.id.empty_list_view).getVisibility());
		assertEquals(0, dashboardData().getInt("newUnfollowersCount"));
		refresh();
		assertEquals(0, dashboardData().getInt("newUnfollowersCount"));
	}
}
