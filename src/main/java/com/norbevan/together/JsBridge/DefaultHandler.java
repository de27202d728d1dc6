package com.norbevan.together.JsBridge;

/**
 * Answers a page's call to a handler that nobody registered.
 */
public class DefaultHandler implements BridgeHandler {

	@Override
	public void handler(String data, CallBackFunction function) {
		if (null != function) {
			function.onCallBack("DefaultHandler response data");
		}
	}
}
