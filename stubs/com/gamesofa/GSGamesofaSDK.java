/*
 * Stand-in for the publisher SDK's entry points: the JSON that the data client sends on resume
 * and pause, and the calls that the purchase flow makes to the game server through native code.
 */
package com.gamesofa;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GSGamesofaSDK {
    public static String getOnResumeJSON() {
        return event("resume");
    }

    public static String getOnPauseJSON() {
        return event("pause");
    }

    /** The money is held by native code, which is not here: the call is only logged. */
    public static void recordCurrentMoneyBeforePurchase() {
        Log.d("GSGamesofaSDK", "recordCurrentMoneyBeforePurchase");
    }

    public static void sendRetrievePaymentSocket() {
        GSNativeMethod.sendSocketString("retrieve_payment");
    }

    private static String event(String name) {
        JSONObject json = new JSONObject();
        try {
            json.put("event", name);
            json.put("uuid", GSDeviceInfo.getUUID());
            json.put("time", System.currentTimeMillis());
        } catch (JSONException e) {
        }
        return json.toString();
    }
}
