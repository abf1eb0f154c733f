package com.landefen.app.library.util;

import android.os.SystemClock;

/**
 * App-wide click throttle.
 */
public final class ClickUtil {
    private static final long MIN_INTERVAL_MS = 500;
    private static long lastClickTime;

    private ClickUtil() {
    }

    /** True when at least 500 ms passed since the last valid click; that click is then recorded. */
    public static synchronized boolean isValidClick() {
        long now = SystemClock.elapsedRealtime();
        // A lastClickTime of 0 means no click yet. elapsedRealtime cannot be changed by setting
        // the wall clock.
        if (lastClickTime != 0 && now - lastClickTime < MIN_INTERVAL_MS) {
            return false;
        }
        // Only accepted clicks restart the 500 ms window; rejected taps do not extend it.
        lastClickTime = now;
        return true;
    }
}
