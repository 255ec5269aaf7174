/*
 * Stand-in for the publisher SDK's installed-app list: it only keeps the main context.
 */
package com.gamesofa;

import android.content.Context;

public class GSInstalledApp {
    private static Context sMainContext;

    public static void setMainContext(Context context) {
        sMainContext = context;
    }
}
