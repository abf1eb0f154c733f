/*
 * Drives the account cancellation screen that is confirmed by an SMS code sent to the bound phone.
 * Tapping the send button runs a captcha check, then requestVerifyCode asks the server for a code.
 * A 200 reply sets codeSent and starts the 60-second resend countdown built in setupCountdown.
 * Tapping next needs non-empty input, codeSent and a login ticket, then runs a second captcha
 * under a separate key. On success submitCancel posts the typed code and, on a 200 reply, notifies
 * the SDK account callback and opens CancelSuccessActivity. SmsPresenter can fill the code input
 * automatically, and a text watcher ties the next button's enabled state to whether the input has
 * text.
 */
package com.zendevan.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zendevan.ButtonStyleHelper;
import com.zendevan.PhoneMaskUtils;
import com.zendevan.R;
import com.zendevan.TitleBarView;
import com.zendevan.UserCenterSDK;
import com.zendevan.captcha.CaptchaCallback;
import com.zendevan.captcha.CaptchaConfig;
import com.zendevan.captcha.CaptchaManager;
import com.zendevan.utils.StringResUtils;
import com.zendevan.library1.UserCenter2345Manager;
import com.zendevan.library1.UserCenterConfig;
import com.zendevan.library1.model.CommonV4Response;
import com.zendevan.library1.model.LoginGuideModel;
import com.zendevan.library1.network.callback.JsonCallback;
import com.zendevan.library1.network.request.UserCenterRequest;
import com.zendevan.library1.statistics.UcLoginStatisticsUtils;
import com.zendevan.library1.util.ContextUtils;
import com.zendevan.library1.util.StringUtils;
import com.zendevan.library1.util.ToastUtils;
import com.zendevan.module.sms.SmsCodeCallback;
import com.zendevan.module.sms.SmsPresenter;
import com.zendevan.ui.base.BaseActivity;
import com.zendevan.view.ErrorDialog;
import com.zendevan.library1.statistics.StatisticsTracker;

public class PhoneCancelActivity extends BaseActivity {
    private ImageView clearCodeIcon;
    private EditText verifyCodeInput;
    private Button nextButton;
    private TextView tipText;
    private TextView phoneText;
    private Button sendCodeButton;
    /**
     * Mirrors whether the code input holds any text; updateNextButton copies it into the next
     * button's enabled state.
     */
    private boolean hasInput = false;
    /**
     * Seconds left before the code can be resent; startCountdown sets it to 60 and each
     * countdownRunnable tick lowers it by one.
     */
    private int countdownSeconds;

    private LoginGuideModel loginGuide;
    private String phone;
    /**
     * Set to true only by a 200 reply to the code request, and nothing here sets it back to false;
     * the next click refuses to submit until it is true.
     */
    private boolean codeSent;
    /**
     * Assigned in setupCountdown, posted by startCountdown and removed by stopCountdown, so it has
     * to be assigned before startCountdown runs.
     */
    private Runnable countdownRunnable;
    private TitleBarView titleBar;
    /**
     * Tied to the main looper so each countdown tick runs on the UI thread and can change the
     * button text.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void performDataRequest() {

    }

    @Override
    protected void bindEvent() {
        // The listeners attach to views looked up in initViews, so those fields must already be
        // set when this runs.
        setListeners();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sendStatistics("", "show");
        // When SmsPresenter delivers a code, the callback writes it into the input and puts the
        // cursor at its end (position 0 for an empty code); setText also fires the text watcher,
        // which updates the next button.
        SmsPresenter.with(this)
                .setCallback(new SmsCodeCallback() {
                    @Override
                    public void onSmsCode(String code) {
                        if (verifyCodeInput != null) {
                            verifyCodeInput.setText(code);
                            verifyCodeInput.setSelection(TextUtils.isEmpty(code) ? 0 : code.length());
                        }
                    }
                }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes any tick still queued on the main handler so the countdown stops once the screen
        // is destroyed.
        stopCountdown();
    }

    @Override
    protected void onHandleArguments(@NonNull Bundle arguments) {
        super.onHandleArguments(arguments);
        // The caller passes a LoginGuideModel under the key "bean". Its phone is shown masked, and
        // its logoff type and way go with the cancellation request. Without it, phone stays null.
        loginGuide = (LoginGuideModel) arguments.getSerializable("bean");
        if (loginGuide != null) {
            phone = loginGuide.phone;
        }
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
        return R.layout.activity_phone_cancel_uc2345;
    }
    private void initViews() {
        verifyCodeInput = findViewById(R.id.etVerifyCode);
        tipText = findViewById(R.id.txt_tip);
        sendCodeButton = findViewById(R.id.btnPhoneSendBindCode);
        nextButton = findViewById(R.id.btnNext);
        clearCodeIcon = findViewById(R.id.img_clear_code);
        phoneText = findViewById(R.id.tvPhone);
        phoneText.setText("已绑手机号："+ PhoneMaskUtils.maskPhone(phone));
        titleBar = findViewById(R.id.title_bar);
        titleBar.setTitle("账号注销");
        titleBar.setBtnRightVisibility(View.GONE);
        // The service number from the SDK's UI options is both formatted into the tip text and
        // dialed when the tip is tapped.
        String servicePhone= UserCenterSDK.getInstance().getUiOption().getServicePhone();
        tipText.setText(StringResUtils.format(this, R.string.help_phone_msg , servicePhone));
        tipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                Uri data = Uri.parse("tel:" + servicePhone);
                intent.setData(data);
                PackageManager pm = getPackageManager();
                if (pm != null) {
                    // Starts the dialer only when some activity resolves ACTION_DIAL, so a device
                    // without a dialer does nothing instead of throwing ActivityNotFoundException.
                    ComponentName cn = intent.resolveActivity(pm);
                    if (cn != null) {
                        startActivity(intent);
                    }
                }
            }
        });
        ButtonStyleHelper.apply(this, nextButton);
    }
    private void updateNextButton() {
        nextButton.setEnabled(hasInput);
    }

    /**
     * Resets the counter to 60 and schedules the first tick one second later. The button is
     * disabled and labelled with 60s at once, so the label is right before any tick has run.
     */
    private void startCountdown() {
        countdownSeconds = 60;
        if (handler != null) {
            handler.postDelayed(countdownRunnable, 1000);
        }
        if (sendCodeButton != null) {
            sendCodeButton.setEnabled(false);
            sendCodeButton.setText("重新发送(60s)");
        }
    }

    /**
     * Cancels pending ticks and re-enables the send button with the plain resend label. It is
     * called when the count reaches zero and from onDestroy.
     */
    private void stopCountdown() {
        if (handler != null) {
            handler.removeCallbacks(countdownRunnable);
        }
        if (sendCodeButton != null) {
            sendCodeButton.setEnabled(true);
            sendCodeButton.setText("重新发送");
        }
    }


    private void setListeners() {
        titleBar.getBtnLeft().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendStatistics("return", "click");
                finish();
            }
        });
        verifyCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-evaluated on every edit, including text set by the SMS callback and the clear
                // icon.
                hasInput = !TextUtils.isEmpty(s);
                updateNextButton();
            }
        });

        clearCodeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the text watcher, which disables the next button.
                verifyCodeInput.setText("");
            }
        });
        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendStatistics("hqyzm", "click");
                // This captcha uses the key "PhoneCancelActivity". On success, the captcha param
                // and the validate token are passed to requestVerifyCode. The same key is reset
                // when the code request fails with a network error.
                CaptchaManager.getInstance().verify(PhoneCancelActivity.this, CaptchaConfig.create("PhoneCancelActivity"), new CaptchaCallback() {
                    /**
                     * 验证的回调
                     *
                     * @param validate 验证码校验ticket
                     * @param exitAfterSuccess 验证通过后是否关闭验证
                     */
                    @Override
                    public void onSuccess(String validate, boolean exitAfterSuccess) {
                        requestVerifyCode(CaptchaManager.getInstance().getCaptchaParam(exitAfterSuccess), validate);
                    }

                    /**
                     * 验证失败
                     */
                    @Override
                    public void onValidateFailed() {
                        ToastUtils.showFailure(PhoneCancelActivity.this.getApplicationContext(), R.string.uc_vercode_validate_failed);
                    }

                    /**
                     * 验证码请求失败
                     */
                    @Override
                    public void onRequestFailed() {
                        ToastUtils.showFailure(PhoneCancelActivity.this.getApplicationContext(), R.string.uc_verCode_request_failed);
                    }
                });
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendStatistics("next", "click");
                // Drops the tap when isFastClick(500) reports it as a repeat. The statistics event
                // above is still sent for it.
                if (ButtonStyleHelper.isFastClick(500)) return;
                if(TextUtils.isEmpty(verifyCodeInput.getText()))return;
                // A typed code is not enough: the server must first have accepted a send request,
                // or the user only gets a toast.
                if (!codeSent) {
                    ToastUtils.showFailure(PhoneCancelActivity.this.getApplicationContext(), R.string.uc_requets_vercode_first);
                    return;
                }
                // The ticket is read once here, so the captcha callback submits with the same
                // value that was just checked.
                final String ticket = UserCenterConfig.ticket;
                if (StringUtils.isEmpty(ticket)) {
                    ToastUtils.showLongToast("请先登录");
                    return;
                }
                // This second captcha uses its own key, "PhoneCancelActivity" + "cancel", and
                // submitCancel resets that key, not the send key, on a network error.
                CaptchaManager.getInstance().verify(PhoneCancelActivity.this, CaptchaConfig.create("PhoneCancelActivity"+"cancel"), new CaptchaCallback() {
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
                        ToastUtils.showFailure(PhoneCancelActivity.this.getApplicationContext(), R.string.uc_vercode_validate_failed);
                    }

                    /**
                     * 验证码请求失败
                     */
                    @Override
                    public void onRequestFailed() {
                        ToastUtils.showFailure(PhoneCancelActivity.this.getApplicationContext(), R.string.uc_verCode_request_failed);
                    }
                });

            }
        });
    }

    private void showErrorDialog(String message) {
        ErrorDialog errorDialog = ErrorDialog.create(PhoneCancelActivity.this);
        // Uses a generic failure text when the server message is null or empty.
        errorDialog.setMessage(TextUtils.isEmpty(message) ? "发送失败" : message);
        errorDialog.show();
    }

    private void requestVerifyCode(String captchaId, String validate) {
        // This method is reached from the captcha callback rather than from a guarded click, so it
        // checks the ticket itself before building the request.
        if (StringUtils.isEmpty(UserCenterConfig.ticket)) {
            ToastUtils.showLongToast("请先登录");
            return;
        }
        final UserCenterRequest request = UserCenter2345Manager.getInstance().sendLogoOffCodeForSdkV4(
                UserCenterConfig.ticket, captchaId, validate
        );
        // With a null request nothing is sent and no feedback is shown.
        if (request == null) {
            return;
        }

        request.execute(new JsonCallback() {
            // onResponse below routes every reply here through an unchecked cast, so replies are
            // expected to be CommonV4Response instances.
            public void handleResponse(CommonV4Response<Void> response) {
                super.onResponse(response);
                // UI work is skipped when checkContext rejects the activity or no reply object
                // arrived.
                if (!ContextUtils.checkContext(PhoneCancelActivity.this) || response == null) {
                    return;
                }
                // Only code 200 counts as sent; any other code shows the server's message in
                // ErrorDialog and leaves codeSent unchanged.
                if (response.code == 200) {
                    codeSent = true;
                    ToastUtils.showSuccess(PhoneCancelActivity.this.getApplicationContext(),R.string.uc_verCode_request_success);
                    // setupCountdown builds the tick runnable and then starts the countdown, so
                    // the runnable exists before it is posted.
                    setupCountdown();
                } else {
                    showErrorDialog(response.message);
                }
            }

            @Override
            public void onError(Exception e) {
                super.onError(e);
                UcLoginStatisticsUtils.sendLoginPageEvent("zhzx", "hqyzm", "unavailable");
                // Resets the send captcha's key so the next send tap starts a fresh check.
                CaptchaManager.getInstance().reset("PhoneCancelActivity");
                ToastUtils.showFailure(PhoneCancelActivity.this.getApplicationContext(),R.string.uc_verCode_request_failed);
            }

            @Override
            public void onResponse(Object response) {
                handleResponse((CommonV4Response<Void>) response);
            }
        });
    }
    private void sendStatistics(String widget, String action) {
        StatisticsTracker.newEvent().page("zhzx")
                .widget(widget)
                .action(action)
                .send();
    }
    private void submitCancel(String ticket, String captchaId, String validate) {
        // Sends the typed code together with the bean's logoff type and way, reading loginGuide
        // directly; this relies on onHandleArguments having received a bean.
        final UserCenterRequest request = UserCenter2345Manager.getInstance().cancelAccountPhoneV4(
                ticket
                , loginGuide.logoffType
                , loginGuide.logoffWay
                , verifyCodeInput.getText().toString()
                ,captchaId
                , validate
        );
        if (request == null) {
            return;
        }

        request.execute(new JsonCallback() {
            public void handleResponse(CommonV4Response<Void> response) {
                super.onResponse(response);
                if (!ContextUtils.checkContext(PhoneCancelActivity.this) || response == null) {
                    return;
                }
                if (response.code == 200) {
                    // On success, the host's account callback, if one is registered, is told
                    // before the success screen opens. The same intent is then set as the
                    // RESULT_OK result, and the screen finishes.
                    if (UserCenterSDK.getInstance().getAccountCallBack() != null) {
                        UserCenterSDK.getInstance().getAccountCallBack().onAccountCancel();
                    }
                    Intent intent = new Intent(PhoneCancelActivity.this, CancelSuccessActivity.class);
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
                // Resets only the cancel captcha's key; the send key is left as it is.
                CaptchaManager.getInstance().reset("PhoneCancelActivity" + "cancel");
                ToastUtils.showToast(PhoneCancelActivity.this.getApplicationContext(), "网络请求异常，请稍后重试!");
            }

            @Override
            public void onResponse(Object response) {
                handleResponse((CommonV4Response<Void>) response);
            }
        });
    }

    protected void setupCountdown() {
        // Each tick first lowers the count and then shows it. The first tick, one second after the
        // start, shows 59s. The tick that reaches 0 shows 0s and calls stopCountdown, so 60 ticks
        // run in total.
        countdownRunnable = new Runnable() {
            @Override
            public void run() {
                countdownSeconds--;
                sendCodeButton.setText("重新发送(" + countdownSeconds + "s)");

                if (countdownSeconds > 0) {
                    handler.postDelayed(this, 1000);
                } else {
                    stopCountdown();
                }
            }
        };

        startCountdown();
    }
}
