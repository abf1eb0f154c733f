/*
 * Receives the ticket answer that fetchTicket requests and, when the ticket is accepted, derives a
 * token and asks for the user's info with a UserInfoCallback, which then finishes the login. The
 * presenter, login type, fp and syncCode are kept in fields for that callback. Failures are
 * reported by login type: through the presenter's thirdCallback for types 4 and 5, and through the
 * presenter's view for the others.
 */
package com.zendevan.login;

import com.zendevan.UserCenterSDK;
import com.zendevan.library1.util.ToastUtils;
import com.zendevan.util.TokenUtils;
import com.zendevan.library1.UserCenterConfig;
import com.zendevan.library1.model.CommonV4Response;
import com.zendevan.library1.model.TicketModelV4;
import com.zendevan.library1.network.callback.JsonCallback;
import com.zendevan.library1.statistics.UcLoginStatisticsUtils;
import com.zendevan.library1.util.StringUtils;
import com.zendevan.library1.util.UcLog;

class TicketLoginCallback extends JsonCallback {
    /**
     * These fields are read by UserInfoCallback as well as here.
     */
    final int loginType;
    final String fp;
    final String syncCode;
    final LoginPresenterImpl presenter;

    TicketLoginCallback(LoginPresenterImpl presenter, int loginType, String fp, String syncCode) {
        this.presenter = presenter;
        this.loginType = loginType;
        this.fp = fp;
        this.syncCode = syncCode;
    }

    @Override
    public void onResponse(Object o) {
        // JsonCallback hands over a raw Object, which is cast to the ticket response and passed
        // on.
        handleTicketResponse((CommonV4Response<TicketModelV4>) o);
    }

    @Override
    public void onError(Exception e) {
        super.onError(e);
        UcLog.i("login getUserInfo onError----> " + (e == null ? "" : e.getMessage()));
        // Types 4 and 5 leave the dismissal to thirdCallback.onFailed, which closes both loading
        // indicators itself.
        if (loginType == 5 || loginType == 4) {
            if (presenter.thirdCallback != null)
                presenter.thirdCallback.onFailed(-1, true);
        } else {
            presenter.dismissLoading();
            if (presenter.view != null) {
                presenter.view.showError(-1, "");
                if (loginType == 2) {
                    UcLoginStatisticsUtils.sendLoginPageEvent("inputyzm", "yzm", "failed", "", "");
                } else {
                    presenter.view.reportEvent(loginType == 3 ? "mm" : "phone", "failed");
                }
            }
        }
    }

    public void handleTicketResponse(CommonV4Response<TicketModelV4> response) {
        // The base onResponse runs first, then the loading view closes whatever the outcome.
        super.onResponse(response);
        presenter.dismissLoading();
        if (response == null) {
            if (presenter.view != null) {
                presenter.view.reportEvent("hqyzm", "failed");
            }
            thirdFailed(-1, true);
        } else if (response.code == 200) {
            if (presenter.view != null) {
                TicketModelV4 data = response.data;
                // handleTicket decides from the token status, ticket status and ticket whether the
                // login may go on; false ends it with a toast and no user-info request.
                if (!UserCenterSDK.getInstance().handleTicket(data.tokenStatus, data.ticketStatus, data.ticket)) {
                    ToastUtils.showFailureMessage(presenter.view.getActivity(), "身份验证失效，请重新登录！");
                    thirdFailed(-1, false);
                    return;
                }
                String responseCookie = response.data.i;
                // The cookie from the answer is preferred; when it is empty the stored
                // UserCenterConfig.cookie is used and the token is derived from that.
                String cookie = StringUtils.isEmpty(responseCookie)? UserCenterConfig.cookie: responseCookie;
                final String token = TokenUtils.getToken(cookie);

                // The user-info request is sent only while the view exists; with a null view a 200
                // answer ends here without any report.
                UserCenterSDK.getInstance().requestUserInfoV4(new UserInfoCallback(this, token));
            }

        } else {
            if (presenter.view != null) {
                presenter.view.showError(response.code, response.message);
            }
            thirdFailed(response.code, false);
        }

    }

    // Types 4 and 5 wait for their result on the presenter's thirdCallback; forLogin false when
    // the user has already been shown why.
    private void thirdFailed(int code, boolean forLogin) {
        if ((loginType == 5 || loginType == 4) && presenter.thirdCallback != null) {
            presenter.thirdCallback.onFailed(code, forLogin);
        }
    }
}
