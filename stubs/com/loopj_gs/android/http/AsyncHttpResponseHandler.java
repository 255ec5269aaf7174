/*
 * Stand-in for the publisher's copy of android-async-http's response handler: onSuccess(String)
 * gets the response text, through the served library's text handler.
 */
package com.loopj_gs.android.http;

import android.os.Looper;

import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public class AsyncHttpResponseHandler {
    public void onSuccess(String content) {
    }

    /** Off a looper thread, the served handler calls back on its pool thread. */
    TextHttpResponseHandler textHandler() {
        TextHttpResponseHandler handler = new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                AsyncHttpResponseHandler.this.onSuccess(responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }
        };
        handler.setUsePoolThread(Looper.myLooper() == null);
        return handler;
    }
}
