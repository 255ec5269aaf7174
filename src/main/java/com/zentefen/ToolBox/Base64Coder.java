package com.zentefen.ToolBox;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Base64 of a string's UTF-8 bytes. setMapType(true) picks the alternate (URL-safe) alphabet,
 * setMapType(false) the standard one.
 */
public class Base64Coder
{
    private static int sFlags = Base64.NO_WRAP;

    public static void setMapType(boolean alternate)
    {
        sFlags = alternate ? Base64.NO_WRAP | Base64.URL_SAFE : Base64.NO_WRAP;
    }

    public static String encodeString(String s)
    {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), sFlags);
    }

    public static String decodeString(String s)
    {
        return new String(Base64.decode(s, sFlags), StandardCharsets.UTF_8);
    }
}
