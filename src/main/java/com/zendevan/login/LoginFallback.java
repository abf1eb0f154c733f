package com.zendevan.login;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.FragmentActivity;

/**
 * Takes a login that the screen's gate (checkBeforeLogin) held back and keeps it until the user
 * agreed (proceed), then runs it again through the presenter.
 */
public abstract class LoginFallback {
    private LoginPresenterImpl presenter;
    /**
     * Only the latest held-back login is kept; each call below replaces the one before.
     */
    private Runnable pending;

    public abstract void handleAgreementClick(String url, String title);

    public abstract void onRelease();

    public void attach(LoginPresenterImpl presenter) {
        this.presenter = presenter;
    }

    public void loginByUsername(Context context, String captchaId, String validate) {
        // The arguments are captured now, but the presenter is read only when proceed runs.
        pending = () -> presenter.loginByUsername(context, captchaId, validate);
    }

    public void loginWithQq(Activity activity) {
        pending = () -> presenter.loginWithQq(activity);
    }

    public void loginByPassword(Context context, int backStack) {
        pending = () -> presenter.loginByPassword(context, backStack);
    }

    public void loginWithWeixin(Activity activity) {
        pending = () -> presenter.loginWithWeixin(activity);
    }

    public void sendVerifyCode(FragmentActivity activity, String phone, String v1Token, String appid, String uid) {
        pending = () -> presenter.sendVerifyCode(activity, phone, v1Token, appid, uid);
    }

    public void loginByPhoneCode(String phone, String code) {
        pending = () -> presenter.loginByPhoneCode(phone, code);
    }

    /** The user agreed: the login that waited goes on. */
    public void proceed() {
        // Cleared before running, so a login held back again during the run sets a fresh pending
        // that is not wiped here.
        Runnable action = pending;
        pending = null;
        // Without an attached presenter the held login is dropped, not kept for later.
        if (action != null && presenter != null) {
            action.run();
        }
    }
}
