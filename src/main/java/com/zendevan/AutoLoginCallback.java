package com.zendevan;

import com.zendevan.library1.model.User;

/** The result of a session restore: loginStatus 0 signed in, 1 the session is no longer valid. */
public interface AutoLoginCallback {
    /**
     * Code is -1 when no server code is known, as when the request fails.
     */
    void autoLoginFailResult(int code, String message);

    void autoLoginResultSuccess(int loginStatus, String cookie, String syncCode, String fp, String ticket, User user);
}
