/*
 * Stand-in for the Umeng analytics SDK (not served here): logs what it is given.
 */
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public final class UMConfigure {
    private static final String TAG = "UMConfigure";

    private UMConfigure() {
    }

    public static void preInit(Context context, String appKey, String channel) {
        Log.i(TAG, "preInit channel=" + channel);
    }

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        // Only logs; the real call starts the SDK.
        Log.i(TAG, "init channel=" + channel + " deviceType=" + deviceType);
    }

    public static void setLogEnabled(boolean enabled) {
        Log.i(TAG, "log " + enabled);
    }
}
