/*
 * Declares what a login screen asks of its presenter: sign-in by account with captcha values, by
 * password, by phone code, or through two Activity-based third-party logins whose replies come
 * back through onActivityResult; sending a verification code; handling a LoginModelV4 result;
 * listing login types; and release.
 */
package com.zendevan.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.zendevan.library1.model.LoginModelV4;

import java.util.List;

public interface LoginPresenter {
    void checkLoading();

    void release();

    void loginByUsername(Context context, String captchaId, String validate);

    void loginWithQq(Activity activity);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void loginByPassword(Context context, int backStack);

    void loginWithWeixin(Activity activity);

    void sendVerifyCode(FragmentActivity activity, String phone, String v1Token, String appid, String uid);

    void loginByPhoneCode(String phone, String code);

    void processLoginResult(LoginModelV4 model, int loginType);

    List<String> getLoginTypes();
}
