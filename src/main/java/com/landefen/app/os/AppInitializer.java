/*
 * Initialises the preference store, the permission library and the analytics SDKs in steps called
 * from the application. Analytics, account and H5 set-up depend on PrivacyStore.isPrivacyAccepted,
 * so initStatistics does nothing until the user accepts. preInitUmeng uses the context held by
 * ActivityMonitor rather than a parameter, so it needs that application registered first.
 */
package com.landefen.app.os;

import android.app.Application;
import android.content.Context;

import com.landefen.app.h5.H5SdkManager;
import com.landefen.app.library.util.AppContextHolder;
import com.landefen.app.library.util.MmkvUtils;
import com.landefen.app.user.AccountManager;
import com.galdetix.epermission.EPermission;
import com.galdetix.epermission.log.StatisticReporter;
import com.statistic2345.WlbConfigure;
import com.statistic2345.WlbStatistic;
import com.statistic2345.internal.bean.BeanPrivacy;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.HashSet;

public class AppInitializer {
    public static void markPrivacyAgreed() {
        MmkvUtils.putBoolean(null, "k_agree_p", true);
    }

    public static void initPreferences(Application context) {
        MmkvUtils.init(context);
    }

    public static void initPermissions(Application context) {
        if (context == null) {
            return;
        }
        // Debug mode and statistic reporting are switched off before EPermission.init, so init
        // runs with these settings.
        EPermission.setDebug(false);
        EPermission.setStatistic(false);
        StatisticReporter.setEnabled(false);
        EPermission.init(context);
    }

    /**
     * The set-up that waits for the privacy consent; called once the user agrees.
     */
    public static void init(Application context) {
        initStatistics(context);
    }

    public static void initStatistics(Application context) {
        // Without acceptance, all four set-ups are skipped. Nothing here records that they ran, so
        // each accepted call runs all of them again.
        if (PrivacyStore.isPrivacyAccepted()) {
            initWlbStatistic(context);
            initUmeng(context);
            AccountManager.getInstance().init();
            H5SdkManager.init(context);
        }
    }

    public static void initWlbStatistic(Application context) {
        WlbConfigure.setDebugEnable(false);
        // The channel comes from AppContextHolder, which attachBaseContext fills in before
        // onCreate calls this.
        WlbConfigure.setMainChannel(AppContextHolder.getChannel());
        WlbConfigure.setProcessMonitorEnable(true);
        WlbConfigure.setThirdAppsTrafficDataEnable(false);
        WlbConfigure.setCheckVirtualApkEnable(false);
        WlbConfigure.setCheatInstallApkDataEnable(false);
        WlbConfigure.setAppArriveIntervalHours(2);
        WlbConfigure.setPrivacyConfig(BeanPrivacy.newBuilder()
                .setUserFromUpdateShow(true)
                .setForceShow(false)
                .build());
        WlbConfigure.setActivityBlackList(new HashSet<>());
        WlbConfigure.setCheckPermissionBeforeCreateUid(false);
        WlbStatistic.init(context);
    }

    public static void initUmeng(Context context) {
        UMConfigure.init(context, "YOUR_UMENG_APP_KEY", AppContextHolder.getChannel(), 1, "YOUR_UMENG_MESSAGE_SECRET");
        // Page collection mode is set after init; the log switch follows.
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.LEGACY_AUTO);
        UMConfigure.setLogEnabled(false);
    }

    public static void preInitUmeng() {
        // Reads its context from ActivityMonitor, so it must run after
        // ActivityMonitor.setApplication.
        UMConfigure.preInit(ActivityMonitor.getContext(), "YOUR_UMENG_APP_KEY", AppContextHolder.getChannel());
    }
}
