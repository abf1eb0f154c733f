/*
 * Relays upgrade lifecycle events to one host callback held through a weak reference. These cover
 * start, finish, errors with a code and message, dialog show and dismiss, the server response and
 * download start. Each notify method does nothing unless a callback is set and not yet collected,
 * so the host must keep its own strong reference for events to arrive.
 */
package com.jaltetor.upgradecore.e;

import com.jaltetor.commonlib.bean.UpgradeResponse;
import com.jaltetor.commonlib.interfacz.IUpgradeCallback;
import com.jaltetor.commonlib.utils.CommonUtil;
import com.jaltetor.commonlib.utils.NetStateUtils;

import java.lang.ref.WeakReference;

public class UpgradeCallbackDispatcher {
    private static WeakReference<IUpgradeCallback> callback;

    public static void setCallback(IUpgradeCallback cb) {
        // Replaces the previous callback. Passing null silences every notification.
        callback = new WeakReference<>(cb);
    }

    public static void notifyStartUpgrade() {
        if (hasCallback()) {
            callback.get().onStartUpgrade();
        }
    }

    public static void notifyFinishUpgrade() {
        if (hasCallback()) {
            callback.get().onFinishUpgrade();
        }
    }
    public static void notifyErrorUpgrade(int code, String msg) {
        if (hasCallback()) {
            callback.get().onErrorUpgrade(code, msg);
        }
    }

    public static void notifyWifiDialogDismiss(boolean confirmed) {
        if (hasCallback()) {
            callback.get().onWifiDialogDismiss(confirmed);
        }
    }

    public static void notifyUpdateDialogShow() {
        if (hasCallback()) {
            callback.get().onUpdateDialogShow();
        }
    }

    public static void notifyUpdateDialogDismiss(boolean confirmed, boolean apkReady) {
        if (hasCallback()) {
            // Adds whether the device is on wifi at the moment of dismissal, read through the
            // application context.
            callback.get().onUpdateDialogDismiss(confirmed, apkReady, NetStateUtils.isWifiNetwork(CommonUtil.getApplication()));
        }
    }

    public static void notifyResponseUpgrade(UpgradeResponse  response){
        if (hasCallback()) {
            callback.get().onResponseUpgrade(response);
        }

    }

    public static void notifyStaticDownload(boolean start) {
        if (hasCallback()) {
            callback.get().onStaticDownload(start);
        }
    }

    private static boolean hasCallback() {
        return callback != null && callback.get() != null;
    }

}
