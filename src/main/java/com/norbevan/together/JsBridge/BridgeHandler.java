/*
 * Handles one string payload, replying through the supplied CallBackFunction.
 */
package com.norbevan.together.JsBridge;

public interface BridgeHandler {

    void handler(String data, CallBackFunction function);

}
