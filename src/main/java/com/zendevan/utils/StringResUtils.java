package com.zendevan.utils;

import android.content.Context;

import com.zendevan.UserCenterSDK;

public class StringResUtils {
    /**
     * Resolves through UserCenterSDK's stored context, not a caller's.
     */
    public static String getString(int resId) {
        return UserCenterSDK.getInstance().getContext().getString(resId);
    }

    /** The string resource with its one %s filled in. */
    public static String format(Context context, int resId, String arg) {
        // The string resource must hold one %s for arg to fill.
        return context.getString(resId, arg);
    }
}
