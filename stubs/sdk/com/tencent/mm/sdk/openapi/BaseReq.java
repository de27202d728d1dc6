/*
 * Stand-in for the WeChat SDK (a sharing service, not served by any registry): a request that the
 * WeChat app hands to the app, by its type.
 */
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {

	public abstract int getType();
}
