/*
 * Answers questions about installed apps and APK archives through PackageManager: this app's name,
 * package and version, another package's version or install state, the WebView version, and an
 * archive's validity or icon. Most lookups catch failures and return a fallback instead of
 * throwing: "" for text, 0 or -1 for version codes, and false or null otherwise. The WebView
 * version is cached in a static field after the first successful read.
 */
package com.landefen.app.library.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.util.List;

import org.json.JSONObject;

public class PackageUtils {
    /**
     * getVersionCode(Context, String) returns this on failure, while getVersionCode(Context)
     * returns 0 instead.
     */
    private static final int NO_VERSION = -1;
    private static final String TAG = "PackageUtils";
    /**
     * Holds the first non-empty WebView version found; stays null until then.
     */
    private static String webViewVersion;

    private PackageUtils() {
    }

    /**
     * Joins the package names with commas, e.g. [a.b, c.d] builds "a.b,c.d," and the trailing
     * comma is cut to give "a.b,c.d". A failed query or an empty list gives "". On Android 11 and
     * later the list holds only packages visible to this app.
     */
    public static String getInstalledPackageNames(Context context) {
        if (context == null) {
            return "";
        }

        List<PackageInfo> packages = null;
        try {
            final PackageManager packageManager = context.getApplicationContext().getPackageManager();
            packages = packageManager.getInstalledPackages(0);
        } catch (Exception t) {
            t.printStackTrace();
        }
        if (packages == null || packages.isEmpty()) {
            return "";
        }

        final StringBuilder packageNames = new StringBuilder();
        for (int i = 0; i < packages.size(); i++) {
            final PackageInfo packageInfo = packages.get(i);
            packageNames.append(packageInfo.packageName);
            packageNames.append(",");
        }
        String result = "";
        final int length = packageNames.length();
        if (length > 0) {
            result = packageNames.substring(0, length - 1);
        }

        return result;
    }

    public static String getVersionJson(Context context, String packageName) {
        String result = "";

        try {
            if (context != null && !TextUtils.isEmpty(packageName)) {
                final PackageManager packageManager = context.getApplicationContext().getPackageManager();
                final PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                final JSONObject json = new JSONObject();
                // For a missing package getPackageInfo throws NameNotFoundException, which is
                // caught below, so the result stays "".
                json.put("versionCode", packageInfo.versionCode);
                // JSONObject drops a key whose value is null, so a null versionName leaves only
                // versionCode in the text.
                json.put("versionName", packageInfo.versionName);

                result = json.toString();
            }
        } catch (Exception t) {
            t.printStackTrace();
        }

        return result;
    }

    public static String getAppName(Context context) {
        if (context == null) {
            return "";
        }

        final PackageManager packageManager = context.getApplicationContext().getPackageManager();
        return context.getApplicationContext().getApplicationInfo().loadLabel(packageManager).toString();
    }

    private static PackageInfo getDefaultPackageInfo(Context context) {
        return getPackageInfo(context, 0);
    }

    private static PackageInfo getPackageInfo(Context context, int flag) {
        if (context == null) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), flag);
        } catch (Exception e) {
            // Any failure, including an unknown package, becomes null without a log.
            return null;
        }
    }

    public static String getPackageName(Context context) {
        if (context == null) {
            return "";
        }

        try {
            final PackageManager packageManager = context.getApplicationContext().getPackageManager();
            // Looks up the context's own package, so on success the result equals
            // context.getPackageName(); failures return "".
            final PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.packageName;
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return "";
    }

    public static String getWebViewVersion(Context context) {
        if (context == null) {
            return "";
        }

        // Only a non-empty value counts as cached. When the lookup fails, the field stays null,
        // the method returns null rather than "", and the next call tries again.
        if (!TextUtils.isEmpty(webViewVersion)) {
            return webViewVersion;
        }

        try {
            // Only this package is queried, so a device whose WebView comes from another package
            // gets null.
            String display = "com.google.android.webview";
            final PackageManager packageManager = context.getPackageManager();
            webViewVersion = packageManager.getPackageInfo(display, 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return webViewVersion;
    }

    public static Drawable getArchiveIcon(Context ctx, String iconFilePath) {
        if (ctx == null || TextUtils.isEmpty(iconFilePath)) {
            return null;
        }

        final PackageManager packageManager = ctx.getApplicationContext().getPackageManager();
        // Parses the APK file itself; a path that does not hold a parsable package gives null.
        PackageInfo packageInfo = packageManager.getPackageArchiveInfo(iconFilePath, PackageManager.GET_ACTIVITIES);

        if (packageInfo != null) {
            ApplicationInfo appInfo = packageInfo.applicationInfo;

            if (appInfo != null) {
                // Points the info at the archive so that loadIcon reads the icon from that file
                // rather than from an installed app.
                appInfo.sourceDir = iconFilePath;
                appInfo.publicSourceDir = iconFilePath;
                return appInfo.loadIcon(packageManager);
            }
        }

        return null;
    }

    /**
     * Returns this app's own version code, or 0 when the context is null or the lookup fails.
     */
    public static int getVersionCode(Context context) {
        if (context == null) {
            return 0;
        }

        PackageInfo packageInfo = getDefaultPackageInfo(context.getApplicationContext());
        if (packageInfo != null) {
            return packageInfo.versionCode;
        }

        return 0;
    }

    /**
     * Returns the version code of any package, or NO_VERSION (-1) when the context is null, the
     * name is empty or the package is not found.
     */
    public static int getVersionCode(Context context, String packageName) {
        int versionCode = NO_VERSION;

        try {
            if (context != null && !TextUtils.isEmpty(packageName)) {
                final PackageManager packageManager = context.getApplicationContext().getPackageManager();
                final PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                versionCode = packageInfo.versionCode;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    public static String getVersionName(Context context) {
        if (context == null) {
            return "";
        }

        final PackageInfo packageInfo = getDefaultPackageInfo(context.getApplicationContext());
        if (packageInfo != null) {
            return packageInfo.versionName;
        }

        return "";
    }

    /**
     * Returns "" when the context or name is missing or the package is unknown; a found package's
     * versionName is returned as is, even if it is null.
     */
    public static String getVersionName(Context context, String packageName) {
        String versionName = "";

        try {
            if (context != null && !TextUtils.isEmpty(packageName)) {
                final PackageManager packageManager = context.getApplicationContext().getPackageManager();
                final PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                versionName = packageInfo.versionName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return versionName;
    }

    public static boolean isArchiveValid(Context context, String archiveFilePath) {
        boolean isValid = false;

        try {
            if (context != null && !TextUtils.isEmpty(archiveFilePath)) {
                PackageManager packageManager = context.getApplicationContext().getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageArchiveInfo(archiveFilePath, PackageManager.GET_ACTIVITIES);

                // Valid here only means getPackageArchiveInfo returned info for the file.
                isValid = (packageInfo != null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isValid;
    }

    /**
     * packageUri is used as a package name. Any exception from the lookup, such as
     * NameNotFoundException, means not installed, and on Android 11 and later a package hidden
     * from this app also reads as not installed.
     */
    public static boolean isPackageInstalled(Context context, String packageUri) {
        if (context == null || TextUtils.isEmpty(packageUri)) {
            return false;
        }

        final PackageManager pm = context.getApplicationContext().getPackageManager();
        boolean installed = false;

        try {
            pm.getPackageInfo(packageUri, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (Exception e) {
            // not installed
        }

        return installed;
    }

}
