package com.jaltetor.upgradecore.e;

import com.jaltetor.commonlib.bean.UpgradeResponse;
import com.jaltetor.commonlib.interfacz.IUpgradeCallback;
import com.jaltetor.commonlib.utils.CommonUtil;
import com.jaltetor.commonlib.utils.NetStateUtils;

import java.lang.ref.WeakReference;

public class UpgradeCallbackDispatcher {
    private static WeakReference<IUpgradeCallback> callback;

    public static void setCallback(IUpgradeCallback cb) {
        callback = new WeakReference<>(cb);
    }

    public static void notifyStartUpgrade() {
        IUpgradeCallback cb = callback == null ? null : callback.get();
        if (cb != null) {
            cb.onStartUpgrade();
        }
    }

    public static void notifyFinishUpgrade() {
        IUpgradeCallback cb = callback == null ? null : callback.get();
        if (cb != null) {
            cb.onFinishUpgrade();
        }
    }
    public static void notifyErrorUpgrade(int code, String msg) {
        IUpgradeCallback cb = callback == null ? null : callback.get();
        if (cb != null) {
            cb.onErrorUpgrade(code, msg);
        }
    }

    public static void notifyWifiDialogDismiss(boolean confirmd) {
        IUpgradeCallback cb = callback == null ? null : callback.get();
        if (cb != null) {
            cb.onWifiDialogDismiss(confirmd);
        }
    }

    public static void notifyUpdateDialogShow() {
        IUpgradeCallback cb = callback == null ? null : callback.get();
        if (cb != null) {
            cb.onUpdateDialogShow();
        }
    }

    public static void notifyUpdateDialogDismiss(boolean confirmd, boolean apkReady) {
        IUpgradeCallback cb = callback == null ? null : callback.get();
        if (cb != null) {
            cb.onUpdateDialogDismiss(confirmd, apkReady, NetStateUtils.isWifiNetwork(CommonUtil.getApplication()));
        }
    }

    public static void notifyResponseUpgrade(UpgradeResponse  response){
        IUpgradeCallback cb = callback == null ? null : callback.get();
        if (cb != null) {
            cb.onResponseUpgrade(response);
        }

    }

    public static void notifyStaticDownload(boolean start) {
        IUpgradeCallback cb = callback == null ? null : callback.get();
        if (cb != null) {
            cb.onStaticDownload(start);
        }
    }

}
