/*
 * Stand-in for the publisher SDK's device information. The two device IDs are random UUIDs made
 * once and kept in the app's SharedPreferences; the download source comes from the installer
 * package name. Push notifications (FCM) are a service that is not here.
 */
package com.gamesofa;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class GSDeviceInfo {
    private static final String GOOGLE_PLAY = "com.android.vending";
    private static final String PUBLISHER_STORE = "com.gamesofa";

    public static void init() {
        getUUID();
        getAnotherUUID();
    }

    public static String getUUID() {
        return id("uuid");
    }

    public static String getAnotherUUID() {
        return id("uuid2");
    }

    /** How the IDs are made. */
    public static String getUUIDType() {
        return "random";
    }

    /** 1 when an installer other than Google Play and the publisher's store installed the app. */
    public static int getEncIsDownloadFromThirdStore() {
        String installer = installer();
        return installer.length() > 0 && !installer.equals(GOOGLE_PLAY) && !installer.startsWith(PUBLISHER_STORE) ? 1 : 0;
    }

    public static boolean getEncIsDownloadFormGamesofa() {
        return installer().startsWith(PUBLISHER_STORE);
    }

    public static boolean getIsDownloadFromGooglePlay() {
        return GSUpdateAPK.checkIsDownloadFromGooglePlay(context());
    }

    public static void fetchFCMPushNotifyToken() {
        Log.d("GSDeviceInfo", "fetchFCMPushNotifyToken: no push service here");
    }

    private static Context context() {
        return GSGameInstance.getSharedInstance().getActivity();
    }

    private static String installer() {
        return GSUpdateAPK.getInstallerPackageName(context());
    }

    private static synchronized String id(String key) {
        SharedPreferences sp = context().getSharedPreferences("GSDeviceInfo", Context.MODE_PRIVATE);
        String id = sp.getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            sp.edit().putString(key, id).commit();
        }
        return id;
    }
}
