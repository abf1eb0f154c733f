/*
 * The callbacks an upgrade reports to: start, finish and error; the Wi-Fi and update dialogs being
 * shown and dismissed; the parsed response; and static downloads.
 */
package com.jaltetor.commonlib.interfacz;

import com.jaltetor.commonlib.bean.UpgradeResponse;

/**
 * Tells the host app how an upgrade goes.
 */
public interface IUpgradeCallback {

    void onStartUpgrade();

    void onFinishUpgrade();

    void onErrorUpgrade(int code, String msg);

    void onWifiDialogDismiss(boolean confirmed);

    void onUpdateDialogShow();

    void onUpdateDialogDismiss(boolean confirmed, boolean apkReady, boolean isWifi);

    void onResponseUpgrade(UpgradeResponse response);

    void onStaticDownload(boolean start);
}
