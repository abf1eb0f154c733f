package com.zendevan.library1.thirdpart;

import com.zendevan.library1.model.LoginModelV4;
import com.zendevan.library1.model.User;

/** What a WeChat or QQ login reports; the login type says which of the two it is. */
public abstract class UcCommonThirdCallback {
    /**
     * A type name string, unlike the int loginType that the callbacks receive.
     */
    private String loginType;

    public abstract void onStart();

    public abstract void onCancel();

    public abstract void onFailed(int code, boolean forLogin);

    public abstract void onLoginSuccessV4(String token, String fp, String syncCode, String ticket, User user, int loginType);

    /** The passport server accepted the third-party authorisation. */
    public abstract void onLoginNetSuccess(LoginModelV4 model, int loginType);

    /**
     * Returns this so the type can be set where the callback is created.
     */
    public UcCommonThirdCallback setLoginType(String loginType) {
        this.loginType = loginType;
        return this;
    }

    public String getLoginType() {
        return loginType;
    }
}
