package app.util;

import androidx.fragment.app.FragmentActivity;

public class ActivityUtils {

    /**
     * True when the activity can still show dialogs: not null, not finishing, not destroyed.
     */
    public static boolean isValid(FragmentActivity activity) {
        // Null is checked first, so the other two calls never run on null.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
