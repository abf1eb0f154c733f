/*
 * Stand-in for the Umeng analytics SDK (not served here): logs what it is given.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public final class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    public enum PageMode { AUTO, MANUAL, LEGACY_AUTO, LEGACY_MANUAL }

    private MobclickAgent() {
    }

    public static void setPageCollectionMode(PageMode mode) {
        Log.i(TAG, "page collection " + mode);
    }

    public static void onEvent(Context context, String eventId) {
        // Only logs; the real SDK records the event for upload.
        Log.i(TAG, "event " + eventId);
    }
}
