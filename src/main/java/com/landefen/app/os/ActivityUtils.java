/*
 * Helpers for inspecting activities, packages, and the device's home and input-method apps. They
 * mostly go through PackageManager and ActivityManager, using the application context from
 * ActivityMonitor. dumpActivityRecords turns the PageRecord map that ActivityMonitor keeps into a
 * readable text log of each page and its visible fragments. Lookups that can fail return an empty
 * string or null instead of throwing.
 */
package com.landefen.app.os;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import androidx.collection.ArrayMap;

import com.landefen.app.support.log.AppLogger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ActivityUtils {
    /**
     * Tag passed to AppLogger when formatting fails.
     */
    private static String TAG = "ApplicationUtils";

    /**
     * 补充Fragment
     */
    private static void appendFragments(StringBuilder builder, ArrayMap<Integer, PageRecord.FragmentRecord> fragments) {
        if (builder == null) {
            return;
        }

        if (fragments == null || fragments.isEmpty()) {
            return;
        }
        try {
            StringBuilder extras = new StringBuilder();

            for (int i = 0; i < fragments.size(); i++) {
                PageRecord.FragmentRecord record = fragments.valueAt(i);
                if (record == null) {
                    continue;
                }
                // Only an explicit INVISIBLE value is skipped; fragments whose visibility is empty
                // are still listed.
                if ("INVISIBLE".equals(record.visibility)) {
                    continue;
                }
                // Every entry, the first included, gets a leading ", "; substring(2) below strips
                // the first one.
                extras.append(", ");
                extras.append(record.className);
                extras.append("#");
                extras.append(record.tag);
                if (!TextUtils.isEmpty(record.state)) {
                    extras.append("->");
                    extras.append(record.state);
                }
            }

            if (!TextUtils.isEmpty(extras.toString())) {
                String tagInfo = extras.toString().substring(2);
                builder.append("\n");
                builder.append(tagInfo);
            }

        } catch (Throwable e) {
            // A formatting error is logged, and the builder keeps whatever was appended before the
            // error.
            AppLogger.errorStackTrace(TAG, e);
        }
    }


    /**
     * 格式化Activity和Fragment的记录, 查看整个app使用的所有的Activity记录信息
     *
     * @return 格式化信息
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static String dumpActivityRecords() {
        StringBuilder builder = new StringBuilder();
        LinkedHashMap<Integer, PageRecord> records = ActivityMonitor.getInstance().getRecords();
        // Iteration holds the map's monitor, so code that also synchronizes on this map cannot
        // change it during the loop.
        if (records != null) synchronized (records) {
            for (Map.Entry<Integer, PageRecord> entry : records.entrySet()) {
                PageRecord record = entry.getValue();

                builder.append("\n");
                builder.append(record.name);
                builder.append(record.destroyed ? "(destoryed)" : "");
                builder.append("      onCreate Time: ");
                builder.append(record.createTime);
                builder.append(record.destroyed ? "  onDestory Time: " : "");
                builder.append(record.destroyed ? record.destroyTime : "");
                appendFragments(builder, record.fragments);

            }
        }
        return builder.toString();
    }


    /**
     * 获取当前栈顶Activity名称
     */
    public static String getTopActivityName(Context context) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // getRunningTasks(1) asks only for the topmost task; an empty list makes get(0) throw,
            // and the catch turns that into "".
            List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(1);

            ActivityManager.RunningTaskInfo taskInfo = runningTaskInfos.get(0);
            ComponentName component = taskInfo.topActivity;
            return component.getClassName();
        } catch (Exception ignore) {
        }
        return "";
    }

    /**
     * 获取当前栈顶Activity包名
     */
    public static String getTopPackageName(Context context) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(1);
            ActivityManager.RunningTaskInfo taskInfo = runningTaskInfos.get(0);
            ComponentName component = taskInfo.topActivity;
            return component.getPackageName();
        } catch (Exception ignore) {
        }
        return "";
    }

    /**
     * 获取桌面应用包名
     */
    public static List<String> getHomePackageNames() {
        List<String> names = new ArrayList<>();
        PackageManager packageManager = ActivityMonitor.getContext().getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // The list is not deduplicated, so a launcher with several matching home activities
        // contributes its package more than once.
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfoList != null) {
            for (ResolveInfo info : resolveInfoList) {
                names.add(info.activityInfo.packageName);
            }
        }
        return names;
    }

    public static List<String> getInputMethodPackageNames() {
        List<String> names = new ArrayList<>();
        InputMethodManager imm = (InputMethodManager) ActivityMonitor.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            List<InputMethodInfo> inputMethodInfos = imm.getInputMethodList();
            // One entry per input method reported, so a package that provides several input
            // methods appears more than once.
            for (InputMethodInfo info : inputMethodInfos) {
                names.add(info.getPackageName());
            }
        }
        return names;
    }

    public static Drawable getAppIcon(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }
        try {
            PackageManager packageManager = ActivityMonitor.getContext().getPackageManager();
            // Flags 0 request no extra data; for a package that is not installed, the lookup
            // throws, and the catch returns null.
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            return applicationInfo.loadIcon(packageManager);
        } catch (Exception ignore) {
        }
        return null;
    }

    public static PackageInfo getPackageInfo(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }
        try {
            PackageManager packageManager = ActivityMonitor.getContext().getPackageManager();
            return packageManager.getPackageInfo(packageName, 0);
        } catch (Exception ignore) {
        }
        return null;
    }

    public static List<Activity> getActivities() {
        return ActivityMonitor.getInstance().getStartedActivities();
    }

    public static void openAppSettings(Context context) {
        if (context == null) {
            return;
        }

        Intent intent = new Intent();
        // NEW_TASK lets a non-Activity context, such as the application context, start this
        // screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The details screen takes the target app from a package: URI, e.g. package:com.example.
        Uri uri = Uri.parse("package:" + context.getPackageName());
        intent.setData(uri);
        context.startActivity(intent);
    }

    public static boolean hasActivities() {
        List<Activity> activities = getActivities();
        // A null list counts as having no activities.
        return activities != null && activities.size() > 0;
    }


}
