/*
 * Drives the login screen: each entry point (username and password, phone code, and the "qq" and
 * "weixin" third-party logins) checks its input through LoginView, asks view.checkBeforeLogin
 * whether to go on, and otherwise hands the same call to the LoginFallback. A successful login
 * request flows into processLoginResult, which either opens a phone-binding or password-setting
 * page or calls fetchTicket. TicketLoginCallback and then UserInfoCallback finish the login,
 * reading view, thirdCallback and the save helpers back from this presenter. Third-party progress
 * is tracked in the loading flag, which checkLoading checks again 800 ms later through the
 * Handler. release detaches the third-party callbacks and drops pending Handler messages, after
 * which the third-party entry points return early.
 */
package com.zendevan.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.zendevan.R;
import com.zendevan.ThirdPartLoginFactory;
import com.zendevan.UserCenterSDK;
import com.zendevan.activity.BindPhoneActivity;
import com.zendevan.activity.ModifyPasswordActivity;
import com.zendevan.callback.ILoginCallBack;
import com.zendevan.captcha.CaptchaCallback;
import com.zendevan.captcha.CaptchaConfig;
import com.zendevan.captcha.CaptchaDialog;
import com.zendevan.captcha.CaptchaManager;
import com.zendevan.library1.UserCenter2345Manager;
import com.zendevan.library1.UserCenterConfig;
import com.zendevan.library1.model.CommonV4Response;
import com.zendevan.library1.model.LoginModelV4;
import com.zendevan.library1.model.ProcessDataV4;
import com.zendevan.library1.model.UcLoginType;
import com.zendevan.library1.model.User;
import com.zendevan.library1.network.callback.JsonCallback;
import com.zendevan.library1.network.request.UserCenterRequest;
import com.zendevan.library1.statistics.UcLoginStatisticsUtils;
import com.zendevan.library1.thirdpart.ThirdPartLoginInterface;
import com.zendevan.library1.thirdpart.UcCommonThirdCallback;
import com.zendevan.library1.util.ContextUtils;
import com.zendevan.library1.util.DataUtil;
import com.zendevan.library1.util.NetworkUtils;
import com.zendevan.library1.util.UcLog;
import com.zendevan.loading.LoadingManager;
import com.zendevan.util.ProcessDataUtils;
import com.zendevan.util.ThreadUtils;
import com.zendevan.library1.util.ToastUtils;
import com.zendevan.view.login.LoginView;

import java.util.ArrayList;
import java.util.List;

/**
 * Login types passed to processLoginResult are 3 for username and password and 2 for phone code;
 * any other value comes from thirdCallback, and 4 and 5 are the ones the ticket and user-info
 * steps route back to it.
 */
public class LoginPresenterImpl implements LoginPresenter {

    LoginView view;//View接口类，View的具体实现类必须实现这个接口
    /**
     * Kept so onActivityResult can forward activity results and release can remove its callback;
     * it is set only when loginWithQq passes its checks.
     */
    private ThirdPartLoginInterface qqLoginInterface;//QQ登录管理接口
    /**
     * Set by loginWithWeixin; only release uses it, to remove its callback.
     */
    private ThirdPartLoginInterface weixinLoginInterface;//微信登录管理接口
    /**
     * Null after release; every entry point still passes it to checkBeforeLogin and calls it only
     * when it is non-null.
     */
    private LoginFallback fallback;//登录前的事件控制类
    /**
     * True from a third-party onStart until cancel, failure or success clears it;
     * handleLoadingMessage reads it to decide whether the loading indicators still need closing.
     */
    private boolean loading = false;
    /**
     * Runs handleLoadingMessage on the thread that built the presenter; the Handler(Callback)
     * constructor binds to that thread's Looper, so the presenter must be created on a thread that
     * has one.
     */
    private Handler handler;

    public LoginPresenterImpl(LoginView view) {
        handler = new Handler(this::handleLoadingMessage);

        this.view = view;
        // The fallback gets its reference back to this presenter before any entry point can pass
        // it to checkBeforeLogin.
        fallback = createFallback();
        fallback.attach(this);//设置控制类对自己的引用
    }

    /**
     * Shared by both third-party logins: loginWithQq and loginWithWeixin set its login type to
     * "qq" or "weixin" before handing it to the factory, and getLoginType later turns that into
     * the "wx" or "qq" event label. TicketLoginCallback and UserInfoCallback also end types 4 and
     * 5 through it, and release nulls it.
     */
    UcCommonThirdCallback thirdCallback = new UcCommonThirdCallback() {

        @Override
        public void onStart() {
            UcLog.i("third login onStart");
            // The loading view and the flag go up together so that the delayed check from
            // checkLoading can take the view down if loading is still true by then.
            showLoading("登录中...");
            loading = true;
        }

        @Override
        public void onCancel() {
            UcLog.i("third login onCancel");
            // Closes both loading indicators, the view's and the shared LoadingManager one, and
            // clears the flag so that a pending check does nothing.
            dismissLoading();
            LoadingManager.getInstance().dismiss();
            loading = false;
            if (view != null) {
                // Any login type other than "weixin" is reported as "qq".
                view.reportEvent(TextUtils.equals(getLoginType(), "weixin") ? "wx" : "qq", "cancel");
            }
        }

        @Override
        public void onFailed(int code, boolean forLogin) {
            UcLog.i("third login onFailed");
            dismissLoading();
            LoadingManager.getInstance().dismiss();
            loading = false;
            if (view != null) {
                view.reportEventWithCode(TextUtils.equals(getLoginType(), "weixin") ? "wx" : "qq", "failed", String.valueOf(code));
                // Only when forLogin is true does the user see the login failure error here; with
                // false, the event is the only trace.
                if (forLogin) {
                    view.showError(-1, "登录失败，请稍后重试!");
                }
            }
        }

        @Override
        public void onLoginSuccessV4(String token, String fp, String syncCode, String ticket, User user, int loginType) {
            UcLog.i("third login onSuccess");
            // Clearing the flag makes a pending checkLoading message skip its dismissal.
            loading = false;
            // The success is forwarded to the SDK and reported only when a login callback is
            // registered.
            if (UserCenterSDK.getInstance().getLoginCallBack() != null) {
                UserCenterSDK.getInstance().loginSuccessV4(token, fp, syncCode, ticket, user, loginType);
                if (view != null) {
                    String type = TextUtils.equals(this.getLoginType(), "weixin") ? "wx" : "qq";
                    view.reportEvent(type, "success");
                }
            }
            // autoFinish is checked apart from the callback, so the page can close even when no
            // login callback is registered.
            if (UserCenterConfig.autoFinish) {
                if (view != null) {
                    dismissLoading();
                    view.finishPage();
                }
            }
        }

        @Override
        public void onLoginNetSuccess(LoginModelV4 model, int loginType) {
            // The network step of a third-party login joins the same path as the other logins,
            // with whatever loginType the third-party code passes.
            processLoginResult(model, loginType);
        }
    };

    //延时检查：第三方登录的加载框若仍在显示则关闭
    private boolean handleLoadingMessage(Message msg) {
        UcLog.i("checkLoading Handler handle msg");
        if (msg != null) {
            // Only the message code that sendDismissMessage sends is handled; any other message is
            // logged and ignored.
            if (msg.what == 2345) {
                if (loading) {
                    UcLog.i("checkLoading Handler dismissLoading");
                    dismissLoading();
                    LoadingManager.getInstance().dismiss();
                    loading = false;
                } else {
                    UcLog.i("checkLoading Handler don't need dismissLoading");
                }
            }
        }
        // Returning false lets the Handler go on to its own handleMessage, which does nothing for
        // a plain Handler.
        return false;
    }

    @Override
    public void checkLoading() {
        UcLog.i("checkLoading");
        if (handler != null) {
            // The check runs 800 ms later by posting a Runnable that then sends the message, so
            // the dismissal itself happens in handleLoadingMessage on the Handler's thread.
            // Example: a third-party onStart sets loading, no other callback follows, and 800 ms
            // after checkLoading both indicators close.
            handler.postDelayed(this::sendDismissMessage, 800);
        }
    }

    private void sendDismissMessage() {
        if (handler != null) {
            handler.sendEmptyMessage(2345);
        }
    }

    /**
     * Package-private so TicketLoginCallback and UserInfoCallback can close the loading view; does
     * nothing once the view is null.
     */
    final void dismissLoading() {
        if (view != null) {
            view.dismissLoading();
        }
    }

    private void showLoading(String msg) {
        if (view != null) {
            view.showLoading(msg);
        }
    }

    @Override
    public void release() {
        // With thirdCallback null, loginWithQq and loginWithWeixin return early, and the ticket
        // and user-info steps for types 4 and 5 report nothing.
        fallback = null;
        thirdCallback = null;
        if (qqLoginInterface != null) {
            qqLoginInterface.removeCallBack();
        }
        if (weixinLoginInterface != null) {
            weixinLoginInterface.removeCallBack();
        }

        if (handler != null) {
            // Passing null removes every pending Runnable and message, including a check posted by
            // checkLoading.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void loginByUsername(Context context, String captchaId, String validate) {
        // captchaId and validate come from the captcha step in loginByPassword, which calls this
        // method once the captcha passes.
        if (!ContextUtils.checkContext(context)) {
            return;
        }
        if (view == null) {
            return;
        }
        // When checkBeforeLogin returns false, the whole login goes to the fallback with the same
        // arguments and nothing below runs.
        boolean firewallComplete = view.checkBeforeLogin(true, fallback);
        if (!firewallComplete) {
            //如果存在登录控制类，执行控制类的用户名密码登录逻辑
            if (fallback != null) {
                fallback.loginByUsername(context, captchaId, validate);
            }
            return;
        }

        // The click is reported only after checkBeforeLogin lets the login go ahead.
        view.reportEvent("login", "click");

        String account = view.getAccount();
        String password = view.getPassword();
        UserCenterRequest request = UserCenter2345Manager.getInstance()
                .fetchLoginUserName(account, password, captchaId, validate);
        // A null request means nothing was sent, so no loading view is shown and nothing is
        // reported.
        if (request == null) {
            return;
        }

        showLoading("登录中...");
        // JsonCallback delivers a raw Object to onResponse, which casts it and passes it to
        // handleResponse; handleResponse calls the base onResponse before anything else.
        request.execute(new JsonCallback() {
            public void handleResponse(CommonV4Response<LoginModelV4> response) {
                super.onResponse(response);
                dismissLoading();
                // A null response is handled like a network error: a generic error and a failed
                // event, but no captcha reset.
                if (response == null) {
                    if (view != null) {
                        view.showError(-1, "");
                        view.reportEvent("mm", "failed");
                    }
                } else if (response.isSuccess()) {
                    UcLoginStatisticsUtils.sendLoginPageEvent("yhzxdl", "", "ptdl");
                    UcLoginStatisticsUtils.sendLoginPageEvent("mmlogin", "mm", "ptdl", "", "");
                    // Type 3 marks username and password; UserInfoCallback later uses it to save
                    // the account and to label events "mm".
                    processLoginResult(response.data, 3);
                } else if (response.code == 400 || response.code == 300006) {
                    if (view != null) {
                        view.showTip(response.message);
                        view.reportEventWithCode("mm", "failed", String.valueOf(response.code));
                    }
                } else {
                    if (view != null) {
                        view.showError(-1, response.message);
                        view.reportEventWithCode("mm", "failed", String.valueOf(response.code));
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                dismissLoading();
                UcLoginStatisticsUtils.sendLoginPageEvent("mmlogin", "login", "unavailable", "", "");
                if (view != null) {
                    view.showError(-1, "");
                    view.reportEvent("mm", "failed");
                }
                // Resets the captcha kept under the "loginByPassword" key, the key loginByPassword
                // verifies with; this happens on network errors only.
                CaptchaManager.getInstance().reset("loginByPassword");
            }

            @Override
            public void onResponse(Object o) {
                handleResponse((CommonV4Response) o);
            }
        });
    }

    @Override
    public void loginWithQq(Activity activity) {
        if (!ContextUtils.checkContext(activity)) {
            return;
        }
        // Both the view and the shared callback must exist; after release thirdCallback is null
        // and the call returns here.
        if (view == null || thirdCallback == null) {
            return;
        }
        boolean firewallComplete = view.checkBeforeLogin(true, fallback);
        if (!firewallComplete) {
            if (fallback != null) {
                fallback.loginWithQq(activity);
            }
            return;
        }

        // The returned interface is kept so onActivityResult can pass results to it; setLoginType
        // tags the shared callback so its events read "qq".
        qqLoginInterface = ThirdPartLoginFactory.createQqLogin(activity, thirdCallback.setLoginType("qq"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the "qq" login receives activity results here; before loginWithQq has run this does
        // nothing.
        if (qqLoginInterface != null) {
            qqLoginInterface.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void loginByPassword(Context context, int backStack) {
        if (!ContextUtils.checkContext(context)) {
            return;
        }
        if (view == null) {
            return;
        }
        // Input is checked before checkBeforeLogin, so the fallback only sees calls with valid
        // password input.
        if (!view.checkPasswordInput()) {
            return;
        }

        boolean firewallComplete = view.checkBeforeLogin(true, fallback);
        if (!firewallComplete) {
            if (fallback != null) {
                fallback.loginByPassword(context, backStack);
            }
            return;
        }

        // 展示验证弹窗
        CaptchaManager.getInstance().verify((FragmentActivity) context, CaptchaConfig.create("loginByPassword")
                .setBackStack(backStack), new CaptchaCallback() {
            @Override
            public void onSuccess(String validate, boolean exitAfterSuccess) {
                // The context is cast to FragmentActivity for the captcha, so this path needs one;
                // on success loginByUsername runs, passes checkBeforeLogin again, and sends the
                // captcha id from getCaptchaParam(true) with the validate token.
                loginByUsername(context, CaptchaManager.getInstance().getCaptchaParam(true), validate);
            }

            @Override
            public void onValidateFailed() {
                // The toast has to be shown on the main thread, so from any other thread it is
                // posted through runInMainThread.
                if (ThreadUtils.isMainThread()) {
                    ToastUtils.showFailure(context, R.string.uc_vercode_validate_failed);
                } else {
                    UserCenterSDK.getInstance().runInMainThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.showFailure(context, R.string.uc_vercode_validate_failed);
                        }
                    });
                }
            }

            @Override
            public void onRequestFailed() {
                // Same thread rule as onValidateFailed.
                if (ThreadUtils.isMainThread()) {
                    ToastUtils.showFailure(context, R.string.uc_verCode_request_failed);
                } else {
                    UserCenterSDK.getInstance().runInMainThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.showFailure(context, R.string.uc_verCode_request_failed);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void loginWithWeixin(Activity activity) {
        if (!ContextUtils.checkContext(activity)) {
            return;
        }
        if (view == null || thirdCallback == null) {
            return;
        }
        boolean firewallComplete = view.checkBeforeLogin(true, fallback);
        if (!firewallComplete) {
            if (fallback != null) {
                fallback.loginWithWeixin(activity);
            }
            return;
        }

        // setLoginType("weixin") makes the shared callback report "wx" events; the returned
        // interface is used only by release.
        weixinLoginInterface = ThirdPartLoginFactory.createWeixinLogin(activity, thirdCallback.setLoginType("weixin"));
    }

    @Override
    public void sendVerifyCode(FragmentActivity activity, String phone,
                               String v1Token, String appid, String uid) {
        // The phone input check comes first and also covers a null view.
        if (view == null || !view.checkPhoneInput()) {
            return;
        }

        // Without a connection only a no-network toast is shown; neither the fallback nor the
        // captcha runs.
        if (!NetworkUtils.isNetworkConnected(UserCenterSDK.getInstance().getContext())) {
            ToastUtils.showNoNetwork(view.getActivity());
            return;
        }

        boolean firewallComplete = view.checkBeforeLogin(true, fallback);
        if (!firewallComplete) {
            //如果存在登录控制类，调用控制类内的验证码请求逻辑，外部业务场景不再做任何其它处理
            if (fallback != null) {
                fallback.sendVerifyCode(activity, phone, v1Token, appid, uid);
            }
            return;
        }

        // The click event is reported only when no v1Token is given.
        if (TextUtils.isEmpty(v1Token)) {
            view.reportEvent("hqyzm", "click");
        }

        // The captcha key "LoginVerifyCodeActivity" is shared with sendPhoneCode, which looks up
        // the dialog and resets the state under the same key.
        CaptchaManager.getInstance().verify(activity, CaptchaConfig.create("LoginVerifyCodeActivity"), new CaptchaCallback() {
            @Override
            public void onSuccess(String validate, boolean exitAfterSuccess) {
                // exitAfterSuccess from the captcha is passed straight through to getCaptchaParam.
                sendPhoneCode(phone, CaptchaManager.getInstance().getCaptchaParam(exitAfterSuccess), validate);
            }

            @Override
            public void onValidateFailed() {
                ToastUtils.showFailure(activity, R.string.uc_vercode_validate_failed);
            }

            @Override
            public void onRequestFailed() {
                ToastUtils.showFailure(activity, R.string.uc_verCode_request_failed);
            }
        });
    }

    private void sendPhoneCode(String phone, String captchaId, String validate) {
        // The dialog is looked up before the request, so onRequestFinished reaches the dialog that
        // was open when the code was sent; it may be null.
        final CaptchaDialog dialog = CaptchaManager.getInstance().getDialog("LoginVerifyCodeActivity");
        final UserCenterRequest request = UserCenter2345Manager.getInstance()
                .sendCodeForPhoneLogin(phone, "quick", captchaId, validate);
        if (request == null) {
            return;
        }

        showLoading("");
        request.execute(new JsonCallback() {
            public void handleResponse(CommonV4Response<Void> response) {
                super.onResponse(response);
                dismissLoading();
                // A null response, too, ends with onRequestFinished. Code 200 is the only success.
                if (response == null) {
                    if (view != null) {
                        ToastUtils.showFailure(view.getActivity(), R.string.send_failed);
                        view.reportEvent("hqyzm", "failed");
                    }
                } else if (response.code == 200) {

                    if (view != null) {
                        ToastUtils.showSuccess(view.getActivity(), R.string.send_success);
                        view.onCodeSent();
                        view.reportEvent("hqyzm", "success");
                    }

                } else {
                    if (view != null) {
                        view.reportEvent("hqyzm", "failed");
                        // The server's own code and message go to showError here, while the
                        // username flow passes -1.
                        view.showError(response.code, response.message);
                    }
                }
                if (dialog != null) dialog.onRequestFinished();
            }

            @Override
            public void onError(Exception e) {
                super.onError(e);
                UcLoginStatisticsUtils.sendLoginPageEvent("sjhlogin", "hqyzm", "unavailable", "", "");
                dismissLoading();
                // On a network error the captcha state is reset, and the dialog's
                // onRequestFinished is not called.
                CaptchaManager.getInstance().reset("LoginVerifyCodeActivity");
                if (view != null) {
                    ToastUtils.showFailure(view.getActivity(), R.string.send_failed);
                    view.reportEvent("hqyzm", "failed");
                }

            }

            @Override
            public void onResponse(Object o) {
                handleResponse((CommonV4Response) o);
            }
        });

    }

    @Override
    public void loginByPhoneCode(String phone, String code) {
        // Code input is checked before the network and checkBeforeLogin, so invalid input never
        // reaches the fallback.
        if (view == null || !view.checkCodeInput()) {
            return;
        }
        if (!NetworkUtils.isNetworkConnected(UserCenterSDK.getInstance().getContext())) {
            ToastUtils.showNoNetwork(view.getActivity());
            return;
        }
        // As in the other entry points, a false result hands the call to the fallback and ends it
        // here.
        boolean firewallComplete = view.checkBeforeLogin(true, fallback);
        if (!firewallComplete) {
            if (fallback != null) {
                fallback.loginByPhoneCode(phone, code);
            }
            return;
        }

        UserCenterRequest request = UserCenter2345Manager.getInstance().loginByPhoneCode(phone, code);
        // A null request ends the call with no loading view and no events.
        if (request == null) return;

        UcLoginStatisticsUtils.sendLoginPageEvent("inputyzm", "yzm", "check", "", "");

        showLoading("登录中...");

        request.execute(new JsonCallback() {
            public void handleResponse(CommonV4Response<LoginModelV4> response) {
                super.onResponse(response);
                dismissLoading();
                //view已销毁则不再处理
                if (view == null) {
                    return;
                }

                if (response == null) {
                    view.showError(-1, "");
                    UcLoginStatisticsUtils.sendLoginPageEvent("inputyzm", "yzm", "failed", "", "");
                } else if (response.isSuccess()) {

                    // Type 2 marks phone code login; UserInfoCallback uses it to save the phone
                    // number and to send the "inputyzm" events.
                    processLoginResult(response.data, 2);
                    UcLoginStatisticsUtils.sendLoginPageEvent("yhzxdl", "", "ptdl");
                    UcLoginStatisticsUtils.sendLoginPageEvent("inputyzm", "yzm", "ptdl", "", "");
                } else {
                    dismissLoading();
                    // The server's own code is shown and also sent as the event's fourth argument.
                    view.showError(response.code, response.message);
                    UcLoginStatisticsUtils.sendLoginPageEvent("inputyzm", "yzm", "failed", String.valueOf(response.code), "");
                }
            }

            @Override
            public void onError(Exception e) {
                UcLoginStatisticsUtils.sendLoginPageEvent("sjhlogin", "login", "unavailable", "", "");
                dismissLoading();
                if (view != null) {
                    view.showError(-1, "");
                    UcLoginStatisticsUtils.sendLoginPageEvent("inputyzm", "yzm", "failed", "", "");
                }
            }

            @Override
            public void onResponse(Object o) {
                handleResponse((CommonV4Response) o);
            }
        });

    }

    public void onAgreementClick(String url, String title) {
        String protocolTitle = UserCenterSDK.getInstance().getContext().getString(R.string.login_user_protocol_title);
        ILoginCallBack callBack = UserCenterSDK.getInstance().getLoginCallBack();
        // The title picks the link: one equal to the login_user_protocol_title string sends the
        // protocol URL to onProtocolClick, and any other title sends the privacy URL to
        // onPrivacyClick; both URLs come from string resources, and without a registered login
        // callback nothing happens.
        if (callBack != null) {
            if (TextUtils.equals(title, protocolTitle)) {
                String protocolUrl = UserCenterSDK.getInstance().getContext().getString(R.string.uc_login_protocol_str);
                callBack.onProtocolClick(protocolUrl);
            } else {
                String privacyUrl = UserCenterSDK.getInstance().getContext().getString(R.string.uc_login_privacy_str);
                callBack.onPrivacyClick(privacyUrl);
            }
        }
    }

    /**
     * Called by UserInfoCallback after a type 3 login; stores the typed account under
     * "KEY_LOGIN_ACCOUNTv3" in shared preferences and keeps the old value when the field is empty.
     */
    final void saveAccount() {
        Context context = UserCenterSDK.getInstance().getContext();
        if (context == null) return;
        if (view != null) {
            String account = view.getAccount();
            if (!TextUtils.isEmpty(account)) {
                DataUtil.setStringToSharedPre(context, "KEY_LOGIN_ACCOUNTv3", account);
            }
        }
    }

    /**
     * Called by UserInfoCallback after a type 2 login; stores the typed phone under
     * "KEY_LOGIN_PHONEv3", skipping an empty field.
     */
    final void savePhone() {
        Context context = UserCenterSDK.getInstance().getContext();
        if (context == null) return;
        if (view != null) {
            String phone = view.getPhone();
            if (!TextUtils.isEmpty(phone))
                DataUtil.setStringToSharedPre(context, "KEY_LOGIN_PHONEv3", phone);
        }
    }

    //登录接口返回数据后的处理
    @Override
    public void processLoginResult(LoginModelV4 model, int loginType) {
        // Stops without any report when checkContext rejects the view's activity.
        if (!ContextUtils.checkContext(view.getActivity())) {
            return;
        }
        ProcessDataV4 data = model.processData;
        //没有需要跳出的流程时，直接获取ticket进入登录流程
        if (data == null || ProcessDataUtils.isEmpty(data)) {
            fetchTicket(model, loginType);
            return;
        }
        //跳出流程
        if ("1".equals(data.isPop)) {//跳出流程，先判断是什么跳出原因
            // Example: isPop "1" with step "phonebind" and skip "1" opens BindPhoneActivity with
            // canSkip true and request code 105, carrying the model and login type; fetchTicket is
            // not called on this branch.
            if ("phonebind".equals(data.step)) {//绑定手机号，跳转绑定手机号页面
                Intent intent = new Intent(view.getActivity(), BindPhoneActivity.class);
                intent.putExtra("bindType", 1);
                intent.putExtra("isV4", true);//标记从登录走的流程
                intent.putExtra("canSkip", "1".equals(data.skip));
                intent.putExtra("loginmodelv4", model);
                intent.putExtra("loginType", loginType);
                view.getActivity().startActivityForResult(intent, 105);
            } else if ("pwdset".equals(data.step)) {//设置密码，跳转修改密码页面
                // Same extras as the binding page except bindType, started with request code 100.
                Intent intent = new Intent(view.getActivity(), ModifyPasswordActivity.class);
                intent.putExtra("isV4", true);//标记从登录走的流程
                intent.putExtra("canSkip", "1".equals(data.skip));
                intent.putExtra("loginmodelv4", model);
                intent.putExtra("loginType", loginType);
                view.getActivity().startActivityForResult(intent, 100);
            } else {
                // An unknown step with isPop "1" falls back to fetchTicket, the same as no step at
                // all.
                fetchTicket(model, loginType);
            }
        } else {
            //不需要跳出时直接进入登录流程
            fetchTicket(model, loginType);
        }

    }

    private void fetchTicket(final LoginModelV4 model, int loginType) {

        // syncCode and fp come from the login model and are also kept in TicketLoginCallback for
        // the final loginSuccessV4 call.
        final String syncCode = model.syncCode;
        final String fp = model.fp;
        // The session's ticket goes with the request; UserInfoCallback later hands on the one
        // the answer left in UserCenterConfig.ticket.
        UserCenterRequest ticketRequest = UserCenter2345Manager.getInstance().getTicket(syncCode, fp, UserCenterConfig.ticket);
        if (ticketRequest == null) {
            // When the ticket request cannot be built, the failure is reported by type: 4 and 5
            // through thirdCallback, 2 as an "inputyzm" event, 3 as "mm" and any other type as
            // "phone".
            if (loginType == 5 || loginType == 4) {
                if (thirdCallback != null) thirdCallback.onFailed(-1, true);
            } else if (loginType == 2) {
                UcLoginStatisticsUtils.sendLoginPageEvent("inputyzm", "yzm", "failed", "", "");
            } else {
                if (view != null) {
                    view.reportEvent(loginType == 3 ? "mm" : "phone", "failed");
                }
            }
            return;
        }
        // TicketLoginCallback continues the login and reads view and thirdCallback from this
        // presenter when the answer arrives, so a release before then changes what it can report.
        ticketRequest.execute(new TicketLoginCallback(this, loginType, fp, syncCode));
    }

    @Override
    public List<String> getLoginTypes() {
        List<String> loginTypes = new ArrayList<>();
        try {
            List<Enum<UcLoginType>> types = UserCenterConfig.getLoginType();
            if (types != null && types.size() > 0) {
                // Each configured entry is matched to a known UcLoginType by enum name and its
                // type name added, keeping config order and any duplicates.
                for (Enum<UcLoginType> configured : types) {
                    for (UcLoginType known : UcLoginType.values()) {
                        if (TextUtils.equals(configured.name(), known.name())) {
                            loginTypes.add(known.getTypeName());
                        }
                    }
                }

                // Falls back to the PHONE type alone when nothing matched, when the config is null
                // or empty, or when anything throws; example: a null config gives a one-item list.
                if (loginTypes.size() == 0) {
                    loginTypes.add(UcLoginType.PHONE.getTypeName());
                }
            } else {
                loginTypes.add(UcLoginType.PHONE.getTypeName());
            }

        } catch (Exception e) {
            e.printStackTrace();
            // clear drops any names added before the exception, so the result is exactly the PHONE
            // type.
            loginTypes.clear();
            loginTypes.add(UcLoginType.PHONE.getTypeName());
        }
        return loginTypes;
    }

    /**
     * 创建默认的登录控制类，协议点击交给onAgreementClick处理
     *
     * @return 返回创建的登录控制类
     */
    private LoginFallback createFallback() {
        return new LoginFallback() {

            @Override
            public void handleAgreementClick(String url, String title) {
                // Agreement clicks from the default fallback reach onAgreementClick with the url
                // and title as received.
                LoginPresenterImpl.this.onAgreementClick(url, title);
            }

            @Override
            public void onRelease() {

            }
        };
    }
}
