/*
 * Fills the privacy dialog's layout from the PermissionDialogConfig taken out of a PrivacyConfig.
 * initViews finds the views and calls bindContent, which lays each set config value over the
 * layout's defaults and adds one inflated row per permission item. It builds the linked privacy
 * text even when there is no config. Default button colours are written back into the config
 * object itself.
 */
package com.galdetix.permissionsdk.ui.dialog;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ui.config.PermissionDialogConfig;
import app.util.PrivacyTextHelper;
import app.util.ViewUtils;

import com.galdetix.epermission.R;
import com.galdetix.permissionsdk.bean.PermissionItem;
import com.galdetix.permissionsdk.bean.PrivacyConfig;

/**
 * The default privacy dialog: a title, the privacy text with its clickable links, a supplement text
 * (the config's supplementText) leading in to the permissions the app asks for, and the agree and disagree buttons. The
 * disagree button shows when the config is checked. The config must be set before initViews.
 */
public class PmsPrivacyDialog extends AbstractPmsDialog {

    public static final String TAG = "PmsPrivacyDialog";

    private TextView titleView;
    private TextView contentView;
    private LinearLayout permissionLayout;
    private TextView supplementView;
    private TextView positiveBtn;
    private TextView negativeBtn;

    /**
     * Only the privacyUIConfig part of PrivacyConfig is kept. It stays null until setPrivacyConfig
     * gets a non-null config.
     */
    private PermissionDialogConfig privacyUiConfig;

    @Override
    public int getLayoutId() {
        return R.layout.pms_dialog_privacy;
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
        titleView = view.findViewById(R.id.pms_privacy_title_tv);
        contentView = view.findViewById(R.id.pms_privacy_content_tv);
        permissionLayout = view.findViewById(R.id.pms_privacy_permission_layout);
        supplementView = view.findViewById(R.id.pms_privacy_supplement_tv);
        positiveBtn = view.findViewById(R.id.pms_positive_btn);
        negativeBtn = view.findViewById(R.id.pms_negative_btn);
        bindContent();
    }

    private void bindContent() {
        // With a null config every view keeps its layout values, and only the privacy text below
        // is set.
        PermissionDialogConfig config = privacyUiConfig;
        if (config != null) {
            if (!TextUtils.isEmpty(config.mainTitle)) {
                titleView.setText(config.mainTitle);
            }
            if (!TextUtils.isEmpty(config.supplementText)) {
                supplementView.setText(config.supplementText);
                supplementView.setVisibility(View.VISIBLE);
            }
            bindPermissions(config);
            if (!TextUtils.isEmpty(config.positiveText)) {
                positiveBtn.setText(config.positiveText);
            }
            // 0 means unset, so a fully transparent colour can't be chosen here; style and
            // background values follow the same rule below.
            if (config.positiveTextColor != 0) {
                positiveBtn.setTextColor(config.positiveTextColor);
            }
            // A style resource takes precedence over the background colours. With neither set, the
            // button gets the default blue fill.
            if (config.positiveStyleRes != 0) {
                ViewUtils.applyTextAppearance(positiveBtn, config.positiveStyleRes);
            } else {
                if (config.positiveBgColor == 0) {
                    // The default is stored in the config object, so a later bind, or another
                    // dialog given the same object, sees the colour as already set.
                    config.positiveBgColor = Color.parseColor("#FF3097FD");
                }
                Drawable positive = ViewUtils.createBackground(getContext(), config.positiveBgColor, config.positiveStrokeColor, false);
                if (positive != null) {
                    positiveBtn.setBackgroundDrawable(positive);
                }
            }
            // When checked is false nothing touches the negative button, so its visibility from
            // the layout stands.
            if (config.checked) {
                negativeBtn.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(config.negativeText)) {
                    negativeBtn.setText(config.negativeText);
                }
                if (config.negativeTextColor != 0) {
                    negativeBtn.setTextColor(config.negativeTextColor);
                }
                if (config.negativeStyleRes != 0) {
                    ViewUtils.applyTextAppearance(negativeBtn, config.negativeStyleRes);
                } else {
                    if (config.negativeBgColor == 0) {
                        config.negativeBgColor = Color.parseColor("#FFFFFFFF");
                    }
                    Drawable negative = ViewUtils.createBackground(getContext(), config.negativeBgColor, config.negativeStrokeColor, true);
                    if (negative != null) {
                        negativeBtn.setBackgroundDrawable(negative);
                    }
                }
            }
        }
        // A transparent highlight hides the tint a link gets while it is pressed.
        contentView.setHighlightColor(Color.TRANSPARENT);
        // config may be null here. The movement method set next is what makes the link spans in
        // this text respond to taps.
        contentView.setText(PrivacyTextHelper.buildPrivacyText(getContext(), R.string.pms_privacy_content, config, listener));
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void bindPermissions(PermissionDialogConfig config) {
        // Without a context no inflater can be made, so no rows are added and the section keeps
        // its layout visibility.
        if (config.permissionList == null || getContext() == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (PermissionItem item : config.permissionList) {
            if (item == null) {
                continue;
            }
            // Inflating with attachToRoot false gives the row the parent's layout params; the row
            // is added explicitly below.
            View itemView = inflater.inflate(R.layout.item_pms_privacy_permission, permissionLayout, false);
            ImageView iconView = itemView.findViewById(R.id.pms_permission_icon_iv);
            if (item.icon != null) {
                iconView.setImageDrawable(item.icon);
            }
            ((TextView) itemView.findViewById(R.id.pms_permission_name_tv)).setText(item.name);
            ((TextView) itemView.findViewById(R.id.pms_permission_desc_tv)).setText(item.description);
            permissionLayout.addView(itemView);
        }
        // The section hides when no row was added, for example when the list holds only nulls.
        permissionLayout.setVisibility(permissionLayout.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * A null config is ignored and leaves any earlier one in place. Binding reads the field only
     * in initViews, so a call after the view is made changes nothing on screen.
     */
    public void setPrivacyConfig(PrivacyConfig config) {
        if (config != null) {
            this.privacyUiConfig = config.privacyUIConfig;
        }
    }
}
