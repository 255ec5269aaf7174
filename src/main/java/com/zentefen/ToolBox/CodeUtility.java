/*
 * Static device helpers with no shared state. They read the Android ID from secure settings, read
 * total RAM from /proc/meminfo, check for a large screen, and switch a view's layer type between
 * hardware and software.
 */
package com.zentefen.ToolBox;

import android.content.Context;
import android.content.res.Configuration;
import android.provider.Settings;
import android.view.View;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class CodeUtility
{
    public static String getAndroidID(Context context)
    {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The device's total memory in MB, read from the MemTotal line of /proc/meminfo; 0 when it
     * cannot be read.
     */
    public static long getTotalMemory_()
    {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MemTotal:")) {
                    // Every non-digit is stripped, so "MemTotal: 3882000 kB" becomes 3882000 kB,
                    // and dividing by 1024 gives 3791 MB. A line with no digits parses "" and
                    // throws NumberFormatException, which is caught below so the method returns 0.
                    return Long.parseLong(line.replaceAll("[^0-9]", "")) / 1024;
                }
            }
        } catch (IOException | NumberFormatException e) {
        }
        return 0;
    }

    public static boolean isPad(Context context)
    {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The size constants grow with screen size, so both LARGE and XLARGE layouts count as a
        // pad.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static void setViewLayerTypeHardwareAccelerated(View view, boolean accelerated)
    {
        view.setLayerType(accelerated ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
    }
}
