/*
 * A process-wide singleton that reads settings through PreferenceStore and builds the social
 * service lazily. The first getSocialService call reads the service mode and constructs one of the
 * two InstagramService classes with the activity last passed to setActivity. That object is then
 * reused for the rest of the process. initialize must run before getInstance, which otherwise
 * returns null.
 */
package com.library.socialaccounts.purchase;

import android.content.Context;

import com.library.socialaccounts.BaseActivity;
import com.library.socialaccounts.services.BaseService;

/**
 * The app's session: its settings and the one social service of the app, picked by the service
 * mode setting. The Application initialises it; each BaseActivity registers itself, so the
 * service is created with the activity that first asks for it.
 */
public class AppSession {
	public static String EMAIL_KEY = "kAppEmail";
	public static String NAME_KEY = "kAppName";
	public static String AVATAR_URL_KEY = "kAppAvatarURL";

	private static AppSession instance;

	private final PreferenceStore settings;
	private BaseActivity activity;
	private BaseService socialService;

	private AppSession(Context context) {
		this.settings = new PreferenceStore(context);
	}

	public static void initialize(Context context) {
		instance = new AppSession(context);
	}

	public static AppSession getInstance() {
		return instance;
	}

	public void setActivity(BaseActivity activity) {
		this.activity = activity;
	}

	/**
	 * EXPLICIT_MODE and IMPLICIT_MODE pick the official API service; unset or PRIVATE_MODE pick
	 * the private one.
	 */
	public BaseService getSocialService() {
		// Built once, so a later change of the mode setting has no effect on an existing service.
		// Example: with the mode unset, getServiceMode returns PRIVATE_MODE and the bonzo service
		// is built.
		if (socialService == null) {
			String mode = getServiceMode();
			if (mode.equals(BaseService.EXPLICIT_MODE) || mode.equals(BaseService.IMPLICIT_MODE)) {
				socialService = new com.library.socialaccounts.services.instagram.InstagramService(activity);
			} else {
				socialService = new com.library.socialaccounts.services.bonzo.InstagramService(activity);
			}
		}
		return socialService;
	}

	public String getServiceMode() {
		return setting(BaseService.SERVICE_MODE_KEY, BaseService.PRIVATE_MODE);
	}

	public String getEmail() {
		return setting(EMAIL_KEY, "");
	}

	public String getName() {
		return setting(NAME_KEY, "basic");
	}

	public String getAvatarUrl() {
		return setting(AVATAR_URL_KEY, "");
	}

	private String setting(String key, String defaultValue) {
		String value = settings.getSetting(key);
		// Missing keys fall back to the caller's default, e.g. getName gives "basic" when NAME_KEY
		// was never stored.
		return value != null ? value : defaultValue;
	}
}
