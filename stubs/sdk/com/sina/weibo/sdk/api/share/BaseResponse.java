/*
 * Stand-in for the Weibo SDK (a sign-in and sharing service, not served by any registry): the outcome of a share.
 */
package com.sina.weibo.sdk.api.share;

public class BaseResponse {

	public int errCode;
}
