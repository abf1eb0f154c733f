package com.valnelix.downloads;

import android.util.Log;

/**
 * The downloads library's log: debug lines only when enabled, errors always.
 */
class Logger {
    /**
     * Volatile, so a switch made on one thread applies to debug lines logged on any other.
     */
    private static volatile boolean enabled = false;

    static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    static void debug(String tag, String msg) {
        if (enabled) Log.d(tag, msg);
    }

    static void error(String tag, Throwable throwable) {
        // A throwable without a message still logs, with the text "null".
        Log.e(tag, String.valueOf(throwable.getMessage()), throwable);
    }
}
