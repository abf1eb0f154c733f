/*
 * Stand-in for the Umeng APM launch tracer (not served here): logs the trace points it is given.
 */
package com.efs.sdk.launch;

import android.content.Context;
import android.util.Log;

public final class LaunchManager {
    private LaunchManager() {
    }

    /**
     * Only logs the point, unlike the Umeng tracer, which records launch timing.
     */
    public static void onTraceApp(Context app, String point, boolean start) {
        Log.i("LaunchManager", "trace " + point + " start=" + start);
    }
}
