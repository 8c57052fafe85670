// Stand-in for the JsBridge library (com.github.lzyzsd.jsbridge): a small working WebView <-> JavaScript bridge (not the original library).
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * WebView with a message bridge. The page calls AndroidBridge.send(handlerName, data, callbackId)
 * (see assets/jsbridge.js); Java calls the page through
 * WebViewJavascriptBridge._handle(name, data, id) and answers it through
 * WebViewJavascriptBridge._reply(id, data). The page answers a Java call with
 * send("_response", data, id).
 */
public class BridgeWebView extends WebView {
	private final Map<String, BridgeHandler> handlers = new HashMap<String, BridgeHandler>();
	private final Map<String, CallBackFunction> callbacks = new HashMap<String, CallBackFunction>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private BridgeHandler defaultHandler;
	private int counter;

	public BridgeWebView(Context context) {
		super(context);
		init();
	}

	public BridgeWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		getSettings().setJavaScriptEnabled(true);
		addJavascriptInterface(new JsInterface(), "AndroidBridge");
	}

	/** Handler for messages the page sends without a handler name. */
	public void setDefaultHandler(BridgeHandler handler) {
		defaultHandler = handler;
	}

	public void registerHandler(String handlerName, BridgeHandler handler) {
		synchronized (handlers) {
			handlers.put(handlerName, handler);
		}
	}

	/** Calls the page's handler; responseCallback (may be null) gets the page's reply. */
	public void callHandler(String handlerName, String data, CallBackFunction responseCallback) {
		String id = "";
		if (responseCallback != null) {
			synchronized (callbacks) {
				id = "java_cb_" + (++counter);
				callbacks.put(id, responseCallback);
			}
		}
		runJs("javascript:WebViewJavascriptBridge._handle(" + JSONObject.quote(handlerName == null ? "" : handlerName)
				+ "," + JSONObject.quote(data == null ? "" : data) + "," + JSONObject.quote(id) + ")");
	}

	private void runJs(final String url) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			loadUrl(url);
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					loadUrl(url);
				}
			});
		}
	}

	/** Runs a message from the page on the main thread. */
	private void dispatch(String handlerName, final String data, final String callbackId) {
		if ("_response".equals(handlerName)) {
			CallBackFunction callback;
			synchronized (callbacks) {
				callback = callbacks.remove(callbackId);
			}
			if (callback != null) {
				callback.onCallBack(data);
			}
			return;
		}
		BridgeHandler handler;
		if (handlerName == null || handlerName.length() == 0) {
			handler = defaultHandler;
		} else {
			synchronized (handlers) {
				handler = handlers.get(handlerName);
			}
		}
		if (handler == null) {
			return;
		}
		CallBackFunction function = null;
		if (callbackId != null && callbackId.length() > 0) {
			function = new CallBackFunction() {
				@Override
				public void onCallBack(String reply) {
					runJs("javascript:WebViewJavascriptBridge._reply(" + JSONObject.quote(callbackId)
							+ "," + JSONObject.quote(reply == null ? "" : reply) + ")");
				}
			};
		}
		handler.handler(data, function);
	}

	/** The object the page sees as window.AndroidBridge. */
	public class JsInterface {
		@JavascriptInterface
		public void send(final String handlerName, final String data, final String callbackId) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					dispatch(handlerName, data, callbackId);
				}
			});
		}
	}
}
