/*
 * Receives a user info request's result: the user, or a failure code and message.
 */
package com.zendevan.callback;

import com.zendevan.library1.model.User;

public interface UserInfoRequestCallBack {
    void onSuccess(User user);

    void onFail(int code, String message);
}
