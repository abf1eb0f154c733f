/*
 * Sends analytics events for the upgrade flow to a WlbStatistic client and, when UpgradeManager
 * allows it, to MobclickAgent. sendEvent and sendPageEvent each build a new client for the
 * "upgrade_sdk" project, using the host package name as the channel, and fire one property event.
 * sendUpgradeEvent adds app version data and the experiment id to a map, then sends it through
 * sendPageEvent under the fixed id "appupgrade". The test id is shared static state read by later
 * events, so call setTestId before any events that need it.
 */
package com.jaltetor.upgradecore.d;

import android.content.Context;
import android.text.TextUtils;

import com.statistic2345.IWlbClient;
import com.statistic2345.WlbStatistic;
import com.umeng.analytics.MobclickAgent;
import com.jaltetor.commonlib.utils.LogUtils;
import com.jaltetor.commonlib.utils.PackageUtil;
import com.jaltetor.upgradecore.manager.UpgradeManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 简介： 统计辅助类
 */
public class StatisticsUtil {

    /**
     * Experiment id attached to events; it stays null until setTestId is called.
     */
    private static String testId;
    /**
     * Filled lazily from PackageUtil. An empty value means not yet read, so a version name that
     * comes back empty is read again on the next call.
     */
    private static String versionCodeCache = "";
    private static String versionNameCache = "";

    public static void sendEvent(Context context, String eventId) {
        if (context == null || TextUtils.isEmpty(eventId)) {
            return;
        }
        LogUtils.d("StatisticsUtil", "Send Event ----> " + eventId);
        // A new client is built on every call; nothing is reused between events.
        IWlbClient iWlbClient = WlbStatistic.newClientBuilder(context)
                .projectName("upgrade_sdk")
                .appKey("YOUR_WLB_APP_KEY")
                .versionName("2.2.0")
                .versionCode(20200)
                .channel(PackageUtil.getPackageName(context))
                .build();
        if (iWlbClient != null) {
            iWlbClient.newPropEvent(eventId)
                    .addExtendProp("upgrade_test_id", testId)
                    .send();
        }
        // Runs even when build returned null, so the MobclickAgent report does not depend on the
        // first client.
        reportToUmeng(context, eventId);
    }

    public static void sendPageEvent(Context context, String pageName, String position,
                                     String eventId, Map<String, String> extendProps) {
        if (context == null || TextUtils.isEmpty(eventId)) {
            return;
        }
        LogUtils.d("StatisticsUtil", "Send Event ----> " + eventId + "#"
                + pageName + "#" + position + "@" + (extendProps == null ? "" : Arrays.toString(extendProps.entrySet().toArray())));
        IWlbClient iWlbClient = WlbStatistic.newClientBuilder(context)
                .projectName("upgrade_sdk")
                .appKey("YOUR_WLB_APP_KEY")
                .versionName("2.2.0")
                .versionCode(20200)
                .channel(PackageUtil.getPackageName(context))
                .build();
        if (iWlbClient != null) {
            iWlbClient.newPropEvent(eventId)
                    .pageName(pageName)
                    .position(position)
                    .addExtendProps(extendProps)
                    .send();
        }
        reportToUmeng(context, eventId);
    }

    public static void sendUpgradeEvent(Context context, String page, String position, Map<String, String> props) {
        if (context == null) {
            return;
        }
        if (props == null) {
            // A null map is replaced here; a non-null map from the caller is changed in place by
            // the puts below.
            props = new HashMap<>();
        }
        if (TextUtils.isEmpty(versionCodeCache)) {
            // String.valueOf never returns an empty string, so the version code is read only on
            // the first call.
            versionCodeCache = String.valueOf(PackageUtil.getVersionCode());
        }
        if (TextUtils.isEmpty(versionNameCache)) {
            versionNameCache = PackageUtil.getVersionName();
        }
        props.put("APPVersionCode", versionCodeCache);
        props.put("APPVersionName", versionNameCache);
        props.put("expID", testId);
        sendPageEvent(context, page, position, "appupgrade", props);
    }

    public static void setTestId(String testId) {
        StatisticsUtil.testId = testId;
    }

    /*上报友盟统计*/
    private static void reportToUmeng(Context context, String eventId) {
        if (context == null || TextUtils.isEmpty(eventId) || !UpgradeManager.isReportToUmeng()) {
            return;
        }
        // Any exception from onEvent is swallowed, so a reporting failure never reaches the caller
        // that sent the event.
        try {
            MobclickAgent.onEvent(context, eventId);
        } catch (Exception e) {
        }
    }
}
