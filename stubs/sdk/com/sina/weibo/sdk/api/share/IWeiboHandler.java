/*
 * Stand-in for the Weibo SDK (a sign-in and sharing service, not served by any registry): hears the outcome of a share.
 */
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {

	interface Response {
		void onResponse(BaseResponse response);
	}
}
