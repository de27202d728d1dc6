/*
 * Stand-in for the Weibo SDK (a sign-in and sharing service, not served by any registry): a request to share a post.
 */
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class SendMultiMessageToWeiboRequest {

	public String transaction;
	public WeiboMultiMessage multiMessage;
}
