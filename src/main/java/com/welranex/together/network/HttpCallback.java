/*
 * Hooks with empty defaults that request calls at three stages of a connection; subclasses
 * override only the stages they need.
 */
package com.welranex.together.network;

import java.net.HttpURLConnection;

public class HttpCallback {

    public void beforeConnect(HttpURLConnection connection) throws Exception {
    }

    public void beforeOutput(HttpURLConnection connection) throws Exception {
    }

    public void afterResponse(String responseString, int responseCode) throws Exception {
    }
}
