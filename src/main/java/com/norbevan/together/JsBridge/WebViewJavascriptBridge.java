/*
 * Sends string data over the bridge, optionally with a reply callback.
 */
package com.norbevan.together.JsBridge;

public interface WebViewJavascriptBridge {

    void send(String data);

    void send(String data, CallBackFunction responseCallback);

}
