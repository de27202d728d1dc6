/*
 * Stand-in for the Weibo SDK (a sign-in and sharing service, not served by any registry): a failed sign-in.
 */
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
