package com.zendevan.library1.util;

import android.app.Activity;
import android.content.Context;

public class ContextUtils {
    /** True for a context that can still show things: not null, and no finishing or destroyed activity. */
    public static boolean checkContext(Context context) {
        // Null counts as unusable.
        if (context == null) {
            return false;
        }
        // A non-activity context, such as the application context, always counts as usable.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        return true;
    }
}
