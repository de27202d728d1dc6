/*
 * Stand-in for the WeChat SDK (a sharing service, not served by any registry): a web page to share.
 */
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {

	public String webpageUrl;
}
