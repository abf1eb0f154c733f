/*
 * Receives a login's events: taps on protocol, privacy or operator protocol links, and a success
 * with its session codes, user and login type.
 */
package com.zendevan.callback;

import com.zendevan.library1.model.User;

public interface ILoginCallBack {
    void onProtocolClick(String url);

    void onPrivacyClick(String url);

    void onOperatorProtocolClick(String protocolName, String protocolUrl);

    void onLoginSuccessV4(String cookie, String fp, String syncCode, String ticket, User user, int loginType);
}
