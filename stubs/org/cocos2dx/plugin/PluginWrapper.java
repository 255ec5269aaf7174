/*
 * Stand-in for the Cocos2d-x plugin host. No plugin is registered here, so no activity result is
 * consumed; each call is written to the log under the tag PluginWrapper.
 */
package org.cocos2dx.plugin;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.util.Log;

public class PluginWrapper {
    private static final String TAG = "PluginWrapper";

    public static void init(Activity activity) {
        Log.d(TAG, "init: " + activity.getClass().getSimpleName());
    }

    public static void setGLSurfaceView(GLSurfaceView view) {
        Log.d(TAG, "setGLSurfaceView: " + view);
    }

    /** True only when a plugin consumed the result; none is registered. */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: " + requestCode + " " + resultCode);
        return false;
    }
}
