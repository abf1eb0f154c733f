/*
 * Stand-in for the maker's analytics SDK (not to be had here): keeps and logs the settings it is given.
 */
package com.statistic2345;

import android.util.Log;

import com.statistic2345.internal.bean.BeanPrivacy;

import java.util.Set;

/**
 * Logs each setting under WlbStatistic.TAG and ignores it, except mainChannel, which it keeps.
 */
public final class WlbConfigure {
    static String mainChannel;

    private WlbConfigure() {
    }

    private static void log(String name, Object value) {
        Log.i(WlbStatistic.TAG, "configure " + name + "=" + value);
    }

    public static void setDebugEnable(boolean enable) { log("debug", enable); }
    public static void setMainChannel(String channel) { mainChannel = channel; log("mainChannel", channel); }
    public static void setProcessMonitorEnable(boolean enable) { log("processMonitor", enable); }
    public static void setThirdAppsTrafficDataEnable(boolean enable) { log("thirdAppsTrafficData", enable); }
    public static void setCheckVirtualApkEnable(boolean enable) { log("checkVirtualApk", enable); }
    public static void setCheatInstallApkDataEnable(boolean enable) { log("cheatInstallApkData", enable); }
    public static void setAppArriveIntervalHours(int hours) { log("appArriveIntervalHours", hours); }
    public static void setPrivacyConfig(BeanPrivacy privacy) { log("privacy", privacy); }
    public static void setActivityBlackList(Set<?> activities) { log("activityBlackList", activities); }
    public static void setCheckPermissionBeforeCreateUid(boolean check) { log("checkPermissionBeforeCreateUid", check); }
}
