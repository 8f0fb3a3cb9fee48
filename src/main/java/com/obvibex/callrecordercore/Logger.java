/*
 * Wraps android.util.Log at debug, info, warn and error levels, but every method is gated by
 * isDebugEnabled, which returns false, so nothing reaches the log.
 */
package com.obvibex.callrecordercore;

import android.util.Log;

public class Logger {

    /**
     * The one switch for every method below.
     */
    private static boolean isDebugEnabled() {
        return false;
    }

    public static void debug(String tag, String message) {
        if (isDebugEnabled())
            Log.d(tag, message);
    }

    public static void debug(String tag, String message, Throwable t) {
        if (isDebugEnabled())
            Log.d(tag, message, t);
    }

    public static void info(String tag, String message) {
        if (isDebugEnabled())
            Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        if (isDebugEnabled())
            Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        if (isDebugEnabled())
            Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable t) {
        if (isDebugEnabled())
            Log.e(tag, message, t);
    }
}
