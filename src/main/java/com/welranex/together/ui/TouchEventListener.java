/*
 * Callback that receives a MotionEvent passed on by a TouchEventDispatcher.
 */
package com.welranex.together.ui;

import android.view.MotionEvent;

public interface TouchEventListener {

    public void onTouchEvent(MotionEvent event);

}
