/*
 * Keeps the referrer string from the install-referrer broadcast in the SharedPreferences file
 * named after the package. It later parses that string back into URL-decoded key/value pairs. The
 * receiver writes and getInstallReferrerValues reads the same key, so values exist only after a
 * broadcast has arrived.
 */
package com.zentefen.ToolBox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.net.URLDecoder;
import java.util.HashMap;

/**
 * Receives the store's com.android.vending.INSTALL_REFERRER broadcast and keeps its "referrer"
 * extra in the app's SharedPreferences.
 */
public class ZenteFenInstallReferrer extends BroadcastReceiver
{
    private static final String SP_KEY_REFERRER = "install_referrer";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String referrer = intent.getStringExtra("referrer");
        if (referrer != null) {
            // commit() writes before returning, so the value is already stored when onReceive
            // ends.
            context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                    .edit().putString(SP_KEY_REFERRER, referrer).commit();
        }
    }

    /**
     * The kept referrer's key=value&amp;... pairs; empty when there is none.
     */
    public static HashMap<String, String> getInstallReferrerValues(Context context)
    {
        HashMap<String, String> values = new HashMap<String, String>();
        // When nothing is kept, the empty default splits into a single empty piece with no '=', so
        // the map comes back empty.
        String referrer = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getString(SP_KEY_REFERRER, "");
        for (String pair : referrer.split("&")) {
            int index = pair.indexOf('=');
            // index > 0 drops pieces that have no '=' or an empty key. For example,
            // "utm_source=ads&enc=77" gives {utm_source=ads, enc=77}.
            if (index > 0) {
                // The split happens only at the first '=', so a value keeps any later '=' signs.
                values.put(URLDecoder.decode(pair.substring(0, index)), URLDecoder.decode(pair.substring(index + 1)));
            }
        }
        return values;
    }
}
