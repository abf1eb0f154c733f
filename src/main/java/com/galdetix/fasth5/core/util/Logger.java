/*
 * Routes SDK log calls to android.util.Log behind one switch. info and warn always use the FastH5
 * tag, while debug and error can take another. Messages pass through String.valueOf, so a null
 * message logs as null.
 */
package com.galdetix.fasth5.core.util;

import android.util.Log;

/**
 * Log output of the SDK; silent unless switched on through the config (SdkInitializer).
 */
public final class Logger {
    private static final String TAG = "FastH5";
    /**
     * Volatile so that a switch made on one thread is seen by logging calls on others.
     */
    private static volatile boolean enabled;

    private Logger() {
    }

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    public static void debug(String msg) {
        debug(TAG, msg);
    }

    public static void debug(String tag, String msg) {
        if (enabled) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void info(String msg) {
        if (enabled) {
            Log.i(TAG, String.valueOf(msg));
        }
    }

    public static void warn(String msg) {
        if (enabled) {
            Log.w(TAG, String.valueOf(msg));
        }
    }

    public static void error(String tag, String msg) {
        if (enabled) {
            Log.e(tag, String.valueOf(msg));
        }
    }
}
