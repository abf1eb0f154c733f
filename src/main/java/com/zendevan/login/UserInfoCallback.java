/*
 * Finishes a login once the user's info arrives: for types 4 and 5 it hands the token, fp,
 * syncCode, the current UserCenterConfig.ticket and the user to the presenter's thirdCallback; for
 * other types it reports success to the SDK, saves the phone or account, updates the view and may
 * finish the page. All state is reached through the TicketLoginCallback it was built with.
 */
package com.zendevan.login;

import com.zendevan.UserCenterSDK;
import com.zendevan.callback.UserInfoRequestCallBack;
import com.zendevan.library1.UserCenterConfig;
import com.zendevan.library1.model.User;
import com.zendevan.library1.statistics.UcLoginStatisticsUtils;

class UserInfoCallback implements UserInfoRequestCallBack {
    final String token;
    final TicketLoginCallback ticketCallback;

    UserInfoCallback(TicketLoginCallback ticketCallback, String token) {
        this.ticketCallback = ticketCallback;
        this.token = token;
    }

    @Override
    public void onSuccess(User user) {
        // Types 4 and 5 get reporting and page closing from thirdCallback.onLoginSuccessV4, so
        // nothing else is done here for them.
        if (ticketCallback.loginType == 5 || ticketCallback.loginType == 4) {
            if (ticketCallback.presenter.thirdCallback != null) {
                ticketCallback.presenter.thirdCallback.onLoginSuccessV4(token, ticketCallback.fp,
                        ticketCallback.syncCode, UserCenterConfig.ticket, user, ticketCallback.loginType);
            }
        } else {
            // Without a registered login callback nothing is saved or reported, but autoFinish
            // below still applies.
            if (UserCenterSDK.getInstance().getLoginCallBack() != null) {
                UserCenterSDK.getInstance().loginSuccessV4(token, ticketCallback.fp, ticketCallback.syncCode,
                        UserCenterConfig.ticket, user, ticketCallback.loginType);
                // Type 2 saves the phone number and type 3 the account; other types save nothing.
                if (ticketCallback.loginType == 2) {
                    ticketCallback.presenter.savePhone();
                } else if (ticketCallback.loginType == 3) {
                    ticketCallback.presenter.saveAccount();
                }
                if (ticketCallback.presenter.view != null) {
                    ticketCallback.presenter.view.onLoginSuccess();
                    if (ticketCallback.loginType == 2) {
                        UcLoginStatisticsUtils.sendLoginPageEvent("inputyzm", "yzm", "success", "", "");
                    } else {
                        ticketCallback.presenter.view.reportEvent(ticketCallback.loginType == 3 ? "mm" : "phone", "success");
                    }
                }
            }

            if (UserCenterConfig.autoFinish) {
                if (ticketCallback.presenter.view != null) {
                    ticketCallback.presenter.dismissLoading();
                    ticketCallback.presenter.view.finishPage();
                }
            }
        }
    }

    @Override
    public void onFail(int errorCode, String message) {
        // For types 4 and 5 the error code goes to thirdCallback.onFailed with forLogin true,
        // which shows the login failure error.
        if (ticketCallback.loginType == 5 || ticketCallback.loginType == 4) {
            if (ticketCallback.presenter.thirdCallback != null)
                ticketCallback.presenter.thirdCallback.onFailed(errorCode, true);
        } else {
            ticketCallback.presenter.dismissLoading();
            if (ticketCallback.presenter.view != null) {
                // The user sees a generic error with code -1; the real error code goes only to the
                // events.
                ticketCallback.presenter.view.showError(-1, "");
                if (ticketCallback.loginType == 2) {
                    UcLoginStatisticsUtils.sendLoginPageEvent("inputyzm", "yzm", "failed", "" + errorCode, "");
                } else {
                    // For types other than 2 the error code itself is sent as the event's second
                    // argument in place of "failed".
                    ticketCallback.presenter.view.reportEvent(ticketCallback.loginType == 3 ? "mm" : "phone", "" + errorCode);
                }
            }
        }

    }
}
