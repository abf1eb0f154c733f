/*
 * Runs a one-tap phone-number login against the account server, and separately loads the server's
 * login configuration. fastVerifyLogin checks the token text, pulls out its accessToken and sends
 * a fast-verify request. A successful reply goes to dealProcessDataEvent, which either opens a
 * bind-phone or set-password screen from AliPhoneNumberAuthActivity.current() or calls
 * getUserInfo. getUserInfo trades syncCode and fp for a ticket, has UserCenterSDK check it,
 * fetches the user and reports success through the SDK's login callback. Most failures in that
 * chain go to the static userInfoRequestCallBack, which only fastVerifyLogin sets, so that path
 * expects fastVerifyLogin to have run first. fetchLoginConfig saves the cloud config and
 * initialises CaptchaManager from it, or with null when the request fails.
 */
package com.dalrevex.account;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zendevan.UserCenterSDK;
import com.zendevan.activity.BindPhoneActivity;
import com.zendevan.activity.ModifyPasswordActivity;
import com.zendevan.callback.UserInfoRequestCallBack;
import com.zendevan.captcha.CaptchaManager;
import com.zendevan.fastverify.FastVerifyManager;
import com.zendevan.fastverify.ali.AliPhoneNumberAuthActivity;
import com.zendevan.library1.UserCenter2345Manager;
import com.zendevan.library1.UserCenterConfig;
import com.zendevan.library1.model.CommonV4Response;
import com.zendevan.library1.model.LoginCloudConfigEntity;
import com.zendevan.library1.model.LoginModelV4;
import com.zendevan.library1.model.ProcessDataV4;
import com.zendevan.library1.model.TicketModelV4;
import com.zendevan.library1.model.User;
import com.zendevan.library1.network.callback.JsonCallback;
import com.zendevan.library1.network.request.UserCenterRequest;
import com.zendevan.library1.statistics.UcLoginStatisticsUtils;
import com.zendevan.library1.util.ContextUtils;
import com.zendevan.library1.util.DataUtil;
import com.zendevan.library1.util.JsonUtils;
import com.zendevan.library1.util.NetworkUtils;
import com.zendevan.library1.util.StringUtils;
import com.zendevan.library1.util.UcLog;
import com.zendevan.util.ProcessDataUtils;
import com.zendevan.library1.util.ToastUtils;
import com.zendevan.util.TokenUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCenterHttpHelper {
    private static final String TAG = "UserCenterHttpHelper";
    /**
     * Set by fastVerifyLogin and read by getUserInfo and its nested callbacks. A second login
     * started before the first finishes overwrites it, so the earlier caller stops getting
     * results.
     */
    static UserInfoRequestCallBack userInfoRequestCallBack;

    /**
     * Sends the login result to a bind-phone or set-password screen when the server asks for one,
     * and otherwise goes straight to fetching the ticket and user info. Nothing happens at all
     * unless the context check on AliPhoneNumberAuthActivity.current() passes.
     */
    public static void dealProcessDataEvent(LoginModelV4 loginModelV4, int loginType) {
        if (ContextUtils.checkContext(AliPhoneNumberAuthActivity.current())) {
            ProcessDataV4 loginModelV4ProcessData = loginModelV4.processData;
            // With no process data, or process data that ProcessDataUtils reports as empty, no
            // extra screen is needed and the ticket and user-info requests start at once.
            if (loginModelV4ProcessData == null || ProcessDataUtils.isEmpty(loginModelV4ProcessData)) {
                getUserInfo(loginModelV4, loginType);
                return;
            }
            // Only the exact text "1" turns the pop-up on; null or any other value, such as
            // "true", becomes "0" and leads to getUserInfo.
            String isPop = "1".equals(loginModelV4.processData.isPop) ? "1" : "0";
            if (isPop.equals("1")) {
                final String step = loginModelV4.processData.step;
                if ("phonebind".equals(step)) {
                    Intent phoneIntent = new Intent(AliPhoneNumberAuthActivity.current(), BindPhoneActivity.class);
                    phoneIntent.putExtra("bindType", 1);//绑定手机号
                    phoneIntent.putExtra("isV4", true);
                    // Skipping is allowed only when skip is exactly "1"; a null skip gives false.
                    phoneIntent.putExtra("canSkip", "1".equals(loginModelV4.processData.skip));
                    phoneIntent.putExtra("loginmodelv4", loginModelV4);
                    phoneIntent.putExtra("loginType", loginType);
                    // Request code 105 tells this screen's result apart from the password screen's
                    // request code 100 when results return to the launching activity.
                    AliPhoneNumberAuthActivity.current().startActivityForResult(phoneIntent, 105);
                } else if ("pwdset".equals(step)) {
                    Intent intent = new Intent(AliPhoneNumberAuthActivity.current(), ModifyPasswordActivity.class);
                    intent.putExtra("isV4", true);
                    intent.putExtra("canSkip", "1".equals(loginModelV4.processData.skip));
                    intent.putExtra("loginmodelv4", loginModelV4);
                    intent.putExtra("loginType", loginType);
                    AliPhoneNumberAuthActivity.current().startActivityForResult(intent, 100);
                } else {
                    // A step other than "phonebind" or "pwdset" is ignored, and login carries on
                    // as if no screen were requested.
                    getUserInfo(loginModelV4, loginType);
                }
            } else {
                getUserInfo(loginModelV4, loginType);
            }
        }
    }

    /**
     * 秒验登录
     */
    public static void fastVerifyLogin(String token, UserInfoRequestCallBack callBack) {
        // Stored before any check, so even a call that fails at once on an empty token replaces
        // the callback of an earlier login.
        userInfoRequestCallBack = callBack;
        // 判断token是否存在
        if (TextUtils.isEmpty(token)) {
            // Failure codes used on this path: 403 for a bad token, 406 for no network, 404 when
            // no request could be built, and 405 for a null response or a transport error.
            // Server-side failures pass the server's own code and message.
            if (callBack != null) callBack.onFail(403, "数据解析异常，请稍后重试!");
            return;
        }

        // 判断网络
        if (!NetworkUtils.isNetworkConnected(UserCenterSDK.getInstance().getContext())) {
            if (callBack != null) callBack.onFail(406, "网络出错，请稍后再试");
            return;
        }
        JSONObject o = null;
        try {
            // The token must be JSON text. If it is not, has no "accessToken" field, or that field
            // is empty, the callback is told as for an empty token.
            o = new JSONObject(token);
            if (o.has("accessToken")) {
                String accessToken = o.getString("accessToken");
                if (StringUtils.isEmpty(accessToken)) {
                    if (callBack != null) callBack.onFail(403, "数据解析异常，请稍后重试!");
                    return;
                }

                // 请求秒验登录
                UserCenterRequest loginFastVerifyRequestV4 = UserCenter2345Manager.getInstance().loginFastVerifyV4(accessToken);

                if (loginFastVerifyRequestV4 == null) {
                    if (callBack != null) callBack.onFail(404, "网络请求异常，请稍后重试!");
                    return;
                }
                loginFastVerifyRequestV4.execute(new JsonCallback() {
                    public void handleResponse(CommonV4Response<LoginModelV4> response) {
                        // The base class's onResponse runs first with the same response, before
                        // this method's own handling.
                        super.onResponse(response);
                        if (response == null) {
                            if (callBack != null)
                                callBack.onFail(405, "网络请求响应异常，请稍后重试!");
                            return;
                        }
                        if (response.isSuccess()) {
                            LoginModelV4 loginModelV4 = response.data;
                            if (loginModelV4 != null) {
                                // Login type 6 marks this fast-verify path and is passed through
                                // to the screens and to loginSuccessV4.
                                dealProcessDataEvent(loginModelV4, 6);
                            }
                        } else {
                            if (callBack != null) {
                                callBack.onFail(response.code, response.message);
                            }
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        UcLog.i("fast verify onError----> " + (e == null ? "" : e.getMessage()));
                        // Besides telling the caller, a transport error sends an "unavailable"
                        // event for the "alilogin" page.
                        UcLoginStatisticsUtils.sendLoginPageEvent("alilogin", "usercenter", "unavailable", "", "");
                        if (callBack != null) callBack.onFail(405, "网络请求响应异常，请稍后重试!");
                    }

                    @Override
                    public void onResponse(Object o) {
                        // The raw response is cast to CommonV4Response without a check, so any
                        // other object type would throw ClassCastException here.
                        handleResponse((CommonV4Response) o);
                    }
                });
            } else if (callBack != null) {
                callBack.onFail(403, "数据解析异常，请稍后重试!");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (callBack != null) callBack.onFail(403, "数据解析异常，请稍后重试!");
        }
    }

    /**
     * 加载云端配置
     */
    public static void fetchLoginConfig(final Context context, String version) {
        // A null context returns before any request, so no statistics event is sent and
        // CaptchaManager is not initialised.
        if (context == null) return;
        final UserCenterRequest fetchLoginConfigRequest = UserCenter2345Manager.getInstance().fetchLoginConfig(version, UserCenterConfig.PACKAGE_NAME);
        // When no request can be built, the method also returns before the "request" event, so
        // nothing is recorded or initialised.
        if (fetchLoginConfigRequest == null) {
            return;
        }
        UcLog.i("fetch login config");
        // This "request" event comes before execution; a "success" or "failed" event for "qqpz"
        // follows, except after a null response or a successful reply with null data.
        UcLoginStatisticsUtils.sendLoginPageEvent("qqpz", "", "request");
        fetchLoginConfigRequest.execute(new JsonCallback() {
            public void handleResponse(CommonV4Response<LoginCloudConfigEntity> response) {
                super.onResponse(response);
                if (response == null) {
                    // A null response still sets up the captcha with no config, but sends no
                    // "failed" event.
                    CaptchaManager.getInstance().init(context, null);
                    return;
                }
                if (response.isSuccess()) {
                    UcLog.i("fetch login config success" + response.data);
                    // A successful response with null data sends no success or failed event and
                    // sets up no captcha.
                    if (response.data != null) {
                        try {
                            LoginCloudConfigEntity obj = response.data;
                            // The save time is stored in whole seconds, so 5,999 ms becomes 5.
                            obj.setLocalSaveTimeStamp(System.currentTimeMillis() / 1000L);
                            // The previous stored config is read before saveV3LoginConfig runs, so
                            // the fast-verify comparison below can use it.
                            String oldConfig = DataUtil.getSharePreData(context, "loginConfigV3");
                            UserCenterConfig.saveV3LoginConfig(context, JsonUtils.toJson(obj));
                            if (UserCenterConfig.fastVerifyError && obj.sdkConfig.isNeedShanyan()) {
                                // 秒验初始化失败且云端开启了秒验时，若本地旧配置未开启秒验，则重置失败标记
                                LoginCloudConfigEntity oldObj = JsonUtils.toObj(oldConfig, LoginCloudConfigEntity.class);
                                // If no old config is stored or it does not parse, oldObj is null
                                // and the error flag is kept. Otherwise the flag is cleared both
                                // in memory and under "initSyErrorv3".
                                if (oldObj != null && !oldObj.sdkConfig.isNeedShanyan()) {
                                    UserCenterConfig.fastVerifyError = false;
                                    DataUtil.setBooleanToSharedPre(context, "initSyErrorv3", false);
                                }
                            }
                            UcLog.i("fetch login config save result : " + obj);
                            // 初始化风控相关信息
                            CaptchaManager.getInstance().init(context, obj.neConfig);
                            // 上报登录数据埋点
                            UcLoginStatisticsUtils.sendLoginPageEvent("qqpz", "", "success");
                        } catch (Exception e) {
                            // Any exception while building, saving or applying the config lands
                            // here. The captcha is still set up, with no config, and a "failed"
                            // event is sent.
                            e.printStackTrace();
                            CaptchaManager.getInstance().init(context, null);
                            UcLoginStatisticsUtils.sendLoginPageEvent("qqpz", "", "failed");
                        }
                    }
                } else {
                    UcLog.i("fetch login config error code : " + response.code);
                    CaptchaManager.getInstance().init(context, null);
                    UcLoginStatisticsUtils.sendLoginPageEvent("qqpz", "", "failed");
                }
            }

            @Override
            public void onError(Exception e) {
                super.onError(e);
                UcLog.i("fetch login config error ： " + e.getMessage());
                // Unlike the null-response and server-error paths, a transport error uses the
                // three-argument init with true.
                CaptchaManager.getInstance().init(context, null, true);
                e.printStackTrace();
                UcLoginStatisticsUtils.sendLoginPageEvent("qqpz", "", "failed");
            }

            @Override
            public void onResponse(Object o) {
                handleResponse((CommonV4Response) o);
            }
        });
    }

    /**
     * 获取用户信息
     */
    private static void getUserInfo(LoginModelV4 model, final int loginType) {
        // Both values are final because the nested success callback passes them on to
        // loginSuccessV4.
        final String syncCode = model.syncCode;
        final String fp = model.fp;
        // The currently stored UserCenterConfig.ticket is sent along with syncCode and fp.
        UserCenterRequest ticketRequest = UserCenter2345Manager.getInstance().getTicket(syncCode, fp, UserCenterConfig.ticket);
        if (ticketRequest == null) {
            if (userInfoRequestCallBack != null) userInfoRequestCallBack.onFail(404, "网络请求异常，请稍后重试!");
            return;
        }
        ticketRequest.execute(new JsonCallback() {
            public void handleResponse(final CommonV4Response<TicketModelV4> response) {
                super.onResponse(response);
                // A null ticket response returns without telling the stored callback, so the
                // caller gets no result.
                if (response == null) return;

                // Success here means code 200 exactly, not response.isSuccess() as in the other
                // requests.
                if (response.code == 200) {
                    String tokenStatus = response.data.tokenStatus;
                    String ticketStatus = response.data.ticketStatus;
                    // handleTicket receives both statuses and the new ticket. A false result stops
                    // the login before any user-info request.
                    boolean result = UserCenterSDK.getInstance().handleTicket(tokenStatus, ticketStatus, response.data.ticket);
                    // When handleTicket rejects the ticket, the user sees a message and the stored
                    // callback is told.
                    if (!result) {
                        ToastUtils.showFailureMessage(AliPhoneNumberAuthActivity.current(), "身份验证失效，请重新登录！");
                        if (userInfoRequestCallBack != null) userInfoRequestCallBack.onFail(-1, "身份验证失效，请重新登录！");
                        return;
                    }

                    // The user-info request's failures reach the stored callback with their code
                    // and message unchanged.
                    UserCenterSDK.getInstance().requestUserInfoV4(new UserInfoRequestCallBack() {
                        @Override
                        public void onFail(int code, String msg) {
                            if (userInfoRequestCallBack != null) userInfoRequestCallBack.onFail(code, msg);
                        }

                        @Override
                        public void onSuccess(User user) {
                            // The fast-verify manager is told the login finished before success is
                            // reported or the screen closes.
                            FastVerifyManager.getInstance().onLoginFinished();
                            String token;
                            // Without a registered login callback, no token is built and
                            // loginSuccessV4 is skipped. The screen may still close and the
                            // success event is still sent.
                            if (UserCenterSDK.getInstance().getLoginCallBack() != null) {
                                // The cookie comes from the ticket response's i field; if that is
                                // empty, UserCenterConfig.cookie is used, and the token is derived
                                // from whichever was chosen.
                                String cookie = response.data.i;

                                if (StringUtils.isEmpty(cookie)) {
                                    cookie = UserCenterConfig.cookie;
                                }

                                // The ticket is read from UserCenterConfig when user info arrives,
                                // not from this ticket response.
                                String ticket = UserCenterConfig.ticket;
                                token = TokenUtils.getToken(cookie);
                                UserCenterSDK.getInstance().loginSuccessV4(token, fp, syncCode, ticket, user, loginType);
                            }
                            // The screen is closed only when autoFinish is on and
                            // AliPhoneNumberAuthActivity.current() is not null.
                            if (UserCenterConfig.autoFinish && AliPhoneNumberAuthActivity.current() != null) {
                                AliPhoneNumberAuthActivity.finishCurrent();
                            }
                            UcLoginStatisticsUtils.sendLoginPageEvent("alilogin", "", "success", "", "");
                        }
                    });
                } else {
                    // Every non-200 code is reported as 404 with a generic message, and the
                    // server's own code is dropped.
                    if (userInfoRequestCallBack != null) userInfoRequestCallBack.onFail(404, "网络请求异常，请稍后重试!");
                }
            }

            @Override
            public void onError(Exception e) {
                super.onError(e);
                UcLog.i("userInfo request onError----> " + (e == null ? "" : e.getMessage()));
                // A transport error on the ticket request is reported as 404, while the same kind
                // of error on the fast-verify request gives 405.
                if (userInfoRequestCallBack != null) userInfoRequestCallBack.onFail(404, "网络请求异常，请稍后重试!");
            }

            @Override
            public void onResponse(Object o) {
                // As in the other callbacks, the raw object is cast unchecked and handed to
                // handleResponse.
                handleResponse((CommonV4Response) o);
            }
        });
    }
}
