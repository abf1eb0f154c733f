package com.landefen.app.library.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * dp and px conversions, rounded to the nearest pixel or dp.
 */
public final class DensityUtil {
    private DensityUtil() {
    }

    public static int dip2px(Context context, float dp) {
        // Rounds to the nearest pixel: 1.5 dp at density 3 is 4.5, giving 5 px.
        return Math.round(dp * metrics(context).density);
    }

    /** For callers without a context, e.g. static fields: the system's display density. */
    public static int dip2px(float dp) {
        return dip2px(null, dp);
    }

    public static int px2dp(Context context, int px) {
        // 5 px at density 2 is 2.5, which rounds to 3 dp.
        return Math.round(px / metrics(context).density);
    }

    private static DisplayMetrics metrics(Context context) {
        return context != null ? context.getResources().getDisplayMetrics() : Resources.getSystem().getDisplayMetrics();
    }
}
