package com.galdetix.permissionsdk.listener;

/**
 * What the caller hears from the privacy dialogs.
 */
public interface OnPrivacyCallback {

    void onError();

    void onAgreeClick();

    void onDisagreeClick();

    void onUserProtocolClick();

    void onPrivacyPolicyClick();

    void onTeenagerProtocolClick();

    void onPrivacySummaryClick();

    void onPrivacyAndProtocolAgreed();
}
