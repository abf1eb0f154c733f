/*
 * Builds a non-cancelable AlertDialog whose message and two button texts are set fluently. It
 * forwards button clicks to one listener along with this wrapper, so the listener can call
 * dismiss. show builds the dialog and keeps it for dismiss.
 */
package com.zendevan.view;

import android.app.Activity;
import android.app.AlertDialog;

/** Asks the user to bind a phone: a confirm and a cancel button. */
public class BindPhoneDialog {
    private final Activity activity;
    private final AlertDialog.Builder builder;
    private BindPhoneDialogListener listener;
    private AlertDialog dialog;

    public interface BindPhoneDialogListener {
        void onBindPhone(BindPhoneDialog dialog);

        void onCancel(BindPhoneDialog dialog);
    }

    private BindPhoneDialog(Activity activity) {
        this.activity = activity;
        // Back presses and outside touches can't close it, so only the two buttons end it.
        builder = new AlertDialog.Builder(activity).setCancelable(false);
    }

    public static BindPhoneDialog create(Activity activity) {
        return new BindPhoneDialog(activity);
    }

    public BindPhoneDialog setMessage(String message) {
        builder.setMessage(message);
        return this;
    }

    public BindPhoneDialog setConfirmText(int resId) {
        // The listener is read at click time, so setListener may come before or after the button
        // setters; with no listener, a click just closes the dialog.
        builder.setPositiveButton(activity.getString(resId), (d, which) -> {
            if (listener != null) {
                listener.onBindPhone(this);
            }
        });
        return this;
    }

    public BindPhoneDialog setCancelText(int resId) {
        builder.setNegativeButton(activity.getString(resId), (d, which) -> {
            if (listener != null) {
                listener.onCancel(this);
            }
        });
        return this;
    }

    public BindPhoneDialog setListener(BindPhoneDialogListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        // Every setter must run before this, because the builder makes the dialog here; dismiss
        // before show does nothing.
        dialog = builder.show();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
