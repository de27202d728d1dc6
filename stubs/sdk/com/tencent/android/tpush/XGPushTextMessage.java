/*
 * Stand-in for Tencent XG push (a push service, not served by any registry): a message pushed to
 * the app, with its custom content (JSON text).
 */
package com.tencent.android.tpush;

public class XGPushTextMessage {

	private final String content;
	private final String customContent;

	XGPushTextMessage(String content, String customContent) {
		this.content = content;
		this.customContent = customContent;
	}

	public String getCustomContent() {
		return customContent;
	}

	@Override
	public String toString() {
		return content;
	}
}
