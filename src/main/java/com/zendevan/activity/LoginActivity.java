/*
 * Shows the login form and hands every action to LoginPresenterImpl, while itself serving as the
 * presenter's LoginView: the presenter calls back to check input and the agreement tick, show
 * loading, tips and errors, start the code countdown and close the page. Follow-up steps return
 * through onActivityResult, where a bound or skippable step resumes the login through
 * processLoginResult. A static weak reference to the open screen lets
 * UserCenterSDK.finishLoginActivity close it from outside without keeping it alive.
 */
package com.zendevan.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.zendevan.ButtonStyleHelper;
import com.zendevan.R;
import com.zendevan.TitleBarView;
import com.zendevan.UserCenterSDK;
import com.zendevan.library1.model.LoginModelV4;
import com.zendevan.library1.model.UcLoginType;
import com.zendevan.library1.statistics.UcLoginStatisticsUtils;
import com.zendevan.library1.util.DataUtil;
import com.zendevan.login.LoginFallback;
import com.zendevan.login.LoginPresenterImpl;
import com.zendevan.ui.base.BaseActivity;
import com.zendevan.view.login.LoginView;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * The login screen: phone + SMS code, account + password, the third-party logins the config
 * enables and the agreement links, driven by LoginPresenterImpl.
 */
public class LoginActivity extends BaseActivity implements LoginView {
    /**
     * Points at the latest login screen and is replaced in onViewInitialized; being weak, it never
     * keeps a closed screen in memory.
     */
    private static WeakReference<LoginActivity> current = new WeakReference<>(null);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LoginPresenterImpl presenter;
    private EditText phoneEdit;
    private EditText codeEdit;
    private EditText accountEdit;
    private EditText passwordEdit;
    private Button sendCodeButton;
    private CheckBox agreementCheck;
    private ProgressDialog loading;
    /**
     * Seconds left before the send button works again; the countdown runnable reads and lowers it.
     */
    private int countdown;

    /** Closes the login screen that is open, if any. */
    public static void finishCurrent() {
        LoginActivity activity = current.get();
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    protected int provideContentView() {
        return R.layout.activity_login_belongto_uc2345;
    }

    @Override
    protected void onViewInitialized() {
        current = new WeakReference<>(this);
        TitleBarView titleBar = findViewById(R.id.title_bar);
        titleBar.setTitle("登录");
        titleBar.setBtnRightVisibility(View.GONE);
        titleBar.getBtnLeft().setOnClickListener(v -> finish());
        phoneEdit = findViewById(R.id.et_phone);
        codeEdit = findViewById(R.id.et_code);
        accountEdit = findViewById(R.id.et_account);
        passwordEdit = findViewById(R.id.et_password);
        sendCodeButton = findViewById(R.id.btn_send_code);
        agreementCheck = findViewById(R.id.cb_agreement);
        // Pre-fills the last phone and account from preferences.
        phoneEdit.setText(DataUtil.getSharePreData(this, "KEY_LOGIN_PHONEv3"));
        accountEdit.setText(DataUtil.getSharePreData(this, "KEY_LOGIN_ACCOUNTv3"));
        UserCenterSDK sdk = UserCenterSDK.getInstance();
        // When saving is on, a stored "1" ticks the box and anything else leaves it clear;
        // otherwise the SDK's default tick is used.
        agreementCheck.setChecked(sdk.isSaveUserProtocolStatus()
                ? "1".equals(DataUtil.getSharePreData(this, "KEY_USER_PROTOCOL")) : sdk.isUserProtocolChecked());
        ButtonStyleHelper.apply(this, findViewById(R.id.btn_login_phone));
        ButtonStyleHelper.apply(this, findViewById(R.id.btn_login_password));
        presenter = new LoginPresenterImpl(this);
        // The WeChat and QQ buttons show only when the presenter lists their login type.
        List<String> types = presenter.getLoginTypes();
        findViewById(R.id.btn_login_wx).setVisibility(types.contains(UcLoginType.WX.getTypeName()) ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_login_qq).setVisibility(types.contains(UcLoginType.QQ.getTypeName()) ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void bindEvent() {
        // The phone is read at tap time; the other arguments stay empty or null for a plain login
        // code.
        sendCodeButton.setOnClickListener(v -> presenter.sendVerifyCode(this, getPhone(), "", null, null));
        findViewById(R.id.btn_login_phone).setOnClickListener(v -> presenter.loginByPhoneCode(getPhone(), codeEdit.getText().toString().trim()));
        findViewById(R.id.btn_login_password).setOnClickListener(v -> presenter.loginByPassword(this, 0));
        findViewById(R.id.btn_login_wx).setOnClickListener(v -> presenter.loginWithWeixin(this));
        findViewById(R.id.btn_login_qq).setOnClickListener(v -> presenter.loginWithQq(this));
        findViewById(R.id.tv_protocol).setOnClickListener(v -> presenter.onAgreementClick(
                getString(R.string.uc_login_protocol_str), getString(R.string.login_user_protocol_title)));
        findViewById(R.id.tv_privacy).setOnClickListener(v -> presenter.onAgreementClick(
                getString(R.string.uc_login_privacy_str), getString(R.string.login_privacy_title)));
        // The tick is stored only when saving is on, including when the agreement dialog ticks the
        // box for the user.
        agreementCheck.setOnCheckedChangeListener((v, checked) -> {
            if (UserCenterSDK.getInstance().isSaveUserProtocolStatus()) {
                DataUtil.setStringToSharedPre(this, "KEY_USER_PROTOCOL", checked ? "1" : "0");
            }
        });
    }

    @Override
    protected void performDataRequest() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.checkLoading();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The presenter sees every result first; the lines below only add the resumption of the
        // follow-up steps.
        presenter.onActivityResult(requestCode, resultCode, data);
        // The bind-phone (105) and set-password (100) steps hand the login back; it goes on
        // unless the step was left undone where it could not be skipped.
        if ((requestCode == 100 || requestCode == 105) && resultCode == RESULT_OK && data != null
                && data.getBooleanExtra("canSkip", false)) {
            // For example, requestCode 105 with RESULT_OK and canSkip true resumes the login with
            // the returned model and type, while canSkip false, a missing model or another code
            // does nothing more here.
            LoginModelV4 model = (LoginModelV4) data.getSerializableExtra("loginmodelv4");
            if (model != null) {
                model.processData = null;
                presenter.processLoginResult(model, data.getIntExtra("loginType", 0));
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending countdown ticks so none touches the views after destroy, and dismisses the
        // dialog so no window stays attached to a finished activity.
        handler.removeCallbacksAndMessages(null);
        dismissLoading();
        presenter.release();
        // Cleared only if it still points here, since a newer login screen may already have
        // replaced it.
        if (current.get() == this) {
            current.clear();
        }
    }

    @Override
    public boolean checkBeforeLogin(boolean showDialog, LoginFallback fallback) {
        // A ticked box passes at once. Otherwise the result is always false; with showDialog,
        // agreeing ticks the box and calls fallback.proceed so the presenter can retry, and
        // cancelling does nothing.
        if (agreementCheck.isChecked()) {
            return true;
        }
        if (showDialog) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.uc_login_agreement_tip)
                    .setPositiveButton("同意", (d, which) -> {
                        agreementCheck.setChecked(true);
                        if (fallback != null) {
                            fallback.proceed();
                        }
                    })
                    .setNegativeButton(R.string.uc_dialog_cancel, null)
                    .show();
        }
        return false;
    }

    @Override
    public boolean checkPasswordInput() {
        if (TextUtils.isEmpty(getAccount())) {
            showTip("请输入账号");
            return false;
        }
        if (TextUtils.isEmpty(getPassword())) {
            showTip("请输入密码");
            return false;
        }
        return true;
    }

    @Override
    public boolean checkPhoneInput() {
        // The same 11-digit rule as the bind screen: it must start with 1 and be all digits.
        if (!getPhone().matches("1\\d{10}")) {
            showTip("请输入正确的手机号");
            return false;
        }
        return true;
    }

    @Override
    public boolean checkCodeInput() {
        // The phone is checked first, so a bad number shows its own tip and the code is not looked
        // at.
        if (!checkPhoneInput()) {
            return false;
        }
        if (TextUtils.isEmpty(codeEdit.getText().toString().trim())) {
            showTip("请输入验证码");
            return false;
        }
        return true;
    }

    @Override
    public String getAccount() {
        return accountEdit.getText().toString().trim();
    }

    @Override
    public String getPassword() {
        // Unlike the account, the password is not trimmed, so its spaces count.
        return passwordEdit.getText().toString();
    }

    @Override
    public String getPhone() {
        return phoneEdit.getText().toString().trim();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void showLoading(String msg) {
        // Nothing is shown on a closing screen. One non-cancelable dialog is made lazily and
        // reused, with only its message changed.
        if (isFinishing()) {
            return;
        }
        if (loading == null) {
            loading = new ProgressDialog(this);
            loading.setCancelable(false);
        }
        loading.setMessage(msg);
        loading.show();
    }

    @Override
    public void dismissLoading() {
        if (loading != null) {
            loading.dismiss();
        }
    }

    @Override
    public void showError(int code, String msg) {
        // An empty message becomes the default login-failed tip.
        showTip(TextUtils.isEmpty(msg) ? "登录失败，请稍后重试" : msg);
    }

    @Override
    public void showTip(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void reportEvent(String widget, String action) {
        // Every event from this screen goes under the "dl" page.
        UcLoginStatisticsUtils.sendLoginPageEvent("dl", widget, action);
    }

    @Override
    public void reportEventWithCode(String widget, String action, String code) {
        UcLoginStatisticsUtils.sendLoginPageEvent("dl", widget, action, code, "");
    }

    /** The code went out: the send button waits 60 s. */
    @Override
    public void onCodeSent() {
        // The button shows 60s first, then counts down once a second to 1s; at 0 it is enabled
        // again with its original label, about 60 s after the code went out.
        countdown = 60;
        sendCodeButton.setEnabled(false);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (countdown > 0) {
                    // Post-decrement shows the current value and then lowers it, e.g. "60s" is
                    // shown while the counter becomes 59.
                    sendCodeButton.setText(countdown-- + "s");
                    handler.postDelayed(this, 1000);
                } else {
                    sendCodeButton.setEnabled(true);
                    sendCodeButton.setText("获取验证码");
                }
            }
        });
    }

    @Override
    public void onLoginSuccess() {
        // Only shows a tip; the presenter decides when the page closes through finishPage.
        showTip("登录成功");
    }

    @Override
    public void finishPage() {
        finish();
    }
}
