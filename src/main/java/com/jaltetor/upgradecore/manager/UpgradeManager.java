package com.jaltetor.upgradecore.manager;

import android.app.Application;
import android.content.Context;

import com.jaltetor.commonlib.bean.UpgradeResponse;
import com.jaltetor.commonlib.interfacz.IUpgradeCallback;
import com.jaltetor.commonlib.interfacz.IUpgradeDialogClickCallback;
import com.jaltetor.commonlib.utils.CommonUtil;
import com.jaltetor.commonlib.utils.LogUtils;
import com.jaltetor.upgradecore.bean.UnityUpdateResponse;
import com.jaltetor.upgradecore.d.StatisticsUtil;
import com.jaltetor.upgradecore.dialog.UpdateDialogManager;
import com.jaltetor.upgradecore.e.DialogClickDispatcher;
import com.jaltetor.upgradecore.e.UpgradeCallbackDispatcher;
import com.jaltetor.upgradecore.record.IgnoreVersionRecorder;

/**
 * The SDK's entry: the host initialises it with its config and callbacks, then hands it the update
 * server's reply.
 */
public class UpgradeManager {
    private static final String LOG_TAG = "UpgradeManager";
    private static UpgradeConfig upgradeConfig;

    /**
     * Must run before any other SDK call, since CommonUtil supplies the context used by prefs,
     * file paths and events. Calling it again replaces the config.
     */
    public static void init(Application application, UpgradeConfig config) {
        CommonUtil.init(application);
        upgradeConfig = config;
    }

    public static UpgradeConfig getUpgradeConfig() {
        return upgradeConfig;
    }

    public static boolean isReportToUmeng() {
        return upgradeConfig != null && upgradeConfig.isReportToUmeng();
    }

    /** Held weakly: the host keeps its own reference. */
    public static void setUpgradeCallback(IUpgradeCallback callback) {
        UpgradeCallbackDispatcher.setCallback(callback);
    }

    /** Held weakly: the host keeps its own reference. */
    public static void setDialogClickCallback(IUpgradeDialogClickCallback callback) {
        DialogClickDispatcher.setCallback(callback);
    }

    /**
     * Takes the update server's reply: prompts for the new version unless the user ignored it
     * (a manual check prompts anyway).
     */
    public static void onUpdateResponse(Context context, UnityUpdateResponse response) {
        // Start is always notified first, so every later branch pairs it with an error or finish
        // notification.
        UpgradeCallbackDispatcher.notifyStartUpgrade();
        // A missing config means init was never called; this is reported with the same 603 as a
        // null argument.
        if (context == null || response == null || upgradeConfig == null) {
            UpgradeCallbackDispatcher.notifyErrorUpgrade(603, "升级配置错误");
            return;
        }
        StatisticsUtil.setTestId(response.getTest_id());
        // The host receives the reply even when the prompt is skipped below.
        UpgradeCallbackDispatcher.notifyResponseUpgrade(new UpgradeResponse(upgradeConfig.isDisableBackKey(), response.getPackname(),
                response.getUpdatelog(), response.getVersion(), response.getUser_version(), response.getDownurl(),
                response.getFilesize(), response.getNew_channel()));
        // A manual check ignores the ignore list. An ignored version ends the flow as a finish,
        // not an error.
        if (!response.isFromManualCheck() && IgnoreVersionRecorder.isIgnored(response.getUser_version())) {
            LogUtils.d(LOG_TAG, "version " + response.getUser_version() + " is ignored");
            UpgradeCallbackDispatcher.notifyFinishUpgrade();
            return;
        }
        // Type 1 is the update prompt.
        UpdateDialogManager.showUpdateDialog(context, response, 1);
    }
}
