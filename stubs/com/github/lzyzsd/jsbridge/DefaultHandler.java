// Stand-in for the JsBridge library (com.github.lzyzsd.jsbridge): a small working WebView <-> JavaScript bridge (not the original library).
package com.github.lzyzsd.jsbridge;

/** Answers the page's unnamed messages with a fixed reply. */
public class DefaultHandler implements BridgeHandler {
	@Override
	public void handler(String data, CallBackFunction function) {
		if (function != null) {
			function.onCallBack("DefaultHandler response data");
		}
	}
}
