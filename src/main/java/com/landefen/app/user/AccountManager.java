/*
 * Holds the app's single connection to the user-center SDK and keeps local login state in step
 * with it. init runs initSdk once. initSdk builds the SDK config from saved session values and
 * registers callbacks that clear local user data on a status failure or an account cancel.
 * autoLogin, login and notifyLoginResult each call init first if setup has not yet succeeded.
 * After a login succeeds, the ticket is saved, passed to updateAccountV4, added as a request
 * header and stored with the user. Results reach the rest of the app as SignInResultEvent posts on
 * the default EventBus.
 */
package com.landefen.app.user;

import android.app.Application;
import android.graphics.Color;
import android.text.TextUtils;

import com.landefen.app.account.event.SignInResultEvent;
import com.landefen.app.library.http.RequestHelper;
import com.landefen.app.library.util.AppContextHolder;
import com.landefen.app.os.ActivityMonitor;
import com.landefen.app.os.AppConfig;
import com.landefen.app.permission.PermissionHelper;
import com.landefen.app.support.log.AppLogger;
import com.landefen.app.support.toast.ToastUtil;
import com.zendevan.AutoLoginCallback;
import com.zendevan.UcInitCallBack;
import com.zendevan.UserAccountCancelCallback;
import com.zendevan.UserCenterSDK;
import com.zendevan.callback.ILoginCallBack;
import com.zendevan.callback.ILoginStatusFailureCallBack;
import com.zendevan.callback.UserLoginOutRequestCallBack;
import com.zendevan.config.UcDefaultConfig;
import com.zendevan.library1.model.UcLoginType;
import com.zendevan.library1.model.User;
import com.zendevan.library1.util.DataUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class AccountManager {
    private static final String TAG = "AccountManager";

    private static AccountManager instance;
    /**
     * login sets this after opening the login screen. The success callback clears it and posts a
     * SignInResultEvent only while it is set.
     */
    public static boolean loginRequested;
    /**
     * Becomes true only when initSdk returns without throwing, so a failed setup is tried again on
     * the next init.
     */
    private boolean initialized = false;

    private AccountManager() {
    }

    /**
     * Creates the single instance lazily; the lock stops two threads that both see null from each
     * building one.
     */
    public static AccountManager getInstance() {
        if (instance == null) {
            synchronized (AccountManager.class) {
                if (instance == null) {
                    instance = new AccountManager();
                }
            }
        }
        return instance;
    }

    private void initSdk() {
        UcDefaultConfig.UiOption uiOptions = new UcDefaultConfig.UiOption()
                .setButtonTextColor(Color.WHITE)
                .setNeedLoginBackIcon(true)
                .setTitleAlignLeft(false);

        // The phone in UserPrefs and the syncCode, fp and ticket saved under the V4 keys are
        // passed into the config; autoLogin reads the same V4 keys.
        String phone = UserPrefs.getString(UserPrefs.KEY_PHONE);
        List<UcLoginType> loginTypes = new ArrayList<>();
        // Only one login type is enabled.
        loginTypes.add(UcLoginType.WX);

        String syncCode = DataUtil.getSharePreData(ActivityMonitor.getContext(), "syncCodeV4");
        String fp = DataUtil.getSharePreData(ActivityMonitor.getContext(), "fpV4");
        String ticket = DataUtil.getSharePreData(ActivityMonitor.getContext(), "ticketV4");
        UcDefaultConfig config = new UcDefaultConfig()
                .setUserCenterInfo("YOUR_USERCENTER_APP_ID", AppConfig.USERCENTER_KEY_2, AppConfig.USERCENTER_KEY_3, AppConfig.USERCENTER_KEY_1)
                .setUserInfoV4(phone, syncCode, fp, ticket)
                .setUiOptions(uiOptions)
                .setAppChannel(AppContextHolder.getChannel())
                .setLogEnable(false)
                .setFastVerifyEnable(false)
                .setNeedRequestPermission(false)
                .setLoginType(loginTypes)
                .setWeChatId("YOUR_WECHAT_APP_ID")
                .setAutoRequest(true);
        UserCenterSDK.getInstance().setSaveUserProtocolStatus(false, false);
        UserCenterSDK.getInstance().init((Application) ActivityMonitor.getContext(), config, new UcInitCallBack() {
            @Override
            public void initResult(int code, String message) {
                AppLogger.debug(TAG, "UserCenterSDK initResult code:" + code + " ,message:" + message);
            }

            @Override
            public void permissionRefused() {
            }
        });

        // On a status failure, local user data and the ticket header are dropped. No event is
        // posted and no SDK logout is sent.
        UserCenterSDK.getInstance().setLoginStatusFailureCallBack(new ILoginStatusFailureCallBack() {
            @Override
            public void onStatusFailure(int code, String message) {
                UserPrefs.clearUserInfo();
                RequestHelper.removeHeader(UserPrefs.KEY_DRAW_TICKET);
            }
        });

        // An account cancel goes through logout, which also asks the SDK to log out.
        UserCenterSDK.getInstance().setAccountCallback(new UserAccountCancelCallback() {
            @Override
            public void onAccountCancel() {
                AccountManager.this.logout();
            }
        });
    }

    public void autoLogin() {
        if (!initialized) {
            init();
        }

        AppLogger.debug(TAG, "autoLogin: ");
        // With no saved V4 value and a pass id of 0, there is nothing to resume: autoLogin does
        // nothing and posts no event.
        if (UserPrefs.hasLocalSession()) {
            // The callback is registered before the autoLogin call below, so the SDK already holds
            // it when a result comes back.
            UserCenterSDK.getInstance().setAutoLoginCallback(new AutoLoginCallback() {
                @Override
                public void autoLoginFailResult(int code, String message) {
                    AccountManager.this.logout();

                    SignInResultEvent event = new SignInResultEvent();
                    event.setSuccess(false);
                    EventBus.getDefault().post(event);

                }

                @Override
                public void autoLoginResultSuccess(int loginStatus, String cookie, String syncCode, String fp, String ticket, User user) {
                    // Status 0 counts as success and 1 as failure. Any other status leaves local
                    // data untouched and posts no event.
                    if (loginStatus == 0) {
                        // The ticket is saved, handed to the SDK with the other session values,
                        // and sent as a header on later requests, in the same order as login's
                        // success path.
                        UserPrefs.putString(UserPrefs.KEY_DRAW_TICKET, ticket);
                        UserCenterSDK.getInstance().updateAccountV4(ActivityMonitor.getContext(), fp, syncCode, ticket, cookie);

                        RequestHelper.addHeader(UserPrefs.KEY_DRAW_TICKET, ticket);
                        UserPrefs.saveUser(user);

                        SignInResultEvent event = new SignInResultEvent();
                        event.setSuccess(true);
                        EventBus.getDefault().post(event);
                    } else if (1 == loginStatus) {

                        AccountManager.this.logout();

                        SignInResultEvent event = new SignInResultEvent();
                        event.setSuccess(false);
                        EventBus.getDefault().post(event);
                    }

                }
            });

            // The cookie is read only here; initSdk uses the other three keys.
            String cookie = DataUtil.getSharePreData(ActivityMonitor.getContext(), "Cookie");
            String syncCode = DataUtil.getSharePreData(ActivityMonitor.getContext(), "syncCodeV4");
            String fp = DataUtil.getSharePreData(ActivityMonitor.getContext(), "fpV4");
            String ticket = DataUtil.getSharePreData(ActivityMonitor.getContext(), "ticketV4");
            UserCenterSDK.getInstance().autoLogin(ActivityMonitor.getContext(), cookie, syncCode, fp, ticket);
        }
    }

    public void finishLoginActivity() {
        UserCenterSDK.getInstance().finishLoginActivity();
    }

    public void init() {
        if (initialized) {
            return;
        }

        // Any Throwable from setup is printed and swallowed, leaving initialized false; the
        // calling method still goes on to its SDK call.
        try {
            initSdk();
            initialized = true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void notifyLoginResult(boolean isBackgroundLogin, boolean success) {
        if (!initialized) {
            init();
        }
        UserCenterSDK.getInstance().onBusinessLoginResult(isBackgroundLogin, success);
    }

    public void logout() {
        // The toast is shown before the SDK call, whatever its result.
        ToastUtil.showShort("\u5df2\u9000\u51fa\u767b\u5f55");
        // Local data and the ticket header are cleared at once, before the server answers; on
        // success they are cleared again.
        UserPrefs.clearUserInfo();
        RequestHelper.removeHeader(UserPrefs.KEY_DRAW_TICKET);
        UserCenterSDK.getInstance().loginOut(new UserLoginOutRequestCallBack() {
            @Override
            public void onFail(int code, String message) {
                // A failure only shows the SDK's message; local data stays cleared by the steps
                // above.
                if (!TextUtils.isEmpty(message)) {
                    ToastUtil.showShort(message);
                }
            }

            @Override
            public void onResult(boolean success) {
                if (success) {
                    // signOut runs only after the SDK reports that the logout succeeded.
                    UserCenterSDK.getInstance().signOut();
                    RequestHelper.removeHeader(UserPrefs.KEY_DRAW_TICKET);
                    UserPrefs.clearUserInfo();
                }
            }
        });
    }

    public void login() {
        if (!initialized) {
            init();
        }

        UserCenterSDK.getInstance().toLoginActivity(ActivityMonitor.getContext(), false, false, new ILoginCallBack() {
            @Override
            public void onProtocolClick(String url) {
                // The url from the SDK is ignored, and the app opens its own pages instead.
                PermissionHelper.openUserAgreement();
            }

            @Override
            public void onPrivacyClick(String url) {
                PermissionHelper.openPrivacyPolicy();
            }

            @Override
            public void onOperatorProtocolClick(String protocolName, String protocolUrl) {
            }

            @Override
            public void onLoginSuccessV4(String cookie, String fp, String syncCode, String ticket, User user, int loginType) {
                //登录成功
                UserPrefs.putString(UserPrefs.KEY_DRAW_TICKET, ticket);
                UserCenterSDK.getInstance().updateAccountV4(ActivityMonitor.getContext(), fp, syncCode, ticket, cookie);

                RequestHelper.addHeader(UserPrefs.KEY_DRAW_TICKET, ticket);
                UserPrefs.saveUser(user);
                AccountManager.getInstance().finishLoginActivity();
                // Reports a successful login to the SDK with isBackgroundLogin false.
                AccountManager.getInstance().notifyLoginResult(false, true);

                // Success is re-checked through hasLocalSession instead of being assumed. If the
                // SDK saved no V4 value and the user's pass id is 0, a failure event is posted
                // even here.
                if (loginRequested) {
                    loginRequested = false;
                    if (UserPrefs.hasLocalSession()) {
                        SignInResultEvent event = new SignInResultEvent();
                        event.setSuccess(true);
                        EventBus.getDefault().post(event);

                    } else {
                        SignInResultEvent event = new SignInResultEvent();
                        event.setSuccess(false);
                        EventBus.getDefault().post(event);
                    }
                }
            }
        });

        // Set after toLoginActivity returns; the success callback reads it when the user finishes
        // logging in.
        loginRequested = true;
    }

}
