/*
 * Stand-in for the Weibo SDK (a sign-in and sharing service, not served by any registry): the text of a post.
 */
package com.sina.weibo.sdk.api;

public class TextObject {

	public String title;
	public String text;
}
