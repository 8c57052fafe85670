// Stand-in for the JsBridge library (com.github.lzyzsd.jsbridge): a small working WebView <-> JavaScript bridge (not the original library).
package com.github.lzyzsd.jsbridge;

/** Receives the reply to a bridge call. */
public interface CallBackFunction {
	void onCallBack(String data);
}
