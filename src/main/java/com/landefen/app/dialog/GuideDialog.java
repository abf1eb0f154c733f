/*
 * Shows a 320dp-wide guide dialog with a confirm button and a close button. Each button dismisses
 * the dialog and then calls the listener set for it. Callers build the dialog with create, chain
 * setConfirmListener and setCloseListener, then call show. onCreate inflates dialog_guide and only
 * then runs bindViews, because findViewById returns nothing before the content view exists. show
 * and dismiss print any exception and do not rethrow it.
 */
package com.landefen.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.landefen.app.R;
import com.landefen.app.library.util.ClickUtil;
import com.landefen.app.library.util.DensityUtil;

public class GuideDialog extends Dialog {
    private TextView confirmButton;
    private TextView closeButton;

    /**
     * Both listeners may be null and are read at click time, so setting them after show still
     * takes effect.
     */
    private ClickListener confirmListener;
    private ClickListener closeListener;

    public GuideDialog(@NonNull Context context) {
        // Uses the Dialog_Common theme by default.
        this(context, R.style.Dialog_Common);
    }

    public GuideDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected GuideDialog(@NonNull Context context, boolean cancelable,
            @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }


    public static GuideDialog create(Context context) {
        return new GuideDialog(context);
    }

    private void bindViews() {
        confirmButton = findViewById(R.id.tv_button);
        closeButton = findViewById(R.id.tv_close);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click that ClickUtil.isValidClick rejects does nothing: no dismiss and no
                // callback. The close button has no such check.
                if (!ClickUtil.isValidClick()) {
                    return;
                }

                // Dismissing first means the listener runs with the dialog already closed.
                dismiss();

                if (confirmListener != null) {
                    confirmListener.onButtonClicked(GuideDialog.this);
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

                if (closeListener != null) {
                    closeListener.onButtonClicked(GuideDialog.this);
                }
            }
        });
    }


    @Override
    public void dismiss() {
        // An exception from Dialog.dismiss is printed and dropped, so callers never see it.
        try {
            super.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public GuideDialog setCloseListener(ClickListener listener) {
        this.closeListener = listener;
        return this;
    }

    public GuideDialog setConfirmListener(ClickListener listener) {
        this.confirmListener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_guide, null);
        // dip2px converts 320dp into pixels for this screen, and the height wraps the content.
        setContentView(contentView, new ViewGroup.LayoutParams(DensityUtil.dip2px(getContext(), 320.0F), ViewGroup.LayoutParams.WRAP_CONTENT));

        bindViews();
    }


    @Override
    public void show() {
        try {
            super.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface ClickListener {
        void onButtonClicked(GuideDialog dialog);
    }
}
