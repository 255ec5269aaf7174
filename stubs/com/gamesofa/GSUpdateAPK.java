/*
 * Stand-in for the publisher SDK's APK update helper: the installer package name, as the package
 * manager gives it ("" when none is known).
 */
package com.gamesofa;

import android.content.Context;

public class GSUpdateAPK {
    public static boolean checkIsDownloadFromGooglePlay(Context context) {
        return "com.android.vending".equals(getInstallerPackageName(context));
    }

    public static String getInstallerPackageName(Context context) {
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return installer == null ? "" : installer;
    }
}
