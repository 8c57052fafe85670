/*
 * Holds only the application context, so a store made from an activity does not keep that activity
 * alive; getSetting answers null for a missing key and callers apply their own defaults.
 */
package com.library.socialaccounts.purchase;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in the default SharedPreferences.
 */
public class PreferenceStore {
	private final Context context;

	public PreferenceStore(Context context) {
		this.context = context.getApplicationContext();
	}

	public String getSetting(String key) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
	}
}
