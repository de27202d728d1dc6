/*
 * Stand-in for the Weibo SDK (a sign-in and sharing service, not served by any registry): a post to share.
 */
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {

	public TextObject textObject;
}
