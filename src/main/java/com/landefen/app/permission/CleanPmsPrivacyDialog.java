/*
 * Extends the library privacy dialog. After the base view setup, it rebuilds the content text from
 * the privacy string resource with PrivacyTextHelper and makes one configured phrase bold.
 * setBoldText and setUiConfig must be called before the views are initialized. Without a bold
 * phrase, the text set by the base class stays as it is.
 */
package com.landefen.app.permission;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ui.config.PermissionDialogConfig;
import app.util.PrivacyTextHelper;

import com.landefen.app.R;
import com.galdetix.permissionsdk.ui.dialog.PmsPrivacyDialog;

public class CleanPmsPrivacyDialog extends PmsPrivacyDialog {

    private PermissionDialogConfig uiConfig;
    private String boldText = null;

    @Override
    public void initViews(@NonNull View view, @Nullable Bundle savedInstanceState)  {
        super.initViews(view, savedInstanceState);

        if(view == null) {
            return;
        }

        TextView contentView = view.findViewById(R.id.pms_privacy_content_tv);
        if(contentView == null) {
            return;
        }

        // Any failure while rebuilding is swallowed, which leaves the base class text in place.
        try {
            if(!TextUtils.isEmpty(boldText)) {
                CharSequence contentText = contentView.getText();
                if(contentText == null) return;

                String contentStr = contentText.toString();
                if(TextUtils.isEmpty(contentStr)) return;

                // The index is found in the text currently shown but applied to the rebuilt
                // builder, so the two texts must line up. Example: a 20-character phrase found at
                // index 10 is bolded over 10 to 30 of the rebuilt text. If the phrase is not
                // found, the rebuilt text is still set, unbolded.
                int index =  contentStr.indexOf(boldText);
                SpannableStringBuilder privacyText = PrivacyTextHelper.buildPrivacyText(getContext(), R.string.pms_privacy_content, uiConfig, listener);

                if(index != -1) {
                    privacyText.setSpan(new StyleSpan(Typeface.BOLD), index, index + boldText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                contentView.setText(privacyText);
            }
        } catch (Throwable t) {

        }
    }

    public void setBoldText(String boldText) {
        this.boldText = boldText;
    }

    public void setUiConfig(PermissionDialogConfig uiConfig) {
        this.uiConfig = uiConfig;
    }
}
