/*
 * Supplies the fragment lifecycle the subclasses share. onCreate fixes the style and
 * cancelability, onCreateView inflates the subclass layout, onViewCreated calls initViews before
 * asking for the buttons, and onStart widens the window. A subclass only describes its layout and
 * views.
 */
package com.galdetix.permissionsdk.ui.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.ui.config.PermissionDialogContent;

import com.galdetix.permissionsdk.listener.OnConfirmClickListener;

/**
 * Base of the permission and privacy dialogs: inflates getLayoutId(), lets the subclass bind its
 * views in initViews, then sends the positive and negative button clicks to the listener. The
 * dialog is not cancelable: the user answers with a button.
 */
public abstract class AbstractPmsDialog extends DialogFragment {

    /**
     * A plain field set through setListener; it is not saved in the fragment's state.
     */
    public OnConfirmClickListener listener;

    /**
     * Default texts and icons that fill what the dialog's own content leaves empty.
     */
    public PermissionDialogContent defaultContent;

    public abstract int getLayoutId();

    @Nullable
    public abstract View getPositiveButton();

    @Nullable
    public abstract View getNegativeButton();

    /**
     * Called from onViewCreated with the inflated layout, before the button getters are asked.
     */
    public abstract void initViews(@NonNull View view, @Nullable Bundle savedInstanceState);

    public void setListener(OnConfirmClickListener listener) {
        this.listener = listener;
    }

    public boolean isShowing() {
        Dialog dialog = getDialog();
        return dialog != null && dialog.isShowing();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        // Back presses and touches outside the dialog then leave it open.
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews must run first, because PmsPrivacyDialog finds its buttons there. Before that
        // its getters return null and no click would be wired.
        initViews(view, savedInstanceState);
        View positive = getPositiveButton();
        if (positive != null) {
            // The listener is read at click time, so setListener may come after the view is made.
            // With no listener, the click is simply ignored.
            positive.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onPositiveClick(v);
                }
            });
        }
        View negative = getNegativeButton();
        if (negative != null) {
            negative.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onNegativeClick(v);
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        Window window = dialog == null ? null : dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // A transparent window background lets the layout draw its own shape. The dialog takes
            // the full width and a height that follows its content.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
