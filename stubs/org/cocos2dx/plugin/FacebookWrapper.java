/*
 * Stand-in for the Facebook sign-in plugin (a sign-in service, not rebuilt). Each call is written
 * to the log under the tag FacebookWrapper.
 */
package org.cocos2dx.plugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class FacebookWrapper {
    private static final String TAG = "FacebookWrapper";

    public static void onCreate(Activity activity) {
        Log.d(TAG, "onCreate: " + activity.getClass().getSimpleName());
    }

    public static void onAcitivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onAcitivityResult: " + requestCode + " " + resultCode);
    }
}
