/*
 * Stand-in for the Weibo SDK (a sign-in and sharing service, not served by any registry): the share service. There is no Weibo app here: nothing is shared and no outcome comes back.
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Intent;

public interface IWeiboShareAPI {

	boolean registerApp();

	boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response response);

	boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request);
}
