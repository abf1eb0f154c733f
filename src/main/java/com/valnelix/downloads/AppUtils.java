/*
 * Finds the current process name, so that the download code can tell whether it runs in the app's
 * main process. From API 28 the platform reports the name directly. Before that, the name comes
 * from scanning the running processes for this pid.
 */
package com.valnelix.downloads;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import java.util.Collections;
import java.util.List;

class AppUtils {

    static boolean isMainProcess(Context context) {
        String processName = getProcessName(context);
        // When no name can be found, the process counts as the main one.
        return processName == null || TextUtils.equals(processName, context.getPackageName());
    }

    static List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing ActivityManager or a null process list becomes an empty list, so callers can
        // loop without null checks.
        List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
        return processes == null ? Collections.<ActivityManager.RunningAppProcessInfo>emptyList() : processes;
    }

    static String getProcessName(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return Application.getProcessName();
        for (ActivityManager.RunningAppProcessInfo info : getRunningAppProcesses(context)) {
            if (info.pid == Process.myPid()) return info.processName;
        }
        return null;
    }
}
