/*
 * Ties the long-poll service to screen broadcasts: screen on starts a message fetch, while screen
 * off and user unlock both stop the service and its connection. Closing system dialogs is only
 * logged, and any other action is ignored.
 */
package com.welranex.together;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ScreenChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_ON.equals(action)) {
            Log.d("ScreenChangeReceiver", "screen on");
            LongPollService.startActionFetchMessages(context);
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            Log.d("ScreenChangeReceiver", "screen off");
            LongPollService.stop(context);
        } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
            Log.d("ScreenChangeReceiver", "screen unlock");
            LongPollService.stop(context);
        } else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
            Log.i("ScreenChangeReceiver", " receive Intent.ACTION_CLOSE_SYSTEM_DIALOGS");
        }
    }

}
