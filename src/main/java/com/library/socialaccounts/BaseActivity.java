/*
 * Every screen extends this class. onCreate hands the screen to AppSession so the social service
 * can be built around it. Sign-in always goes through showSignIn, which picks the login screen by
 * the service's class and starts it for a result that subclasses read in onActivityResult.
 */
package com.library.socialaccounts;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.library.socialaccounts.purchase.AppSession;
import com.library.socialaccounts.services.BaseService;
import com.library.socialaccounts.services.bonzo.BaseBonzoLoginActivity;
import com.library.socialaccounts.services.instagram.InstagramLoginActivity;
import com.library.socialaccounts.services.instagram.InstagramService;

/**
 * Base of the app's screens: registers itself with the session and opens the sign-in screen of
 * the current service when the session ends.
 */
public class BaseActivity extends AppCompatActivity {
	/**
	 * Request code that onActivityResult compares against to tell a returning sign-in screen from
	 * other results.
	 */
	public static final int SIGN_IN_REQUEST = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before this screen asks for the service, since a service not yet built is
		// created with the activity registered last.
		AppSession.getInstance().setActivity(this);
	}

	/**
	 * Signs out, deleting the account's data, then opens the sign-in screen.
	 */
	public void logout() {
		BaseService service = AppSession.getInstance().getSocialService();
		service.logout();
		service.setAccount(null);
		service.setSignedOut(true);
		showSignIn();
	}

	/**
	 * Drops the service's session, then opens the sign-in screen.
	 */
	public void onSessionReset() {
		AppSession.getInstance().getSocialService().onReady();
		showSignIn();
	}

	protected void showSignIn() {
		// The official API's service gets the OAuth screen; every other service, the private one
		// included, gets BaseBonzoLoginActivity.
		Class<?> screen = AppSession.getInstance().getSocialService() instanceof InstagramService
				? InstagramLoginActivity.class : BaseBonzoLoginActivity.class;
		startActivityForResult(new Intent(this, screen), SIGN_IN_REQUEST);
	}
}
