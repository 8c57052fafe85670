/*
 * Application.onCreate runs before any activity. That matters because BaseActivity.onCreate calls
 * AppSession.getInstance(), which would return null if the session were not initialised here.
 */
package com.obvatra.app;

import android.app.Application;

import com.activeandroid.ActiveAndroid;
import com.library.socialaccounts.purchase.AppSession;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Starts the database, the image loader and the session before any screen opens.
 */
public class App extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		ActiveAndroid.initialize(this);
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		AppSession.initialize(this);
	}
}
