// Stand-in for the JsBridge library (com.github.lzyzsd.jsbridge): a small working WebView <-> JavaScript bridge (not the original library).
package com.github.lzyzsd.jsbridge;

/** Java side handler for a named message from the page; function (may be null) answers the page. */
public interface BridgeHandler {
	void handler(String data, CallBackFunction function);
}
