/*
 * Stand-in for the publisher's copy of android-async-http: it hands each call on to the served
 * com.loopj.android:android-async-http.
 */
package com.loopj_gs.android.http;

public class AsyncHttpClient {
    private final com.loopj.android.http.AsyncHttpClient mClient = new com.loopj.android.http.AsyncHttpClient();

    /** In milliseconds. */
    public void setTimeout(int timeout) {
        mClient.setTimeout(timeout);
    }

    public void get(String url, AsyncHttpResponseHandler responseHandler) {
        mClient.get(url, responseHandler.textHandler());
    }
}
