package com.zendevan.view.login;

import android.app.Activity;

import com.zendevan.login.LoginFallback;

/** The login screen as the login presenter drives it. */
public interface LoginView {
    /** The gate before every login: true when the user agreed to the terms; else the fallback waits. */
    boolean checkBeforeLogin(boolean showDialog, LoginFallback fallback);

    boolean checkPasswordInput();

    boolean checkPhoneInput();

    boolean checkCodeInput();

    String getAccount();

    String getPassword();

    String getPhone();

    Activity getActivity();

    void showLoading(String msg);

    void dismissLoading();

    void showError(int code, String msg);

    void showTip(String msg);

    void reportEvent(String widget, String action);

    /**
     * Like reportEvent, with a code added to the event.
     */
    void reportEventWithCode(String widget, String action, String code);

    void onCodeSent();

    void onLoginSuccess();

    void finishPage();
}
