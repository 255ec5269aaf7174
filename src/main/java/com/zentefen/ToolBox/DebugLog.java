/*
 * Writes one debug-level line under the DebugLog tag, formatted as "package version: message".
 */
package com.zentefen.ToolBox;

import android.util.Log;

public class DebugLog
{
    public static void sendDebugLog(String packageName, String version, String message)
    {
        Log.d("DebugLog", String.format("%s %s: %s", packageName, version, message));
    }
}
