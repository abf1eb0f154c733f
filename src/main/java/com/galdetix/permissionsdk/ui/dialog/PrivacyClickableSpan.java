/*
 * Turns a span of the privacy text into a link. Its type code picks which InnerPrivacyCallback
 * link method to call, and it is drawn in a fixed colour without an underline.
 */
package com.galdetix.permissionsdk.ui.dialog;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

import com.galdetix.permissionsdk.callback.InnerPrivacyCallback;

/**
 * A link in the privacy text: 0 the privacy policy, 1 the user agreement, 2 the teenager
 * protection agreement, 3 the privacy summary.
 */
public class PrivacyClickableSpan extends ClickableSpan {
    private final int type;
    private final int color;
    private final InnerPrivacyCallback callback;

    public PrivacyClickableSpan(int type, int color, InnerPrivacyCallback callback) {
        this.type = type;
        this.color = color;
        this.callback = callback;
    }

    @Override
    public void onClick(@NonNull View widget) {
        // A span built without a callback is drawn as a link but does nothing when clicked.
        if (callback == null) {
            return;
        }
        switch (type) {
            case 0:
                callback.onPrivacyPolicyClick();
                break;
            case 1:
                callback.onUserProtocolClick();
                break;
            case 2:
                callback.onTeenagerProtocolClick();
                break;
            case 3:
                callback.onPrivacySummaryClick();
                break;
            // Type codes outside 0 to 3 are ignored.
            default:
                break;
        }
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        // The given colour replaces the theme's link colour, and the underline that ClickableSpan
        // draws by default is removed.
        ds.setColor(color);
        ds.setUnderlineText(false);
    }
}
