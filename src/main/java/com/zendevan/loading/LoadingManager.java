package com.zendevan.loading;

import android.app.Activity;
import android.app.ProgressDialog;

/** The one loading dialog a third-party login shows while it talks to the server. */
public class LoadingManager {
    private static final LoadingManager INSTANCE = new LoadingManager();
    private ProgressDialog dialog;

    public static LoadingManager getInstance() {
        return INSTANCE;
    }

    /**
     * Any dialog still open is dismissed first, so at most one loading dialog is held.
     */
    public void show(Activity activity, String message) {
        dismiss();
        dialog = ProgressDialog.show(activity, null, message);
    }

    /**
     * Does nothing when no dialog is held, and nulling the field makes a second call a no-op.
     */
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
