/*
 * onCreate inflates the webview layout and binds both views; onPostCreate then calls setupWebView,
 * so fields set in a subclass's own onCreate are ready when it configures the page.
 */
package com.library.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.library.socialaccounts.BaseActivity;
import com.library.socialaccounts.R;

/**
 * A screen showing one web view with a progress indicator. Subclasses set the page up in
 * setupWebView, which runs once onCreate, theirs included, has finished.
 */
public class BaseWebViewActivity extends BaseActivity {
	protected WebView webView;
	protected View progressView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		webView = (WebView) findViewById(R.id.mainView);
		progressView = findViewById(R.id.progressView);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		setupWebView();
	}

	/**
	 * Empty by default; subclasses override it to install their clients and load the first page.
	 */
	protected void setupWebView() {
	}
}
