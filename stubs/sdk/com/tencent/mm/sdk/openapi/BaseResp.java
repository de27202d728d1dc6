/*
 * Stand-in for the WeChat SDK (a sharing service, not served by any registry): the WeChat app's
 * answer to a request, by its error code.
 */
package com.tencent.mm.sdk.openapi;

public abstract class BaseResp {

	public int errCode;
}
