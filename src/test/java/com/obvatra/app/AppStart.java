/*
 * The single test reads two system properties. mode picks the service: PRIVATE gives the private
 * one, anything else non-empty gives the OAuth one, and empty keeps the default. steps holds
 * commands separated by ';'. After launch it prints the drawer rows and dashboard data, then hands
 * each command to run, which drives the app through AppTestSupport and prints what the screens
 * show. Example: -Dsteps="signin USER PASS; open 1; follow OTHER" signs in, opens list 1 and taps
 * Follow on one row.
 */
package com.obvatra.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.library.socialaccounts.services.BaseService;
import com.library.socialaccounts.services.bonzo.BaseBonzoLoginActivity;
import com.socialelite.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/**
 * The app's start (see README): launches MainActivity under Robolectric with the Instagram
 * stand-in on 127.0.0.1, plays the steps given in -Dsteps and prints what the screens show.
 */
public class AppStart extends AppTestSupport {
	UserListActivity list;

	@Test
	public void start() throws Exception {
		String mode = System.getProperty("mode", "");
		if (!mode.isEmpty()) {
			setting(BaseService.SERVICE_MODE_KEY, mode.equals("PRIVATE") ? BaseService.PRIVATE_MODE : BaseService.IMPLICIT_MODE);
		}
		System.out.println("Instagram stand-in: " + server.baseUrl());
		launch();
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < drawer.getCount(); i++) {
			rows.append(i).append(' ').append(((TextView) drawer.getAdapter().getView(i, null, drawer).findViewById(R.id.label)).getText()).append("  ");
		}
		System.out.println("Drawer: " + rows);
		showDashboard();
		for (String step : System.getProperty("steps", "").split(";")) {
			String[] word = step.trim().split("\\s+");
			// Empty steps, such as the one after a trailing ';', are skipped.
			if (word[0].isEmpty()) {
				continue;
			}
			System.out.println("> " + step.trim());
			run(word);
		}
	}

	void run(String[] word) throws Exception {
		// Sign-in follows the service actually built: the OAuth screen for the official service,
		// else the private login page.
		if (word[0].equals("signin") && service() instanceof com.library.socialaccounts.services.instagram.InstagramService) {
			signInWithOAuth(word[1], word[2]);
			showDashboard();
		} else if (word[0].equals("signin")) {
			final BaseBonzoLoginActivity login = signIn(word[1], word[2]);
			final WebView page = (WebView) login.findViewById(R.id.mainView);
			// The private screen either finishes after a successful login or reports through a
			// javascript:showError call, whose first argument is printed.
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return login.isFinishing() || shadowOf(page).getLastLoadedUrl().startsWith("javascript:showError");
				}
			});
			if (login.isFinishing()) {
				returnToMain(login);
				showDashboard();
			} else {
				System.out.println("Sign-in page shows: " + lastCall(page).getString(0));
			}
		} else if (word[0].equals("refresh")) {
			refresh();
			showDashboard();
		} else if (word[0].equals("as")) {
			actAs(word[1], word[2], word[3]);
			System.out.println(word[1] + " posted " + word[3] + " at the stand-in");
		} else if (word[0].equals("drawer")) {
			// Prints the intent the row started, or nothing, e.g. the mailto intent for row 1.
			main.selectItem(Integer.parseInt(word[1]));
			idle();
			Intent next = shadowOf(main).getNextStartedActivity();
			System.out.println("Opens: " + (next == null ? "nothing" : next));
			showDashboard();
		} else if (word[0].equals("open")) {
			if (list != null) {
				// Only one list screen is kept; the previous one is finished before the next
				// opens.
				list.finish();
			}
			pageCalls("openList", word[1]);
			Intent intent = shadowOf(main).getNextStartedActivity();
			// No started activity means the page's openList call was answered with a dialog
			// instead, whose message is printed.
			if (intent == null) {
				System.out.println("Dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
				return;
			}
			list = Robolectric.buildActivity(UserListActivity.class, intent).setup().get();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return ((ListView) list.findViewById(R.id.list)).getAdapter() != null;
				}
			});
			showList();
		} else if (word[0].equals("follow") || word[0].equals("unfollow")) {
			View row = row((ListView) list.findViewById(R.id.list), word[1]);
			row.findViewById(word[0].equals("follow") ? R.id.followButton : R.id.unfollowButton).performClick();
			// The follow request runs in the background, so the test waits briefly and then lets
			// the page settle.
			Thread.sleep(500);
			settle(page());
			showList();
		} else if (word[0].equals("clear")) {
			// The first options menu item asks for confirmation; its positive button is pressed to
			// go ahead.
			list.onOptionsItemSelected(shadowOf(list).getOptionsMenu().getItem(0));
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			showList();
		} else {
			System.out.println("Unknown step; steps are: signin USER PASSWORD, refresh, as USER PASSWORD PATH, drawer N, open N, follow USER, unfollow USER, clear");
		}
	}

	void showDashboard() throws Exception {
		System.out.println("Title: " + main.getSupportActionBar().getTitle());
		System.out.println("Dashboard page gets: " + dashboardData().toString(1));
	}

	void showList() {
		ListView rows = (ListView) list.findViewById(R.id.list);
		System.out.println("List \"" + list.getSupportActionBar().getTitle() + "\", " + rows.getCount() + " rows");
		// Only rows that have views are printed, while the header shows the adapter's total count.
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			// Follow or Unfollow by which button is visible, Requested when both are hidden.
			String button = row.findViewById(R.id.followButton).getVisibility() == View.VISIBLE ? "Follow"
					: row.findViewById(R.id.unfollowButton).getVisibility() == View.VISIBLE ? "Unfollow" : "Requested";
			System.out.println("  " + ((TextView) row.findViewById(R.id.usernameLabel)).getText() + " ("
					+ ((TextView) row.findViewById(R.id.fullnameLabel)).getText() + ")  [" + button + "]");
		}
		if (rows.getCount() == 0) {
			System.out.println("  " + ((TextView) list.findViewById(R.id.empty_list_view)).getText());
		}
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// Only alerts titled Error are reported, and they are dismissed so the next listing does
		// not print them again.
		if (alert != null && alert.isShowing() && "Error".equals(String.valueOf(shadowOf(alert).getTitle()))) {
			System.out.println("Alert: " + shadowOf(alert).getMessage());
			alert.dismiss();
		}
	}
}
