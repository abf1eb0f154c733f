/*
 * Library dialog with its own layout for the camera retention warning. initViews looks up the
 * title, message, two buttons and a background image. It then calls bindConfig, which copies any
 * non-empty texts and the drawable from the PermissionDialogContent supplied earlier. The button
 * getters return the views found in initViews.
 */
package com.landefen.app.permission;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ui.config.PermissionDialogContent;

import com.landefen.app.R;
import com.galdetix.permissionsdk.ui.dialog.AbstractPmsDialog;

public class CustomPermissionWarningDialog extends AbstractPmsDialog {
    
    private TextView titleView;
    private TextView warningContentView;
    private TextView positiveButton;
    private TextView negativeButton;
    private ImageView backgroundView;

    /**
     * Must be set before initViews runs. A null config leaves every text and image from the layout
     * untouched.
     */
    private PermissionDialogContent uiConfig;

    public void setUiConfig(PermissionDialogContent uiConfig) {
        this.uiConfig = uiConfig;
    }

    @Override
    public int getLayoutId() {
        return R.layout.layout_custom_permission_warning_dialog;
    }

    @Nullable
    @Override
    public View getPositiveButton() {
        // Null until initViews has run, since the buttons are found there.
        return positiveButton;
    }

    @Nullable
    @Override
    public View getNegativeButton() {
        return negativeButton;
    }

    @Override
    public void initViews(@NonNull View view, @Nullable Bundle savedInstanceState) {
        titleView = view.findViewById(R.id.pms_title_tv);
        warningContentView = view.findViewById(R.id.pms_warning_content_tv);
        positiveButton = view.findViewById(R.id.pms_runtime_warning_positive_btn);
        negativeButton = view.findViewById(R.id.pms_runtime_warning_negative_btn);
        backgroundView = view.findViewById(R.id.pms_warning_bg_iv);
        bindConfig();
    }

    /**
     * The title and background views are null-checked. The message and positive button views are
     * used as found, so the layout must contain them whenever those texts are given. The negative
     * button keeps its layout text.
     */
    private void bindConfig() {
        if (uiConfig != null) {
            if(!TextUtils.isEmpty(uiConfig.mainTitle) && titleView != null){
                titleView.setText(uiConfig.mainTitle);
            }
            if (!TextUtils.isEmpty(uiConfig.message)) {
                warningContentView.setText(uiConfig.message);
            }
            if(uiConfig.bottomIcon != null && backgroundView != null) {
                backgroundView.setImageDrawable(uiConfig.bottomIcon);
            }
            if (!TextUtils.isEmpty(uiConfig.positiveText)) {
                positiveButton.setText(uiConfig.positiveText);
            }
        }
    }

}
