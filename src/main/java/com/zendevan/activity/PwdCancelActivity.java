/*
 * Drives the account cancellation screen that is confirmed by the account password. Tapping next
 * needs non-empty input and a login ticket, then runs a captcha keyed "PwdCancelActivity". On
 * success, submitCancel sends the typed password with the logoff type and way from the
 * LoginGuideModel passed under "bean". A 200 reply notifies the SDK account callback, opens
 * CancelSuccessActivity and finishes the screen; other codes show ErrorDialog, and network errors
 * reset the captcha key and show a toast. An eye icon switches the input between visible and
 * hidden text, and a text watcher ties the next button's enabled state to whether the input has
 * text.
 */
package com.zendevan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.zendevan.ButtonStyleHelper;
import com.zendevan.R;
import com.zendevan.TitleBarView;
import com.zendevan.UserCenterSDK;
import com.zendevan.captcha.CaptchaCallback;
import com.zendevan.captcha.CaptchaConfig;
import com.zendevan.captcha.CaptchaManager;
import com.zendevan.library1.UserCenter2345Manager;
import com.zendevan.library1.UserCenterConfig;
import com.zendevan.library1.model.CommonV4Response;
import com.zendevan.library1.model.LoginGuideModel;
import com.zendevan.library1.network.callback.JsonCallback;
import com.zendevan.library1.network.request.UserCenterRequest;
import com.zendevan.library1.util.ContextUtils;
import com.zendevan.library1.util.StringUtils;
import com.zendevan.library1.util.ToastUtils;
import com.zendevan.library1.statistics.StatisticsTracker;
import com.zendevan.ui.base.BaseActivity;
import com.zendevan.view.ErrorDialog;

public class PwdCancelActivity extends BaseActivity {
    private Button nextButton;
    private EditText passwordInput;
    /**
     * Mirrors whether the password input holds any text; updateNextButton copies it into the next
     * button's enabled state.
     */
    private boolean hasInput = false;
    private FrameLayout clearAccountLayout;
    private ImageView passwordEyeIcon;
    private TitleBarView titleBar;
    /**
     * Tracks which input type is active, so the eye icon alternates between visible and hidden on
     * each tap.
     */
    private boolean passwordVisible = false;
    /**
     * Set from the "bean" argument; submitCancel reads its logoff type and way directly.
     */
    private LoginGuideModel loginGuide;

    @Override
    protected void performDataRequest() {

    }

    @Override
    protected void bindEvent() {
        setListeners();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sendStatistics("", "show");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleArguments(@NonNull Bundle arguments) {
        super.onHandleArguments(arguments);
        loginGuide = (LoginGuideModel) arguments.getSerializable("bean");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onViewInitialized() {
        initViews();
    }

    @Override
    protected int provideContentView() {
        return R.layout.activity_pwd_cancel_uc2345;
    }

    private void initViews() {
        passwordInput = findViewById(R.id.etVerifyCode);
        nextButton = findViewById(R.id.btnNext);
        titleBar = findViewById(R.id.title_bar);
        clearAccountLayout = findViewById(R.id.iv_restpwd_clear_account_layout);
        clearAccountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the text watcher, which disables the next button; the
                // clear control is also hidden.
                passwordInput.setText("");
                clearAccountLayout.setVisibility(View.GONE);
            }
        });
        passwordEyeIcon = findViewById(R.id.iv_pwd_reset_eye);
        passwordEyeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePasswordVisibility();
            }
        });
        titleBar.setTitle("账号注销");
        titleBar.setBtnRightVisibility(View.GONE);
        ButtonStyleHelper.apply(this,nextButton);
    }
    private void togglePasswordVisibility() {
        // Each branch changes the icon, the flag and the input type together, so the three stay
        // consistent.
        if (!passwordVisible) {
            passwordEyeIcon.setImageResource(R.drawable.uc_login_password_display);
            passwordVisible = true;
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordEyeIcon.setImageResource(R.drawable.uc_login_password_hide);
            passwordVisible = false;
        }
        // Changing the input type can move the cursor, so it is put back at the end of the current
        // text.
        passwordInput.setSelection(passwordInput.getText().length());
    }

    private void updateNextButton() {
        nextButton.setEnabled(hasInput);
    }
    private void sendStatistics(String widget, String action) {
        StatisticsTracker.newEvent().page("zhzx")
                .widget(widget)
                .action(action)
                .send();
    }

    private void setListeners() {
        titleBar.getBtnLeft().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendStatistics("return", "click");
                finish();
            }
        });
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-evaluated on every edit, including the clear action.
                hasInput = !TextUtils.isEmpty(s);
                updateNextButton();
            }
        });


        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendStatistics("next", "click");
                // Drops the tap when isFastClick(500) reports it as a repeat. The statistics event
                // above is still sent for it.
                if (ButtonStyleHelper.isFastClick(500)) return;
                if(TextUtils.isEmpty(passwordInput.getText()))return;
                // The ticket is read once here, so the captcha callback submits with the same
                // value that was just checked.
                final String ticket = UserCenterConfig.ticket;
                if (StringUtils.isEmpty(ticket)) {
                    ToastUtils.showLongToast("请先登录");
                    return;
                }
                // The captcha key "PwdCancelActivity" is the same one that submitCancel resets on
                // a network error.
                CaptchaManager.getInstance().verify(PwdCancelActivity.this, CaptchaConfig.create("PwdCancelActivity"), new CaptchaCallback() {
                    /**
                     * 验证的回调
                     *
                     * @param validate 验证码校验ticket
                     * @param exitAfterSuccess 验证通过后是否关闭验证
                     */
                    @Override
                    public void onSuccess(String validate, boolean exitAfterSuccess) {
                        submitCancel(ticket, CaptchaManager.getInstance().getCaptchaParam(exitAfterSuccess),validate);
                    }

                    /**
                     * 验证失败
                     */
                    @Override
                    public void onValidateFailed() {
                        ToastUtils.showFailure(PwdCancelActivity.this.getApplicationContext(), R.string.uc_vercode_validate_failed);
                    }

                    /**
                     * 验证码请求失败
                     */
                    @Override
                    public void onRequestFailed() {
                        ToastUtils.showFailure(PwdCancelActivity.this.getApplicationContext(), R.string.uc_verCode_request_failed);
                    }
                });
            }
        });
    }

    private void showErrorDialog(String message) {
        ErrorDialog errorDialog = ErrorDialog.create(PwdCancelActivity.this);
        // Uses a generic failure text when the server message is null or empty.
        errorDialog.setMessage(TextUtils.isEmpty(message) ? "发送失败" : message);
        errorDialog.show();
    }

    private void submitCancel(String ticket, String captchaId, String validate) {
        // The typed password is read at submit time, after the captcha has passed, and sent with
        // the captcha param and validate token.
        final UserCenterRequest request = UserCenter2345Manager.getInstance().cancelAccountPwdV4(
                ticket
                , loginGuide.logoffType
                , loginGuide.logoffWay
                , passwordInput.getText().toString()
                ,captchaId, validate
        );
        if (request == null) {
            return;
        }

        request.execute(new JsonCallback() {
            public void handleResponse(CommonV4Response<Void> response) {
                super.onResponse(response);
                // onResponse routes replies here through an unchecked cast. UI work is skipped
                // when checkContext rejects the activity or no reply arrived.
                if (!ContextUtils.checkContext(PwdCancelActivity.this) || response == null) {
                    return;
                }
                // Only code 200 completes the cancellation; any other code shows the server's
                // message and leaves the screen open for another try.
                if (response.code == 200) {
                    if (UserCenterSDK.getInstance().getAccountCallBack() != null) {
                        UserCenterSDK.getInstance().getAccountCallBack().onAccountCancel();
                    }
                    Intent intent = new Intent(PwdCancelActivity.this, CancelSuccessActivity.class);
                    startActivity(intent);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    showErrorDialog(response.message);
                }
            }

            @Override
            public void onError(Exception e) {
                super.onError(e);
                // Resets the captcha key so the next tap on next starts a fresh check.
                CaptchaManager.getInstance().reset("PwdCancelActivity");
                ToastUtils.showToast(PwdCancelActivity.this.getApplicationContext(), "网络请求异常，请稍后重试!");
            }

            @Override
            public void onResponse(Object response) {
                handleResponse((CommonV4Response<Void>) response);
            }
        });
    }
}
