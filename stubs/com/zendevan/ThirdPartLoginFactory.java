/*
 * Stand-in for the WeChat and QQ login SDKs (not to be had here). The stand-in user authorises at
 * once: the login gets an authorisation code for this device, exchanges it at the passport server
 * (/login/wxLogin, /login/qqLogin) and reports the server's login to the callback, as the real
 * SDK wrappers do after the WeChat or QQ app answered.
 */
package com.zendevan;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.zendevan.library1.UserCenter2345Manager;
import com.zendevan.library1.model.CommonV4Response;
import com.zendevan.library1.model.LoginModelV4;
import com.zendevan.library1.network.callback.JsonCallback;
import com.zendevan.library1.network.request.UserCenterRequest;
import com.zendevan.library1.thirdpart.ThirdPartLoginInterface;
import com.zendevan.library1.thirdpart.UcCommonThirdCallback;
import com.zendevan.loading.LoadingManager;

public class ThirdPartLoginFactory {
    /** The login types the login flow gives the two: 4 WeChat, 5 QQ. */
    static final int TYPE_WEIXIN = 4;
    static final int TYPE_QQ = 5;

    public static ThirdPartLoginInterface createQqLogin(Activity activity, UcCommonThirdCallback callback) {
        return new StandInLogin(activity, callback, TYPE_QQ);
    }

    public static ThirdPartLoginInterface createWeixinLogin(Activity activity, UcCommonThirdCallback callback) {
        return new StandInLogin(activity, callback, TYPE_WEIXIN);
    }

    private static final class StandInLogin implements ThirdPartLoginInterface {
        private UcCommonThirdCallback callback;

        StandInLogin(Activity activity, UcCommonThirdCallback callback, int type) {
            this.callback = callback;
            callback.onStart();
            String device = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            String code = (type == TYPE_WEIXIN ? "wx-" : "qq-") + (device == null ? "device" : device);
            UserCenter2345Manager manager = UserCenter2345Manager.getInstance();
            UserCenterRequest request = type == TYPE_WEIXIN ? manager.wxThirdLogin(code) : manager.qqThirdLogin(code);
            LoadingManager.getInstance().show(activity, "登录中...");
            request.execute(new JsonCallback<CommonV4Response<LoginModelV4>>() {
                @Override
                public void onResponse(CommonV4Response<LoginModelV4> response) {
                    LoadingManager.getInstance().dismiss();
                    UcCommonThirdCallback c = StandInLogin.this.callback;
                    if (c == null) {
                        return;
                    }
                    if (response != null && response.isSuccess() && response.data != null) {
                        c.onLoginNetSuccess(response.data, type);
                    } else {
                        c.onFailed(response == null ? -1 : response.code, true);
                    }
                }

                @Override
                public void onError(Exception e) {
                    super.onError(e);
                    LoadingManager.getInstance().dismiss();
                    if (StandInLogin.this.callback != null) {
                        StandInLogin.this.callback.onFailed(-1, true);
                    }
                }
            });
        }

        @Override
        public void removeCallBack() {
            callback = null;
        }

        @Override
        public void handleActivityResult(int requestCode, int resultCode, Intent data) {
            // the stand-in opens no QQ screen, so no result comes back
        }
    }
}
