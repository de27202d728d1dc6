/*
 * Stand-in for the Weibo SDK (a sign-in and sharing service, not served by any registry): hears how sign-in went.
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface WeiboAuthListener {

	void onComplete(Bundle values);

	void onWeiboException(WeiboException e);

	void onCancel();
}
