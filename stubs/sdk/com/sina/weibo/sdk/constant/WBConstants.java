/*
 * Stand-in for the Weibo SDK (a sign-in and sharing service, not served by any registry): the outcome codes of a share.
 */
package com.sina.weibo.sdk.constant;

public class WBConstants {

	public static class ErrorCode {
		public static final int ERR_OK = 0;
		public static final int ERR_CANCEL = 1;
		public static final int ERR_FAIL = 2;
	}
}
