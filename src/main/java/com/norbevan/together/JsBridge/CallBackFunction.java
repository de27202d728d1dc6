/*
 * Single-method callback that hands one string result back to its caller.
 */
package com.norbevan.together.JsBridge;

public interface CallBackFunction {

    void onCallBack(String data);

}
