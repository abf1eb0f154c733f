package com.jaltetor.upgradecore.listener;

import android.view.View;

import com.jaltetor.upgradecore.ui.DialogAppInstallForUpdateActivity;

/**
 * The update prompt inside DialogAppInstallForUpdateActivity.
 */
public interface UpdateDialogListener {

    /**
     * Called from the page's onCreate. It may already finish the page, in which case no "shown"
     * callback is sent.
     */
    void onCreate(DialogAppInstallForUpdateActivity context);

    void onClick(DialogAppInstallForUpdateActivity context, View view);

    /** The prompt was left with the back key. */
    void onCancel();

    void onDestroy(DialogAppInstallForUpdateActivity context);
}
