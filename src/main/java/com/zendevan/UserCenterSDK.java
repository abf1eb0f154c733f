/*
 * Holds the user center's session in UserCenterConfig's static fields and in SharedPreferences,
 * behind one shared instance. init must run first: it keeps the application context and config,
 * copies the ids into UserCenterConfig, restores the cookie and starts the library. Login screens
 * report through loginSuccessV4 to the ILoginCallBack set by toLoginActivity. autoLogin chains a
 * server ticket check through handleTicket into requestUserInfoV4. loginOut and a rejected ticket
 * both end in signOut, which clears the four credentials that updateAccountV4 stores. Each
 * callback is a plain field, so every setter replaces the previous listener.
 */
package com.zendevan;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dalrevex.account.UserCenterHttpHelper;
import com.statistic2345.WlbStatistic;
import com.zendevan.activity.LoginActivity;
import com.zendevan.callback.ILoginCallBack;
import com.zendevan.callback.ILoginStatusFailureCallBack;
import com.zendevan.callback.UserInfoRequestCallBack;
import com.zendevan.callback.UserLoginOutRequestCallBack;
import com.zendevan.config.UcDefaultConfig;
import com.zendevan.library1.UserCenter2345Manager;
import com.zendevan.library1.UserCenterConfig;
import com.zendevan.library1.model.CommonV4Response;
import com.zendevan.library1.model.TicketModelV4;
import com.zendevan.library1.model.User;
import com.zendevan.library1.network.callback.JsonCallback;
import com.zendevan.library1.network.request.UserCenterRequest;
import com.zendevan.library1.statistics.UcLoginStatisticsUtils;
import com.zendevan.library1.util.DataUtil;
import com.zendevan.library1.util.UcLog;
import com.zendevan.util.TokenUtils;

/**
 * The user center's facade: init, the login screen, the session (ticket check, user info,
 * restore, logout) and the callbacks the app registers.
 */
public class UserCenterSDK {
    /**
     * Created eagerly when the class loads, so getInstance always returns this same object.
     */
    private static final UserCenterSDK INSTANCE = new UserCenterSDK();
    /**
     * Bound to the main looper, so runInMainThread posts here from any other thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Application context, null until init; signOut skips the preference removal while it is null.
     */
    private Context context;
    /**
     * A default config, so getUiOption has an object to read before init replaces it.
     */
    private UcDefaultConfig config = new UcDefaultConfig();
    /**
     * Set by toLoginActivity and handed to LoginActivity's flow through getLoginCallBack; each
     * toLoginActivity call replaces it.
     */
    private ILoginCallBack loginCallBack;
    private ILoginStatusFailureCallBack loginStatusFailureCallBack;
    private UserAccountCancelCallback accountCallBack;
    private AutoLoginCallback autoLoginCallback;
    private UserInfoChangedCallback userInfoChangedCallback;
    /**
     * Read by LoginActivity. When saving is on, the tick is stored under KEY_USER_PROTOCOL;
     * otherwise userProtocolChecked is the tick the screen starts with.
     */
    private boolean saveUserProtocolStatus;
    private boolean userProtocolChecked;

    public static UserCenterSDK getInstance() {
        return INSTANCE;
    }

    /**
     * Whether the login screen keeps the user's agreement tick between visits, and whether the tick
     * is set when nothing is kept.
     */
    public void setSaveUserProtocolStatus(boolean save, boolean checked) {
        saveUserProtocolStatus = save;
        userProtocolChecked = checked;
    }

    public boolean isSaveUserProtocolStatus() {
        return saveUserProtocolStatus;
    }

    public boolean isUserProtocolChecked() {
        return userProtocolChecked;
    }

    public void init(Application application, UcDefaultConfig config, UcInitCallBack callBack) {
        // The application context, not an activity, is kept, so the singleton holds nothing that
        // is tied to a screen.
        context = application.getApplicationContext();
        this.config = config;
        // The config values go into UserCenterConfig's static fields, which the request builders
        // read.
        UcLog.enabled = config.logEnable;
        UserCenterConfig.MID = config.appId;
        UserCenterConfig.PACKAGE_NAME = application.getPackageName();
        UserCenterConfig.setLoginType(config.loginTypes);
        UserCenterConfig.syncCode = config.syncCode;
        UserCenterConfig.fp = config.fp;
        UserCenterConfig.ticket = config.ticket;
        // Only the cookie is read back from preferences. fp, syncCode and ticket come from the
        // config, although updateAccountV4 also stores them under its own keys.
        UserCenterConfig.cookie = DataUtil.getSharePreData(context, "Cookie");
        UserCenter2345Manager.getInstance().setWlbClient(WlbStatistic.getAppClient(application)).init(application, 0);
        // The login config is fetched only when autoRequest is set, tagged with the app's version
        // name.
        if (config.autoRequest) {
            UserCenterHttpHelper.fetchLoginConfig(context, versionName(application));
        }
        // The callback is optional. It gets code 0 as soon as the setup calls above return; the
        // login-config fetch is not awaited.
        if (callBack != null) {
            callBack.initResult(0, "success");
        }
    }

    private static String versionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Falls back to the long version code as text when versionName is null, e.g. code 7
            // gives "7".
            return info.versionName != null ? info.versionName : String.valueOf(info.getLongVersionCode());
        } catch (Exception e) {
            // Any lookup failure yields an empty version name instead of stopping init.
            return "";
        }
    }

    public Context getContext() {
        return context;
    }

    public UcDefaultConfig.UiOption getUiOption() {
        return config.uiOption;
    }

    public ILoginCallBack getLoginCallBack() {
        return loginCallBack;
    }

    public void setLoginStatusFailureCallBack(ILoginStatusFailureCallBack callBack) {
        loginStatusFailureCallBack = callBack;
    }

    public void setAccountCallback(UserAccountCancelCallback callback) {
        accountCallBack = callback;
    }

    public UserAccountCancelCallback getAccountCallBack() {
        return accountCallBack;
    }

    public void setAutoLoginCallback(AutoLoginCallback callback) {
        autoLoginCallback = callback;
    }

    public UserInfoChangedCallback getUserInfoChangedCallback() {
        return userInfoChangedCallback;
    }

    /** No bind-phone callback is registered in this app, so there is none to drop. */
    public void clearBindPhoneCallback() {
    }

    public void runInMainThread(Runnable runnable) {
        // Runs synchronously on the main thread. From any other thread it is only queued, so the
        // caller returns before the runnable runs.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * Opens the login screen; the result goes to the callback. With autoFinish off the screen stays
     * until finishLoginActivity. The one-tap login (first argument) is switched off in this app.
     */
    public void toLoginActivity(Context context, boolean fastVerify, boolean autoFinish, ILoginCallBack callBack) {
        // autoFinish goes into the global UserCenterConfig rather than the intent, so the login
        // flow reads it from there.
        loginCallBack = callBack;
        UserCenterConfig.autoFinish = autoFinish;
        Intent intent = new Intent(context, LoginActivity.class);
        // Android needs FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-activity
        // context such as the application context.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public void finishLoginActivity() {
        // Does nothing when no login screen is open.
        LoginActivity.finishCurrent();
    }

    public void onBusinessLoginResult(boolean isBackgroundLogin, boolean success) {
        // Reports the login result to statistics, tagged "background" for a background login and
        // left empty otherwise.
        UcLoginStatisticsUtils.sendLoginPageEvent("yhzxdl", isBackgroundLogin ? "background" : "",
                success ? "success" : "failed");
    }

    /** Hands a finished login to the app. */
    public void loginSuccessV4(String token, String fp, String syncCode, String ticket, User user, int loginType) {
        // The credentials are set in memory only; updateAccountV4 is what persists them. They are
        // stored even when no login callback is registered.
        UserCenterConfig.fp = fp;
        UserCenterConfig.syncCode = syncCode;
        UserCenterConfig.ticket = ticket;
        if (loginCallBack != null) {
            loginCallBack.onLoginSuccessV4(token, fp, syncCode, ticket, user, loginType);
        }
    }

    /**
     * Accepts a ticket only when the server calls token and ticket valid ("1"); it is then the
     * session's ticket. Otherwise the device is signed out, the session reported as failed and the
     * login refused.
     */
    public boolean handleTicket(String tokenStatus, String ticketStatus, String ticket) {
        // All three conditions must hold. For example, tokenStatus "1" with ticketStatus "0" signs
        // out, reports -1 and returns false, and the ticket is not stored.
        if ("1".equals(tokenStatus) && "1".equals(ticketStatus) && !TextUtils.isEmpty(ticket)) {
            UserCenterConfig.ticket = ticket;
            return true;
        }
        // Signing out comes before the report, so the failure listener already sees cleared
        // credentials.
        signOut();
        if (loginStatusFailureCallBack != null) {
            loginStatusFailureCallBack.onStatusFailure(-1, "身份验证失效，请重新登录！");
        }
        return false;
    }

    /** Fetches the signed-in user with the session's ticket. */
    public void requestUserInfoV4(final UserInfoRequestCallBack callBack) {
        // The request uses the session's current ticket. A null request fails at once with -1;
        // callBack must be non-null, since every path calls it.
        UserCenterRequest request = UserCenter2345Manager.getInstance().userInfoV4(UserCenterConfig.ticket);
        if (request == null) {
            callBack.onFail(-1, "请先登录");
            return;
        }
        request.execute(new JsonCallback<CommonV4Response<User>>() {
            @Override
            public void onResponse(CommonV4Response<User> response) {
                // Success needs a response, a success flag and data. A null response maps to code
                // -1 with an empty message; otherwise the server's code and message are passed on.
                if (response != null && response.isSuccess() && response.data != null) {
                    callBack.onSuccess(response.data);
                } else {
                    callBack.onFail(response == null ? -1 : response.code, response == null ? "" : response.message);
                }
            }

            @Override
            public void onError(Exception e) {
                super.onError(e);
                // A network error reaches the caller as -1 with an empty message.
                callBack.onFail(-1, "");
            }
        });
    }

    /** Stores the session's credentials, for the requests and for the next start. */
    public void updateAccountV4(Context context, String fp, String syncCode, String ticket, String cookie) {
        // Sets each credential both in memory and in preferences; the Cookie key is the one init
        // reads back on the next start.
        UserCenterConfig.fp = fp;
        UserCenterConfig.syncCode = syncCode;
        UserCenterConfig.ticket = ticket;
        UserCenterConfig.cookie = cookie;
        DataUtil.setStringToSharedPre(context, "fpV4", fp);
        DataUtil.setStringToSharedPre(context, "syncCodeV4", syncCode);
        DataUtil.setStringToSharedPre(context, "ticketV4", ticket);
        DataUtil.setStringToSharedPre(context, "Cookie", cookie);
    }

    /**
     * Resumes a stored session: the server checks it and hands out a new ticket, then the user is
     * fetched. The result goes to the AutoLoginCallback.
     */
    public void autoLogin(Context context, final String cookie, final String syncCode, final String fp, String ticket) {
        // The callback is captured once, so a later setAutoLoginCallback does not redirect this
        // request.
        final AutoLoginCallback callback = autoLoginCallback;
        UserCenterRequest request = UserCenter2345Manager.getInstance().getTicketAutoLogin(cookie, syncCode, fp, ticket);
        if (request == null) {
            if (callback != null) {
                callback.autoLoginFailResult(-1, "");
            }
            return;
        }
        request.execute(new JsonCallback<CommonV4Response<TicketModelV4>>() {
            @Override
            public void onResponse(CommonV4Response<TicketModelV4> response) {
                // With no callback the response is dropped before handleTicket runs, so no ticket
                // is stored and nothing is signed out.
                if (callback == null) {
                    return;
                }
                if (response == null) {
                    callback.autoLoginFailResult(-1, "");
                    return;
                }
                TicketModelV4 data = response.data;
                // A non-success response, missing data or a rejected ticket all report loginStatus
                // 1 with the original credentials and no ticket or user. Only the rejected ticket
                // has also signed out and fired the status-failure callback, because handleTicket
                // is not reached in the other two cases.
                if (!response.isSuccess() || data == null || !handleTicket(data.tokenStatus, data.ticketStatus, data.ticket)) {
                    callback.autoLoginResultSuccess(1, cookie, syncCode, fp, null, null);
                    return;
                }
                // The token is built from the response's i field when it is non-empty, else from
                // the stored cookie.
                final String token = TokenUtils.getToken(TextUtils.isEmpty(data.i) ? cookie : data.i);
                // syncCode and fp are restored before the user request; handleTicket has already
                // stored the new ticket.
                UserCenterConfig.syncCode = syncCode;
                UserCenterConfig.fp = fp;
                requestUserInfoV4(new UserInfoRequestCallBack() {
                    @Override
                    public void onSuccess(User user) {
                        // loginStatus 0 carries the derived token in the cookie position and the
                        // ticket that handleTicket stored.
                        callback.autoLoginResultSuccess(0, token, syncCode, fp, UserCenterConfig.ticket, user);
                    }

                    @Override
                    public void onFail(int code, String message) {
                        // A failed user fetch is reported as a failure, not as loginStatus 1, and
                        // the ticket just stored stays set.
                        callback.autoLoginFailResult(code, message);
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                super.onError(e);
                if (callback != null) {
                    callback.autoLoginFailResult(-1, String.valueOf(e.getMessage()));
                }
            }
        });
    }

    /** Ends the session on the server; the device is signed out whatever the server answers. */
    public void loginOut(final UserLoginOutRequestCallBack callBack) {
        // The request is built from the current credentials before signOut clears them; swapping
        // these two steps would send nulls.
        UserCenterRequest request = UserCenter2345Manager.getInstance()
                .loginOut(UserCenterConfig.syncCode, UserCenterConfig.fp, UserCenterConfig.ticket);
        // The local sign-out happens before the request runs, so the device is signed out even if
        // the request is null or fails.
        signOut();
        if (request == null) {
            callBack.onFail(-1, "");
            return;
        }
        request.execute(new JsonCallback<CommonV4Response<Void>>() {
            @Override
            public void onResponse(CommonV4Response<Void> response) {
                // A null response gives onResult(false), a server error gives onFail with the
                // server's code, and a network error gives -1 with a fixed message.
                if (response == null) {
                    callBack.onResult(false);
                } else if (response.isSuccess()) {
                    callBack.onResult(true);
                } else {
                    callBack.onFail(response.code, response.message);
                }
            }

            @Override
            public void onError(Exception e) {
                super.onError(e);
                callBack.onFail(-1, "网络出错，请稍后再试");
            }
        });
    }

    /** Forgets the session's credentials. */
    public void signOut() {
        // The in-memory credentials are always cleared; the stored copies are removed only after
        // init has set the context.
        UserCenterConfig.fp = null;
        UserCenterConfig.syncCode = null;
        UserCenterConfig.ticket = null;
        UserCenterConfig.cookie = null;
        if (context != null) {
            DataUtil.remove(context, "fpV4", "syncCodeV4", "ticketV4", "Cookie");
        }
    }
}
