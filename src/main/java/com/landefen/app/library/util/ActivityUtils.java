package com.landefen.app.library.util;

import android.app.Activity;

/**
 * Activity state checks.
 */
public final class ActivityUtils {
    private ActivityUtils() {
    }

    /** True for null, finishing or destroyed activities: no dialog or fragment may go on them. */
    public static boolean isActivityInvalid(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }
}
