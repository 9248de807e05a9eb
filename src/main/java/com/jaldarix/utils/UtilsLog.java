package com.jaldarix.utils;

import android.util.Log;

/**
 * Static logger of the SDK. Nothing is written until init turns it on; the user name given to
 * init is the default tag.
 */
public class UtilsLog
{
    private static boolean debuggable = false;
    private static String user = "UtilsLog";

    public static void init(boolean debuggable, String user)
    {
        UtilsLog.debuggable = debuggable;
        if (user != null && user.length() > 0) {
            UtilsLog.user = user;
        }
    }

    public static void i(String msg)
    {
        i(user, msg);
    }

    public static void i(String tag, String msg)
    {
        if (debuggable) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void e(String msg)
    {
        if (debuggable) {
            Log.e(user, String.valueOf(msg));
        }
    }
}
