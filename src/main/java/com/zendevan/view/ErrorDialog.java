/*
 * Shows a message in an AlertDialog with one positive button that only closes it; each show builds
 * a fresh dialog, and no handle to it is kept.
 */
package com.zendevan.view;

import android.app.Activity;
import android.app.AlertDialog;

/** A message with an OK button. */
public class ErrorDialog {
    private final AlertDialog.Builder builder;

    private ErrorDialog(Activity activity) {
        builder = new AlertDialog.Builder(activity).setPositiveButton("确定", null);
    }

    public static ErrorDialog create(Activity activity) {
        return new ErrorDialog(activity);
    }

    public ErrorDialog setMessage(String message) {
        builder.setMessage(message);
        return this;
    }

    public void show() {
        builder.show();
    }
}
