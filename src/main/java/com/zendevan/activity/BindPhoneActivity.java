/*
 * onHandleArguments reads the mode and the login state; then the views are set up and the events
 * bound. Sending a code passes a captcha check first and only then asks the server, while
 * submitting picks the change or bind request by bindType. Both requests use the login model's
 * syncCode and fp when a model was passed, else the session's. Back, both title buttons and a
 * successful bind all leave through finishWithResult, which builds the v4 result.
 */
package com.zendevan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.zendevan.ButtonStyleHelper;
import com.zendevan.R;
import com.zendevan.TitleBarView;
import com.zendevan.captcha.CaptchaCallback;
import com.zendevan.captcha.CaptchaConfig;
import com.zendevan.captcha.CaptchaManager;
import com.zendevan.library1.UserCenter2345Manager;
import com.zendevan.library1.UserCenterConfig;
import com.zendevan.library1.model.CommonV4Response;
import com.zendevan.library1.model.LoginModelV4;
import com.zendevan.library1.network.callback.JsonCallback;
import com.zendevan.library1.network.request.UserCenterRequest;
import com.zendevan.library1.util.ContextUtils;
import com.zendevan.ui.base.BaseActivity;
import com.zendevan.library1.util.ToastUtils;
import com.zendevan.view.ErrorDialog;

/**
 * Binds a phone to the account (bindType 1; asked for after login in v4 mode) or binds the new
 * phone when the bound one is changed (bindType 2, with the token of the old-phone check). In v4
 * mode it returns RESULT_OK with the login model, the login type and canSkip (the login goes on).
 */
public class BindPhoneActivity extends BaseActivity {
    private int bindType;
    private boolean isV4;
    private boolean canSkip;
    private LoginModelV4 loginModel;
    private int loginType;
    private String token;
    private EditText phoneEdit;
    private EditText codeEdit;
    private Button sendCodeButton;
    private TitleBarView titleBar;

    @Override
    protected void onHandleArguments(@NonNull Bundle arguments) {
        super.onHandleArguments(arguments);
        // Missing arguments default to bind mode, no v4, no skipping, login type 0 and an empty
        // token; loginModel stays null when none was passed.
        bindType = arguments.getInt("bindType", 1);
        isV4 = arguments.getBoolean("isV4", false);
        canSkip = arguments.getBoolean("canSkip", false);
        loginModel = (LoginModelV4) arguments.getSerializable("loginmodelv4");
        loginType = arguments.getInt("loginType", 0);
        token = arguments.getString("token", "");
    }

    @Override
    protected int provideContentView() {
        return R.layout.activity_bind_phone_belongto_uc2345;
    }

    @Override
    protected void onViewInitialized() {
        titleBar = findViewById(R.id.title_bar);
        // bindType 2 gets the change-phone title; any other value gets the bind title.
        titleBar.setTitle(bindType == 2 ? "更换手机号" : "绑定手机号");
        titleBar.setBtnRightVisibility(View.GONE);
        // The right button shows "skip" only in v4 mode when skipping is allowed; setBtnRightText
        // makes it visible after the line above hid it.
        if (isV4 && canSkip) {
            titleBar.setBtnRightText("跳过");
        }
        phoneEdit = findViewById(R.id.et_phone);
        codeEdit = findViewById(R.id.etVerifyCode);
        sendCodeButton = findViewById(R.id.btnPhoneSendBindCode);
        ButtonStyleHelper.apply(this, findViewById(R.id.btnNext));
    }

    @Override
    protected void bindEvent() {
        // The left and right buttons, like back, finish without a bind. In v4 mode the result's
        // canSkip then equals the passed canSkip, so the login goes on only if skipping was
        // allowed.
        titleBar.getBtnLeft().setOnClickListener(v -> finishWithResult(false));
        titleBar.getBtnRight().setOnClickListener(v -> finishWithResult(false));
        sendCodeButton.setOnClickListener(v -> sendCode());
        findViewById(R.id.btnNext).setOnClickListener(v -> submit());
    }

    @Override
    protected void performDataRequest() {
    }

    @Override
    public void onBackPressed() {
        finishWithResult(false);
    }

    /**
     * During login the model carries the pending syncCode before the session is stored; without a
     * model the session's value is used.
     */
    private String syncCode() {
        return loginModel != null ? loginModel.syncCode : UserCenterConfig.syncCode;
    }

    private String fp() {
        return loginModel != null ? loginModel.fp : UserCenterConfig.fp;
    }

    private void sendCode() {
        final String phone = phoneEdit.getText().toString().trim();
        // An 11-digit number starting with 1: "13800000000" passes, while a 10-digit number or one
        // starting with 2 is refused before any captcha.
        if (!phone.matches("1\\d{10}")) {
            ToastUtils.showToast(this, "请输入正确的手机号");
            return;
        }
        CaptchaManager.getInstance().verify(this, CaptchaConfig.create("BindPhoneActivity"), new CaptchaCallback() {
            @Override
            public void onSuccess(String validate, boolean exitAfterSuccess) {
                // The code type is "newBind" when changing the phone and "bind" otherwise. The
                // token (empty unless passed) and the captcha's parameters go with it.
                UserCenterRequest request = UserCenter2345Manager.getInstance().sendBindCodeForSdkV4(syncCode(), fp(),
                        bindType == 2 ? "newBind" : "bind", phone, token,
                        CaptchaManager.getInstance().getCaptchaParam(exitAfterSuccess), validate);
                if (request != null) {
                    request.execute(new JsonCallback<CommonV4Response<Void>>() {
                        @Override
                        public void onResponse(CommonV4Response<Void> response) {
                            // Nothing happens once the activity can no longer be used, or when the
                            // response is null.
                            if (!ContextUtils.checkContext(BindPhoneActivity.this) || response == null) {
                                return;
                            }
                            if (response.isSuccess()) {
                                ToastUtils.showSuccess(BindPhoneActivity.this, R.string.uc_verCode_request_success);
                                // After a sent code the send button stays disabled; this screen
                                // does not enable it again.
                                sendCodeButton.setEnabled(false);
                            } else {
                                showError(response.message);
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            super.onError(e);
                            // On a network error the captcha state under this screen's key is
                            // reset, the same key used to create it.
                            CaptchaManager.getInstance().reset("BindPhoneActivity");
                            ToastUtils.showFailure(BindPhoneActivity.this, R.string.uc_verCode_request_failed);
                        }
                    });
                }
            }

            @Override
            public void onValidateFailed() {
                ToastUtils.showFailure(BindPhoneActivity.this, R.string.uc_vercode_validate_failed);
            }

            @Override
            public void onRequestFailed() {
                ToastUtils.showFailure(BindPhoneActivity.this, R.string.uc_verCode_request_failed);
            }
        });
    }

    private void submit() {
        String phone = phoneEdit.getText().toString().trim();
        String code = codeEdit.getText().toString().trim();
        // Only the code is checked here; the phone number is validated only when a code is sent.
        if (TextUtils.isEmpty(code)) {
            ToastUtils.showFailure(this, R.string.uc_requets_vercode_first);
            return;
        }
        UserCenter2345Manager manager = UserCenter2345Manager.getInstance();
        // Changing uses editPhoneV4 with the old-phone token. Binding uses bindPhoneV4 with the
        // subType from the login model's processData, or an empty subType without a model.
        UserCenterRequest request = bindType == 2
                ? manager.editPhoneV4(phone, code, syncCode(), fp(), token)
                : manager.bindPhoneV4(phone, code, syncCode(), loginModel == null ? "" : loginModel.processData.subType, fp());
        if (request == null) {
            // A null request leaves the screen as it is, with no message.
            return;
        }
        request.execute(new JsonCallback<CommonV4Response<Void>>() {
            @Override
            public void onResponse(CommonV4Response<Void> response) {
                if (!ContextUtils.checkContext(BindPhoneActivity.this) || response == null) {
                    return;
                }
                if (response.isSuccess()) {
                    ToastUtils.showToast(BindPhoneActivity.this, "绑定成功");
                    finishWithResult(true);
                } else {
                    showError(response.message);
                }
            }

            @Override
            public void onError(Exception e) {
                super.onError(e);
                // An empty message makes showError fall back to its default text.
                showError("");
            }
        });
    }

    private void showError(String message) {
        ErrorDialog.create(this).setMessage(TextUtils.isEmpty(message) ? "绑定失败，请重试" : message).show();
    }

    /** In v4 mode the login goes on when the phone is bound or the step may be skipped. */
    private void finishWithResult(boolean bound) {
        // Outside v4 mode no result is set, so the caller gets Android's default RESULT_CANCELED.
        // In v4 mode a successful bind sends canSkip true whatever was passed.
        if (isV4) {
            Intent intent = new Intent();
            intent.putExtra("loginmodelv4", loginModel);
            intent.putExtra("loginType", loginType);
            intent.putExtra("canSkip", bound || canSkip);
            setResult(RESULT_OK, intent);
        }
        finish();
    }
}
