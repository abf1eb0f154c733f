/*
 * Keeps process-wide static state: the application context given to init() and identity values
 * given to the setters. Each getter prefers the stored value; for the package name, version name
 * and version code it falls back to the context and its PackageManager when that value is empty or
 * 0. The fallbacks read the installed package each call and do not store the result, and before
 * init() they return the stored value or "" and 0. The log tag builds on this: the app name when
 * set, else the package name.
 */
package com.landefen.app.library.util;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

/**
 * Holds the application context and the app's identity, set once at start-up.
 */
public final class AppContextHolder {
    /**
     * Set only by init(); every context-based fallback below returns the stored value or a default
     * until then.
     */
    private static Context context;
    private static String packageName;
    private static String versionName;
    private static int versionCode;
    private static String channel;
    private static String appName;

    private AppContextHolder() {
    }

    public static void init(Application application) {
        context = application;
    }

    public static Context getContext() {
        return context;
    }

    /** The tag of the app's log lines: the app name, else the package name. */
    public static String getLogTag() {
        // An empty or null app name counts as unset, so the tag falls back to the package name,
        // which may still be null before init().
        return TextUtils.isEmpty(appName) ? getPackageName() : appName;
    }

    public static String getPackageName() {
        // The stored name wins unless it is null or empty; with no context either, the stored
        // value, possibly null, is returned.
        if (TextUtils.isEmpty(packageName) && context != null) {
            return context.getPackageName();
        }
        return packageName;
    }

    public static void setPackageName(String name) {
        packageName = name;
    }

    public static String getVersionName() {
        // An empty or null stored name counts as unset; the installed versionName is then returned
        // as is and may itself be null.
        if (TextUtils.isEmpty(versionName)) {
            PackageInfo info = packageInfo();
            return info == null ? "" : info.versionName;
        }
        return versionName;
    }

    public static void setVersionName(String name) {
        versionName = name;
    }

    public static int getVersionCode() {
        // Zero is treated as unset, so a version code of 0 cannot be stored as such and always
        // falls back to the installed value.
        if (versionCode == 0) {
            PackageInfo info = packageInfo();
            return info == null ? 0 : info.versionCode;
        }
        return versionCode;
    }

    public static void setVersionCode(int code) {
        versionCode = code;
    }

    public static String getChannel() {
        // Null becomes "", so callers can append the channel without a null check.
        return channel == null ? "" : channel;
    }

    public static void setChannel(String value) {
        channel = value;
    }

    public static String getAppName() {
        return appName;
    }

    public static void setAppName(String name) {
        appName = name;
    }

    /**
     * Any failure, such as an unknown package name, gives null, which the version getters turn
     * into "" or 0.
     */
    private static PackageInfo packageInfo() {
        try {
            return context == null ? null : context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }
}
