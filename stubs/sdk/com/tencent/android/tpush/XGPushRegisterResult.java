/*
 * Stand-in for Tencent XG push (a push service, not served by any registry): a registration's
 * result, this install's token.
 */
package com.tencent.android.tpush;

public class XGPushRegisterResult {

	private final String token;

	XGPushRegisterResult(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}

	@Override
	public String toString() {
		return "token " + token;
	}
}
