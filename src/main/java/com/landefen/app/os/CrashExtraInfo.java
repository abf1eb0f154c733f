/*
 * Builds a multi-line text: a device line from Build, an app line with the package name and
 * installed version name, and a pages line from the activity records. The app line depends on
 * ActivityMonitor's context; any exception there is swallowed so the rest is still produced.
 */
package com.landefen.app.os;

import android.content.Context;
import android.os.Build;

/**
 * Diagnostic text that CrashHandlerWrapper attaches to a crash: device, app version and the page
 * records.
 */
public class CrashExtraInfo {

    public static String get() {
        StringBuilder builder = new StringBuilder();
        builder.append("device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(", Android ").append(Build.VERSION.RELEASE).append(" (").append(Build.VERSION.SDK_INT).append(')');
        try {
            Context context = ActivityMonitor.getContext();
            // The label is appended before the context is used, so a failure here leaves a partial
            // app line and the text goes on to the pages line.
            builder.append("\napp: ").append(context.getPackageName()).append(' ')
                    .append(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (Exception ignore) {
        }
        builder.append("\npages:").append(ActivityUtils.dumpActivityRecords());
        return builder.toString();
    }
}
