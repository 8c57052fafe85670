/*
 * Drives the main activity through its drawer items and the service's error handling, then checks
 * the stored followers, the next started activity, the dashboard data and the alert that is shown.
 * One test checks XorCipher.decrypt against bytes sealed in the test itself.
 */
package com.obvatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.activeandroid.query.Select;
import com.library.socialaccounts.models.Follower;
import com.library.socialaccounts.services.XorCipher;
import com.library.socialaccounts.services.bonzo.BaseBonzoLoginActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class DrawerAndDialogsTest extends AppTestSupport {
	@Test
	public void signOutFromTheDrawerDeletesDataAndShowsThePlaceholders() throws Exception {
		launch();
		returnToMain(signIn("alice", "alicepass"));
		assertEquals(4, new Select().from(Follower.class).execute().size());
		// Position 2 is Sign Out, the label StartTest reads at the same position. Selecting it
		// must empty the Follower table and also start the login activity.
		main.selectItem(2);
		idle();
		assertEquals(0, new Select().from(Follower.class).execute().size());
		assertEquals(BaseBonzoLoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		JSONObject user = dashboardData();
		assertEquals("-", user.getString("username"));
		assertEquals(0, user.getInt("followersCount"));
	}

	@Test
	public void contactUsOpensAnEmailToWrite() throws Exception {
		launch();
		main.selectItem(1);
		Intent mail = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:http://localhost/signed-in", mail.getDataString());
	}

	/**
	 * Builds an error body whose code and message echo the argument, so 411 gives "Message 411".
	 * It returns the newest alert dialog once idle() has returned.
	 */
	AlertDialog errorDialog(int code) throws Exception {
		service().handleResponseError(code, new JSONObject().put("error_code", code).put("error_message", "Message " + code));
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void responseErrorsChooseTheirDialog() throws Exception {
		launch();
		// Three codes take three paths: 422 asks for verification and leads to login, 411 shows
		// the server message and opens the store page, and 400 gets a plain Error alert.
		AlertDialog verify = errorDialog(422);
		assertEquals("Verify Your Account", shadowOf(verify).getTitle().toString());
		verify.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(BaseBonzoLoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		AlertDialog update = errorDialog(411);
		assertEquals("Message 411", shadowOf(update).getMessage().toString());
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("market://details?id=com.socialelite.app", shadowOf(main).getNextStartedActivity().getDataString());

		AlertDialog alert = errorDialog(400);
		assertEquals("Error", shadowOf(alert).getTitle().toString());
		assertEquals("Message 400", shadowOf(alert).getMessage().toString());
		assertTrue(alert.isShowing());
	}

	@Test
	public void xorCipherDecryptsBase64WithARepeatingKey() {
		byte[] plain = "hello".getBytes();
		byte[] key = "ab".getBytes();
		byte[] sealed = new byte[plain.length];
		// The key repeats by index modulo its length: "h" (0x68) XOR "a" (0x61) gives 0x09, "e"
		// (0x65) XOR "b" (0x62) gives 0x07, and so on for all five bytes.
		for (int i = 0; i < plain.length; i++) {
			sealed[i] = (byte) (plain[i] ^ key[i % key.length]);
		}
		// decrypt has to undo the Base64 and then XOR with the same repeating key to get back
		// "hello".
		assertEquals("hello", XorCipher.decrypt(android.util.Base64.encodeToString(sealed, android.util.Base64.DEFAULT), "ab"));
	}
}
