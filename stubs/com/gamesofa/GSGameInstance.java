/*
 * Stand-in for the publisher SDK's game instance: it keeps the game activity and its GL view,
 * and hands GL-thread work on to Cocos2dxHelper.
 */
package com.gamesofa;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Handler;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * A lazily created singleton: init stores the view and activity but ignores the Handler.Callback,
 * and getActivity returns null until init has run.
 */
public class GSGameInstance {
    private static GSGameInstance sInstance;
    private GLSurfaceView mGLSurfaceView;
    private Activity mActivity;

    public static synchronized GSGameInstance getSharedInstance() {
        if (sInstance == null) {
            sInstance = new GSGameInstance();
        }
        return sInstance;
    }

    public void init(GLSurfaceView view, Activity activity, Handler.Callback callback) {
        mGLSurfaceView = view;
        mActivity = activity;
    }

    public void setGLSurfaceView(GLSurfaceView view) {
        mGLSurfaceView = view;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public GLSurfaceView getGLSurfaceView() {
        return mGLSurfaceView;
    }

    public void runOnGLThread(Runnable runnable) {
        Cocos2dxHelper.runOnGLThread(runnable);
    }

    public static void Log(int level, String tag, String msg) {
        android.util.Log.println(level, tag, msg);
    }
}
