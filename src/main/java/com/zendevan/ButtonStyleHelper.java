package com.zendevan;

import android.app.Activity;
import android.os.SystemClock;
import android.widget.Button;

/** The user center's button look, and a guard against repeated taps. */
public class ButtonStyleHelper {
    /**
     * Shared by every caller, so a tap on one screen counts against the next check on any other.
     */
    private static long lastClickTime;

    /** The app's button text colour on the user center's button background. */
    public static void apply(Activity activity, Button button) {
        button.setBackgroundResource(R.drawable.uc_button_bg);
        int color = UserCenterSDK.getInstance().getUiOption().buttonTextColor;
        // Zero leaves the button's own text colour in place.
        if (color != 0) {
            button.setTextColor(color);
        }
    }

    /** True when the previous tap was less than interval ms ago. */
    public static boolean isFastClick(long interval) {
        // Elapsed time since boot, so changing the wall clock does not affect the check.
        long now = SystemClock.elapsedRealtime();
        boolean fast = now - lastClickTime < interval;
        // Updated even for a fast tap, so steady rapid tapping stays blocked.
        lastClickTime = now;
        return fast;
    }
}
