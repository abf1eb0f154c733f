package com.galdetix.fasth5.core.util;

import android.util.Log;

/**
 * Records named trace points of the SDK (bad init parameters, page preloads) in the log.
 */
public final class TrackUtil {
    private TrackUtil() {
    }

    /**
     * Every event goes to logcat at info level under the one tag FastH5Track.
     */
    public static void track(String event) {
        Log.i("FastH5Track", event);
    }
}
