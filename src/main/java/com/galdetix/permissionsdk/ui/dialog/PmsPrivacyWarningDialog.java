/*
 * Shows a privacy warning with a title, two buttons and body text that holds links.
 * setPrivacyUiConfig stores the config, and initViews finds the views and calls bindContent.
 * bindContent applies the config's texts, colors and styles, then builds the body text with
 * PrivacyTextHelper, passing it the config and the inherited listener.
 */
package com.galdetix.permissionsdk.ui.dialog;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ui.config.PermissionDialogConfig;
import app.util.PrivacyTextHelper;
import app.util.ViewUtils;

import com.galdetix.epermission.R;

public class PmsPrivacyWarningDialog extends AbstractPmsDialog {

    public static final String TAG = "PmsPrivacyWarningDialog";

    private TextView titleView;
    private TextView contentView;
    private TextView positiveBtn;
    private TextView negativeBtn;

    /**
     * May stay null. Then only the body text is set, built from the string resource.
     */
    private PermissionDialogConfig privacyUiConfig;

    @Override
    public int getLayoutId() {
        return R.layout.pms_dialog_privacy_warning;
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
        titleView = view.findViewById(R.id.pms_privacy_warning_title_tv);
        contentView = view.findViewById(R.id.pms_privacy_warning_content_tv);
        positiveBtn = view.findViewById(R.id.pms_positive_btn);
        negativeBtn = view.findViewById(R.id.pms_negative_btn);
        bindContent();
    }

    /**
     * Read when initViews runs, so it must be set before the views are created.
     */
    public void setPrivacyUiConfig(PermissionDialogConfig privacyUiConfig) {
        this.privacyUiConfig = privacyUiConfig;
    }

    /**
     * Here the negative button is always styled and never hidden, unlike in the tab dialog. Each
     * text or color is applied only when it is non-empty or non-zero.
     */
    private void bindContent() {
        if (privacyUiConfig != null) {
            if (!TextUtils.isEmpty(privacyUiConfig.mainTitle)) {
                titleView.setText(privacyUiConfig.mainTitle);
            }
            if (!TextUtils.isEmpty(privacyUiConfig.positiveText)) {
                positiveBtn.setText(privacyUiConfig.positiveText);
            }
            if (privacyUiConfig.positiveTextColor != 0) {
                positiveBtn.setTextColor(privacyUiConfig.positiveTextColor);
            }
            if (!TextUtils.isEmpty(privacyUiConfig.negativeText)) {
                negativeBtn.setText(privacyUiConfig.negativeText);
            }
            if (privacyUiConfig.negativeTextColor != 0) {
                negativeBtn.setTextColor(privacyUiConfig.negativeTextColor);
            }
            // A style resource takes precedence over the background for each button. A zero
            // background color is replaced by a default and stored back into the config.
            if (privacyUiConfig.positiveStyleRes != 0) {
                ViewUtils.applyTextAppearance(positiveBtn, privacyUiConfig.positiveStyleRes);
            } else {
                if (privacyUiConfig.positiveBgColor == 0) {
                    privacyUiConfig.positiveBgColor = Color.parseColor("#FF3097FD");
                }
                Drawable positive = ViewUtils.createBackground(getContext(), privacyUiConfig.positiveBgColor, privacyUiConfig.positiveStrokeColor, false);
                if (positive != null) {
                    positiveBtn.setBackgroundDrawable(positive);
                }
            }
            if (privacyUiConfig.negativeStyleRes != 0) {
                ViewUtils.applyTextAppearance(negativeBtn, privacyUiConfig.negativeStyleRes);
            } else {
                if (privacyUiConfig.negativeBgColor == 0) {
                    privacyUiConfig.negativeBgColor = Color.parseColor("#FFFFFFFF");
                }
                Drawable negative = ViewUtils.createBackground(getContext(), privacyUiConfig.negativeBgColor, privacyUiConfig.negativeStrokeColor, true);
                if (negative != null) {
                    negativeBtn.setBackgroundDrawable(negative);
                }
            }
        }
        // This step runs even when the config is null, and the helper then receives null.
        SpannableStringBuilder text = PrivacyTextHelper.buildPrivacyText(getContext(), R.string.pms_privacy_warning_content, privacyUiConfig, listener);
        // The transparent highlight removes the colored flash on a tapped link span, and
        // LinkMovementMethod is what lets the clickable spans receive taps.
        contentView.setHighlightColor(Color.TRANSPARENT);
        contentView.setText(text);
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
