package com.zendevan.library1.util;

import android.util.Log;

public class UcLog {
    /** Set from the app's config (setLogEnable). */
    public static boolean enabled;

    /**
     * Logs under the "UserCenter" tag, and only while enabled is true.
     */
    public static void i(String msg) {
        if (enabled) {
            Log.i("UserCenter", msg);
        }
    }
}
