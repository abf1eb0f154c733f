/*
 * Reads the host app's package name, version code and version name. The last two share one
 * PackageManager lookup on the context from CommonUtil, and a failed lookup gives 0 or null
 * instead of an exception.
 */
package com.jaltetor.commonlib.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

public class PackageUtil {

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /** The host app's version code, or 0 when unknown. */
    public static long getVersionCode() {
        PackageInfo info = packageInfo();
        if (info == null) {
            return 0;
        }
        // The version code is a long from Android P (API 28) on; older releases only have the int
        // field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    public static String getVersionName() {
        PackageInfo info = packageInfo();
        return info == null ? null : info.versionName;
    }

    private static PackageInfo packageInfo() {
        Context context = CommonUtil.getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }
}
