/*
 * Stand-in for the game's native C++ side. Each call is written to the log under the tag
 * GSNativeMethod as "name: argument" ("name: argument value" with a value), so that runs and
 * tests can read what reached native code.
 */
package com.gamesofa;

import android.util.Log;

public class GSNativeMethod {
    private static final String TAG = "GSNativeMethod";

    public static boolean s_UseNativeLocalizedString = false;

    public static void sendSocketString(String command) {
        Log.i(TAG, "sendSocketString: " + command);
    }

    public static void receiveSocketString(String command) {
        Log.i(TAG, "receiveSocketString: " + command);
    }

    public static void postNotificationMessage(String name) {
        Log.i(TAG, "postNotificationMessage: " + name);
    }

    public static void postNotificationMessageWithValue(String name, String value) {
        Log.i(TAG, "postNotificationMessageWithValue: " + name + " " + value);
    }
}
