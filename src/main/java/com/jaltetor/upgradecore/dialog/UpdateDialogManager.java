/*
 * Starts DialogAppInstallForUpdateActivity for a page type, passing the type and response as
 * extras. The update prompt also gets the host's back-key setting and marks on the response
 * whether a downloaded package already exists.
 */
package com.jaltetor.upgradecore.dialog;

import android.content.Context;
import android.content.Intent;

import com.jaltetor.upgradecore.bean.UnityUpdateResponse;
import com.jaltetor.upgradecore.f.InstalledChecker;
import com.jaltetor.upgradecore.manager.UpgradeManager;
import com.jaltetor.upgradecore.ui.DialogAppInstallForUpdateActivity;

/**
 * Opens the SDK's pages in DialogAppInstallForUpdateActivity.
 */
public class UpdateDialogManager {

    /**
     * The update prompt (type 1); it shows the "already downloaded" state when the package is
     * there.
     */
    public static void showUpdateDialog(Context context, UnityUpdateResponse response, int type) {
        // Set before the response goes into the intent, so the page receives the flag.
        response.setTagApkReady(InstalledChecker.getReadyApk(response) != null);
        Intent intent = intent(context, response, type);
        // False when the SDK has not been initialised with a config.
        intent.putExtra("disableBackKey", UpgradeManager.getUpgradeConfig() != null
                && UpgradeManager.getUpgradeConfig().isDisableBackKey());
        context.startActivity(intent);
    }

    /** Asks whether to download off Wi-Fi. */
    public static void showWifiDialog(Context context, UnityUpdateResponse response) {
        // No disableBackKey extra is passed, so the back key works on this page.
        context.startActivity(intent(context, response, DialogAppInstallForUpdateActivity.TYPE_WIFI));
    }

    private static Intent intent(Context context, UnityUpdateResponse response, int type) {
        Intent intent = new Intent(context, DialogAppInstallForUpdateActivity.class);
        // This flag lets a context that is not an activity, such as the application, start the
        // page.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("type", type);
        intent.putExtra("unityUpdateResponse", response);
        return intent;
    }
}
