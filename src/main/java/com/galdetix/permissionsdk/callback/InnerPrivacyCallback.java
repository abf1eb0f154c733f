package com.galdetix.permissionsdk.callback;

import com.galdetix.permissionsdk.listener.OnConfirmClickListener;

/**
 * The listener the privacy dialogs get: the two buttons plus the links in the text.
 */
public interface InnerPrivacyCallback extends OnConfirmClickListener {

    /**
     * PrivacyClickableSpan calls one of these four link methods according to its type.
     */
    void onUserProtocolClick();

    void onPrivacyPolicyClick();

    void onPrivacySummaryClick();

    void onTeenagerProtocolClick();

    void onPrivacyAndProtocolAgreed();
}
