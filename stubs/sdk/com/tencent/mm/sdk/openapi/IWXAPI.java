/*
 * Stand-in for the WeChat SDK (a sharing service, not served by any registry): the WeChat app, which is not here: nothing is registered or sent.
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

	boolean registerApp(String appId);

	boolean sendReq(SendMessageToWX.Req req);

	/**
	 * Hands a call from the WeChat app in the intent to the handler; false for an intent that holds
	 * none.
	 */
	boolean handleIntent(android.content.Intent intent, IWXAPIEventHandler handler);
}
