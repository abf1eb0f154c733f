/*
 * Listener for password changes, exposed through getUserInfoChangedCallback.
 */
package com.zendevan;

public interface UserInfoChangedCallback {
    void onPasswordChanged();
}
