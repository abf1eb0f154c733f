package com.zendevan;

/** Told when the user cancelled the account. */
public interface UserAccountCancelCallback {
    /**
     * Only one is held; setAccountCallback replaces any earlier one.
     */
    void onAccountCancel();
}
