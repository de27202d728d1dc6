/*
 * Stand-in for the WeChat SDK (a sharing service, not served by any registry): what the app gets
 * when the WeChat app calls it back.
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {

	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}
