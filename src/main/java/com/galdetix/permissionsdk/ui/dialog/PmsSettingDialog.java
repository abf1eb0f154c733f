/*
 * Shows a dialog with a main title, a second title, a message and one or two buttons whose layout
 * depends on mode. setMode and setContent store their values. initViews then finds the views,
 * mergeConfig fills empty text fields of the content from the inherited defaultContent, and
 * renderContent applies the result. Mode 1 shows both buttons, with no side margins on the
 * positive one. Any other mode hides the negative button and gives the positive one 30dp side
 * margins. A non-empty positiveText from the content always replaces the label chosen by the mode.
 */
package com.galdetix.permissionsdk.ui.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ui.config.PermissionDialogContent;
import app.util.ViewUtils;

import com.galdetix.epermission.R;

public class PmsSettingDialog extends AbstractPmsDialog {

    public static final String TAG = "PmsSettingDialog";

    private TextView titleView;
    private TextView forbidTitleView;
    private TextView forbidContentView;
    private TextView positiveBtn;
    private TextView negativeBtn;

    /**
     * 1 selects the two-button layout. Every other value, including the default 0, selects the
     * single-button one.
     */
    private int mode = 0;
    /**
     * Content given by the caller. mergeConfig may fill its empty fields in place, or replace a
     * null value with defaultContent.
     */
    private PermissionDialogContent content = null;

    @Override
    public int getLayoutId() {
        return R.layout.pms_dialog_setting;
    }

    @Override
    public View getPositiveButton() {
        return positiveBtn;
    }

    @Override
    public View getNegativeButton() {
        return negativeBtn;
    }

    @Override
    public void initViews(@NonNull View view, @Nullable Bundle savedInstanceState) {
        titleView = view.findViewById(R.id.pms_title_tv);
        forbidTitleView = view.findViewById(R.id.pms_forever_reject_title_tv);
        forbidContentView = view.findViewById(R.id.pms_forever_reject_content_tv);
        positiveBtn = view.findViewById(R.id.pms_positive_btn);
        negativeBtn = view.findViewById(R.id.pms_negative_btn);
        mergeConfig();
        renderContent();
    }

    /**
     * Only the five text fields are merged: any that is null or empty takes defaultContent's
     * value, and colors and style resources are never copied. The object passed to setContent is
     * changed in place. For example, content with only title set ends up with its own title plus
     * defaultContent's mainTitle, message and both button texts. A null defaultContent leaves
     * everything as it is.
     */
    private void mergeConfig() {
        if (defaultContent != null) {
            if (content != null) {
                if (TextUtils.isEmpty(content.mainTitle)) {
                    content.mainTitle = defaultContent.mainTitle;
                }
                if (TextUtils.isEmpty(content.title)) {
                    content.title = defaultContent.title;
                }
                if (TextUtils.isEmpty(content.message)) {
                    content.message = defaultContent.message;
                }
                if (TextUtils.isEmpty(content.positiveText)) {
                    content.positiveText = defaultContent.positiveText;
                }
                if (TextUtils.isEmpty(content.negativeText)) {
                    content.negativeText = defaultContent.negativeText;
                }
            } else {
                // Here content and defaultContent are the same object, so later writes, such as a
                // default background color, also land in defaultContent.
                content = defaultContent;
            }
        }
    }

    private void renderContent() {
        // The activity supplies the strings, the dp conversion and the button backgrounds. If it
        // is null, nothing is rendered and the layout's defaults stay.
        Activity topActivity = getActivity();
        if (content != null && topActivity != null) {
            if (!TextUtils.isEmpty(content.mainTitle)) {
                titleView.setText(content.mainTitle);
            }
            if (!TextUtils.isEmpty(content.title)) {
                forbidTitleView.setText(content.title);
            }
            if (!TextUtils.isEmpty(content.message)) {
                forbidContentView.setText(content.message);
            }
            if (content.positiveTextColor != 0) {
                positiveBtn.setTextColor(content.positiveTextColor);
            }
            if (content.positiveStyleRes != 0) {
                ViewUtils.applyTextAppearance(positiveBtn, content.positiveStyleRes);
            } else {
                if (content.positiveBgColor == 0) {
                    content.positiveBgColor = Color.parseColor("#FF3097FD");
                }
                Drawable positive = ViewUtils.createBackground(topActivity, content.positiveBgColor, content.positiveStrokeColor, false);
                if (positive != null) {
                    positiveBtn.setBackgroundDrawable(positive);
                }
            }

            // A null result skips the margin change in both branches.
            ViewGroup.MarginLayoutParams positiveBtnLp = (ViewGroup.MarginLayoutParams) positiveBtn.getLayoutParams();
            if (mode == 1) {
                negativeBtn.setVisibility(View.VISIBLE);
                // The mode's label is set first, so a non-empty positiveText further down can
                // replace it.
                positiveBtn.setText(topActivity.getString(R.string.go_setting_right_now));
                if (positiveBtnLp != null) {
                    positiveBtnLp.leftMargin = 0;
                    positiveBtnLp.rightMargin = 0;
                    positiveBtn.setLayoutParams(positiveBtnLp);
                }

                if (content.negativeTextColor != 0) {
                    negativeBtn.setTextColor(content.negativeTextColor);
                }
                // The negative button is styled only in mode 1, the only mode in which it is
                // visible.
                if (content.negativeStyleRes != 0) {
                    ViewUtils.applyTextAppearance(negativeBtn, content.negativeStyleRes);
                } else {
                    if (content.negativeBgColor == 0) {
                        content.negativeBgColor = Color.parseColor("#FFFFFFFF");
                    }
                    Drawable negative = ViewUtils.createBackground(topActivity, content.negativeBgColor, content.negativeStrokeColor, true);
                    if (negative != null) {
                        negativeBtn.setBackgroundDrawable(negative);
                    }
                }
            } else {
                negativeBtn.setVisibility(View.GONE);
                positiveBtn.setText(topActivity.getString(R.string.pms_go_setting));
                if (positiveBtnLp != null) {
                    positiveBtnLp.leftMargin = ViewUtils.dpToPx(topActivity, 30f);
                    positiveBtnLp.rightMargin = ViewUtils.dpToPx(topActivity, 30f);
                    positiveBtn.setLayoutParams(positiveBtnLp);
                }
            }

            // Because these run after the mode branch, configured text wins over the mode's label.
            // negativeText is applied even when the button is hidden.
            if (!TextUtils.isEmpty(content.positiveText)) {
                positiveBtn.setText(content.positiveText);
            }
            if (!TextUtils.isEmpty(content.negativeText)) {
                negativeBtn.setText(content.negativeText);
            }
        }
    }

    /**
     * Read by renderContent during initViews, so it must be set before the views are created.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setContent(PermissionDialogContent content) {
        this.content = content;
    }
}
