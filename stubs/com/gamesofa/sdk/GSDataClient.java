/*
 * Stand-in for the publisher's analytics data client (a service that is not here): it keeps
 * its config and writes what it would send to the log under the tag GSDataClient.
 */
package com.gamesofa.sdk;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class GSDataClient {
    private static final String TAG = "GSDataClient";
    private static Map<String, Object> sConfig;

    public static void setConfig(Map<String, Object> config) {
        sConfig = config;
        Log.d(TAG, "setConfig: " + config);
    }

    public static void onCreate(Context context, String uuid, String uuid2) {
        Log.d(TAG, "onCreate: " + uuid + " " + uuid2 + " " + sConfig);
    }

    public static void onResume(String json) {
        Log.d(TAG, "onResume: " + json);
    }

    public static void onPause(String json) {
        Log.d(TAG, "onPause: " + json);
    }
}
