/*
 * Shows a one-button warning in one of two layouts chosen by mode, with an optional top icon,
 * message and bottom image. setMode must be called before getLayoutId runs, because both
 * getLayoutId and initViews branch on it. initViews looks up the views, mergeConfig fills missing
 * content fields from the inherited defaultContent, and renderContent applies them. titleView,
 * warningTitleView, iconView and bgView are null-checked before use, so either layout may lack
 * those ids.
 */
package com.galdetix.permissionsdk.ui.dialog;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ui.config.PermissionDialogContent;
import app.util.ViewUtils;

import com.galdetix.epermission.R;

public class PmsWarningDialog extends AbstractPmsDialog {

    public static final String TAG = "PmsWarningDialog";

    private int mode = 0; // 0 - 普通警告  1 - 运行时警告
    private TextView titleView;
    private TextView warningTitleView;
    private TextView warningContentView;
    private TextView positiveBtn;
    private ImageView iconView;
    private ImageView bgView;
    private PermissionDialogContent content = null;

    @Override
    public int getLayoutId() {
        // Any value other than 0, not only 1, selects the runtime layout.
        return mode == 0 ? R.layout.pms_dialog_warning : R.layout.pms_dialog_runtime_warning;
    }

    @Override
    public View getPositiveButton() {
        return positiveBtn;
    }

    @Override
    public View getNegativeButton() {
        // Neither layout has a second button, so callers always get null here.
        return null;
    }

    @Override
    public void initViews(@NonNull View view, @Nullable Bundle savedInstanceState) {
        titleView = view.findViewById(R.id.pms_title_tv);
        warningTitleView = view.findViewById(R.id.pms_warning_title_tv);
        warningContentView = view.findViewById(R.id.pms_warning_content_tv);
        // The id of the positive button differs per layout, so this branch must match the one in
        // getLayoutId.
        if (mode == 0) {
            positiveBtn = view.findViewById(R.id.pms_warning_positive_btn);
        } else {
            positiveBtn = view.findViewById(R.id.pms_runtime_warning_positive_btn);
        }
        iconView = view.findViewById(R.id.pms_warning_icon_iv);
        bgView = view.findViewById(R.id.pms_warning_bg_iv);
        mergeConfig();
        renderContent();
    }

    /**
     * Fills null or empty texts and null icons of content from defaultContent, changing the object
     * passed to setContent. When content is null, it becomes defaultContent itself. No negative
     * text is merged, since this dialog has no negative button.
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
                if (content.topIcon == null) {
                    content.topIcon = defaultContent.topIcon;
                }
                if (content.bottomIcon == null) {
                    content.bottomIcon = defaultContent.bottomIcon;
                }
                if (TextUtils.isEmpty(content.positiveText)) {
                    content.positiveText = defaultContent.positiveText;
                }
            } else {
                content = defaultContent;
            }
        }
    }

    private void renderContent() {
        if (content != null) {
            if (!TextUtils.isEmpty(content.mainTitle) && titleView != null) {
                titleView.setText(content.mainTitle);
            }
            if (!TextUtils.isEmpty(content.title) && warningTitleView != null) {
                warningTitleView.setText(content.title);
            }
            // A non-empty message makes the message view visible, overriding any hidden state from
            // the layout.
            if (!TextUtils.isEmpty(content.message)) {
                warningContentView.setText(content.message);
                warningContentView.setVisibility(View.VISIBLE);
            }
            if (content.topIcon != null && iconView != null) {
                iconView.setImageDrawable(content.topIcon);
                iconView.setVisibility(View.VISIBLE);
            }
            // For example, no top icon and an empty message hide both the icon and the message. An
            // icon without a message leaves the message view as the layout defines it.
            if (content.topIcon == null && TextUtils.isEmpty(content.message)) {
                if (iconView != null) {
                    iconView.setVisibility(View.GONE);
                }
                if (warningContentView != null) {
                    warningContentView.setVisibility(View.GONE);
                }
            }
            // A null bottomIcon leaves the layout's own image in bgView.
            if (content.bottomIcon != null && bgView != null) {
                bgView.setImageDrawable(content.bottomIcon);
            }
            if (!TextUtils.isEmpty(content.positiveText)) {
                positiveBtn.setText(content.positiveText);
            }
            if (content.positiveTextColor != 0) {
                positiveBtn.setTextColor(content.positiveTextColor);
            }
            // A style resource takes precedence over the background. A zero background color is
            // replaced by a default and written back into content.
            if (content.positiveStyleRes != 0) {
                ViewUtils.applyTextAppearance(positiveBtn, content.positiveStyleRes);
            } else {
                if (content.positiveBgColor == 0) {
                    content.positiveBgColor = Color.parseColor("#FF3097FD");
                }
                Drawable positive = ViewUtils.createBackground(getContext(), content.positiveBgColor, content.positiveStrokeColor, false);
                if (positive != null) {
                    positiveBtn.setBackgroundDrawable(positive);
                }
            }
        }
    }

    /**
     * Must be set before getLayoutId runs. Changing it afterwards does not affect a layout that is
     * already inflated.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * mergeConfig may fill this object in place, and renderContent may write a default
     * positiveBgColor into it.
     */
    public void setContent(PermissionDialogContent content) {
        this.content = content;
    }
}
