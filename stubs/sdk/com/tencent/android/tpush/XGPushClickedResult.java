/*
 * Stand-in for Tencent XG push (a push service, not served by any registry): what happened to a
 * notification (0 opened, 2 cleared), with its custom content (JSON text).
 */
package com.tencent.android.tpush;

public class XGPushClickedResult {

	private final long actionType;
	private final String customContent;

	XGPushClickedResult(long actionType, String customContent) {
		this.actionType = actionType;
		this.customContent = customContent;
	}

	public long getActionType() {
		return actionType;
	}

	public String getCustomContent() {
		return customContent;
	}
}
