package com.library.ui;

import android.support.v4.app.Fragment;

import com.github.lzyzsd.jsbridge.BridgeWebView;

/**
 * A fragment showing a page from the app's assets in a bridge web view.
 */
public class BaseWebFragment extends Fragment {
	protected BridgeWebView webView;

	protected void setupWebView() {
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
	}

	protected void loadPage(String path) {
		webView.loadUrl("file:///android_asset" + path);
	}
}
