/*
 * Verifies the currently bound phone by SMS code before a new phone is bound. The number arrives
 * in the "phone" argument and is shown masked. The send button passes through
 * CaptchaManager.verify and then sendBindCode, which on a 200 reply sets codeSent and starts a
 * 60-second resend countdown driven by a main-thread Handler. The next button submits the code
 * only once codeSent is true and the field is non-empty, and a 200 reply forwards the code and the
 * returned token to BindPhoneActivity. SmsPresenter can fill the code field automatically, and
 * bindListeners dereferences views that initViews assigns, so onViewInitialized must run before
 * bindEvent.
 */
package com.zendevan.activity;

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

import com.zendevan.PhoneMaskUtils;
import com.zendevan.R;
import com.zendevan.TitleBarView;
import com.zendevan.UserCenterSDK;
import com.zendevan.ButtonStyleHelper;
import com.zendevan.utils.StringResUtils;
import com.zendevan.library1.util.ToastUtils;
import com.zendevan.captcha.CaptchaCallback;
import com.zendevan.captcha.CaptchaConfig;
import com.zendevan.captcha.CaptchaManager;
import com.zendevan.library1.UserCenter2345Manager;
import com.zendevan.library1.UserCenterConfig;
import com.zendevan.library1.model.BindPhoneTicketModel;
import com.zendevan.library1.model.CommonV4Response;
import com.zendevan.library1.network.callback.JsonCallback;
import com.zendevan.library1.network.request.UserCenterRequest;
import com.zendevan.library1.statistics.StatisticsTracker;
import com.zendevan.library1.statistics.UcLoginStatisticsUtils;
import com.zendevan.library1.util.ContextUtils;
import com.zendevan.module.sms.SmsCodeCallback;
import com.zendevan.module.sms.SmsPresenter;
import com.zendevan.ui.base.BaseActivity;
import com.zendevan.view.ErrorDialog;

public class ModifyBindedPhoneStep2Activity extends BaseActivity {
    /**
     * Set from the "phone" argument in onHandleArguments and only displayed, through
     * PhoneMaskUtils.maskPhone.
     */
    private String phone;

    private TextView tipTextView;

    private TextView phoneTextView;

    private EditText codeEditText;

    private Button sendCodeButton;

    private Button nextButton;

    private ImageView clearCodeButton;

    /**
     * Bound to the main looper so countdown ticks run on the UI thread and can update
     * sendCodeButton directly.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Replaced by initCountdown on every successful send; startCountdown posts and stopCountdown
     * removes whichever instance is current at the time.
     */
    private Runnable countdownRunnable;

    /**
     * Seconds left before another code may be requested; set to 60 by startCountdown and
     * decremented once per tick.
     */
    private int countdown;

    private TitleBarView titleBar;

    private boolean nextEnabled = false; // 控制下一步按钮是否可点击
    private boolean codeSent; // 是否已发送验证码，用于判断点击下一步时是否需要 toast 提示先请求验证码

    @Override
    protected void bindEvent() {
        bindListeners();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The empty widget name marks the page-view event, unlike the named click events sent from
        // the listeners.
        trackEvent("", "show");

        SmsPresenter smsPresenter = SmsPresenter.with(this);
        smsPresenter.setCallback(new SmsCodeCallback() {
            @Override
            public void onSmsCode(String smsCode) {
                // codeEditText stays null until initViews runs, hence the check; setting the text
                // also fires the text watcher, which enables the next button, and the selection
                // puts the cursor after the filled code, or at 0 when the code is empty.
                if (codeEditText != null) {
                    codeEditText.setText(smsCode);
                    codeEditText.setSelection(TextUtils.isEmpty(smsCode) ? 0 : smsCode.length());
                }
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending tick so the runnable stops re-posting itself and touching views once
        // the activity is destroyed.
        stopCountdown();
    }

    @Override
    protected void onHandleArguments(@NonNull Bundle bundle) {
        super.onHandleArguments(bundle);
        phone = bundle.getString("phone");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onViewInitialized() {
        initViews();
    }

    /**
     * Nothing is loaded on open; both network requests are started by button taps.
     */
    @Override
    protected void performDataRequest() {

    }

    @Override
    protected int provideContentView() {
        return R.layout.activity_modify_binded_phone_step2_belongto_uc2345;
    }

    private void initViews() {
        codeEditText = findViewById(R.id.etVerifyCode);
        tipTextView = findViewById(R.id.txt_tip);
        sendCodeButton = findViewById(R.id.btnPhoneSendBindCode);
        nextButton = findViewById(R.id.btnNext);
        clearCodeButton = findViewById(R.id.img_clear_code);
        phoneTextView = findViewById(R.id.tvPhone);
        // The label reads "Bound phone:" followed by the masked number.
        phoneTextView.setText("已绑定手机：" + PhoneMaskUtils.maskPhone(phone));
        titleBar = findViewById(R.id.title_bar);
        titleBar.setTitle("手机验证");
        titleBar.setBtnRightVisibility(View.GONE);
        // The service number from the SDK UI options is used both in the formatted help text and
        // in the dial intent below.
        final String servicePhone = UserCenterSDK.getInstance().getUiOption().getServicePhone();

        final String helpPhoneMsg = StringResUtils.format(this, R.string.help_phone_msg, servicePhone);
        tipTextView.setText(helpPhoneMsg);
        // 点击提示文字拨打客服电话
        tipTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                Uri uri = Uri.parse("tel:" + servicePhone);
                intent.setData(uri);
                PackageManager packageManager = getPackageManager();
                // ACTION_DIAL only opens the dialer with the number filled in and needs no call
                // permission; the resolveActivity check skips the launch when no app handles tel:
                // URIs, which would otherwise throw ActivityNotFoundException.
                if (packageManager != null
                        && null != intent.resolveActivity(packageManager)) {
                    startActivity(intent);
                }
            }
        });
        ButtonStyleHelper.apply(this, nextButton);
    }

    private void updateNextButton() {
        nextButton.setEnabled(nextEnabled);
    }

    private void startCountdown() {
        // The text is set to 60s immediately and the first tick runs one second later showing 59s,
        // so the display counts down without a skipped value.
        countdown = 60;
        if (handler != null) {
            handler.postDelayed(countdownRunnable, 1000);
        }

        if (sendCodeButton != null) {
            sendCodeButton.setEnabled(false);
            sendCodeButton.setText("重新发送(60s)");
        }
    }

    /**
     * Runs when the countdown reaches zero and from onDestroy; re-enabling the button here is what
     * allows another code request.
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

    private void bindListeners() {
        titleBar.getBtnLeft().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trackEvent("return", "click");
                finish();
            }
        });
        codeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only emptiness is checked, with no length or format check, so any typed or
                // auto-filled text enables the button.
                nextEnabled = !TextUtils.isEmpty(s);
                updateNextButton();
            }
        });
        clearCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                codeEditText.setText("");
            }
        });
        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trackEvent("hqyzm", "click");
                // The captcha key string matches the one reset in sendBindCode's onError; only a
                // passed captcha leads to an SMS request, carrying the captcha parameter for the
                // given exitAfterSuccess flag and the validate token.
                CaptchaManager.getInstance().verify(ModifyBindedPhoneStep2Activity.this, CaptchaConfig.create("ModifyBindedPhoneStep2Activity"), new CaptchaCallback() {
                    @Override
                    public void onSuccess(String validate, boolean exitAfterSuccess) {
                        sendBindCode(CaptchaManager.getInstance().getCaptchaParam(exitAfterSuccess), validate);
                    }

                    @Override
                    public void onValidateFailed() {
                        ToastUtils.showFailure(getApplicationContext(), R.string.uc_vercode_validate_failed);
                    }

                    @Override
                    public void onRequestFailed() {
                        ToastUtils.showFailure(getApplicationContext(), R.string.uc_verCode_request_failed);
                    }
                });
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The event is tracked before the fast-click guard, so rapid repeat taps are still
                // counted even though they are then ignored.
                trackEvent("next", "click");
                if (ButtonStyleHelper.isFastClick(500L)) return;
                // 没有验证码, 不能提交
                if (TextUtils.isEmpty(codeEditText.getText())) {
                    return;
                }

                // 检查发送状态
                if (!codeSent) {
                    // codeSent is set only by a successful sendBindCode in this activity instance,
                    // so a code entered before requesting one here is rejected with this toast.
                    ToastUtils.showFailure(getApplicationContext(), R.string.uc_requets_vercode_first);
                    return;
                }
                // 旧手机验证
                UserCenterRequest request = UserCenter2345Manager.getInstance().checkOldPhoneV4(
                        UserCenterConfig.syncCode, UserCenterConfig.fp,
                        codeEditText.getText().toString());
                if (request == null) {
                    return;
                }
                request.execute(new JsonCallback() {
                    public void handleResponse(CommonV4Response<BindPhoneTicketModel> response) {
                        // super.onResponse calls JsonCallback's own implementation, not the
                        // override below, so control does not loop back into handleResponse.
                        super.onResponse(response);
                        // Stops when ContextUtils.checkContext rejects this activity, so no dialog
                        // or navigation is attempted from a finished screen.
                        if (!ContextUtils.checkContext(ModifyBindedPhoneStep2Activity.this)) {
                            return;
                        }
                        if (response == null) {
                            return;
                        }

                        // On 200 the entered code goes out as editCode with the server's token and
                        // bindType 2; finishing afterwards keeps this step off the back stack.
                        if (response.code == 200) {
                            Intent intent = new Intent(ModifyBindedPhoneStep2Activity.this, BindPhoneActivity.class);
                            intent.putExtra("bindType", 2);
                            intent.putExtra("editCode", codeEditText.getText().toString());
                            intent.putExtra("token", response.data.token);
                            startActivity(intent);
                            ModifyBindedPhoneStep2Activity.this.finish();
                        } else {
                            showErrorDialog(response.message);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        super.onError(e);
                    }

                    @Override
                    public void onResponse(Object o) {
                        // The raw-typed cast hands the untyped callback result to the typed
                        // handler above.
                        handleResponse((CommonV4Response) o);
                    }
                });

            }
        });
    }

    private void showErrorDialog(String message) {
        ErrorDialog errorDialog = ErrorDialog.create(this);
        // Null or empty server messages fall back to the text "Send failed"; both sendBindCode and
        // the next-button check show errors through this dialog.
        if (TextUtils.isEmpty(message)) {
            message = "发送失败";
        }
        errorDialog.setMessage(message);
        errorDialog.show();
    }

    private void sendBindCode(String captchaId, String validate) {
        // Requests an SMS to the currently bound number under type "oldBind"; the two empty
        // strings are passed as given, and captchaId and validate come from the captcha that just
        // passed.
        UserCenterRequest request = UserCenter2345Manager.getInstance().sendBindCodeForSdkV4(
                UserCenterConfig.syncCode, UserCenterConfig.fp, "oldBind", "","",captchaId, validate);
        if (request == null) {
            return;
        }
        request.execute(new JsonCallback() {
            public void handleResponse(CommonV4Response<Void> response) {
                super.onResponse(response);
                if (!ContextUtils.checkContext(ModifyBindedPhoneStep2Activity.this)) {
                    return;
                }
                if (response == null) {
                    return;
                }
                // Only a 200 reply marks the code as sent and starts the countdown; any other code
                // leaves the send button enabled and shows the dialog.
                if (response.code == 200) {
                    codeSent = true;
                    ToastUtils.showSuccess(getApplicationContext(), R.string.uc_verCode_request_success);
                    initCountdown();
                } else {
                    showErrorDialog(response.message);
                }
            }

            @Override
            public void onError(Exception e) {
                super.onError(e);
                // On error an event is logged, the captcha state registered under this screen's
                // CaptchaConfig key is reset, and a failure toast is shown; the countdown is not
                // started.
                UcLoginStatisticsUtils.sendLoginPageEvent("bdsj", "hqyzm", "unavailable");
                CaptchaManager.getInstance().reset("ModifyBindedPhoneStep2Activity");
                ToastUtils.showFailure(getApplicationContext(), R.string.uc_verCode_request_failed);
            }

            @Override
            public void onResponse(Object o) {
                handleResponse((CommonV4Response) o);
            }
        });
    }

    private void trackEvent(String widget, String action) {
        // Every event from this screen goes out under the same page code, and only widget and
        // action vary per call.
        StatisticsTracker.newEvent().page("jbsjsjyz").widget(widget).action(action).send();
    }

    /**
     * Each call builds a new runnable and replaces the field; a countdown still posted from an
     * earlier send is removed first, so only one runs and stopCountdown can remove it.
     */
    protected void initCountdown() {
        if (handler != null) {
            handler.removeCallbacks(countdownRunnable);
        }
        countdownRunnable = new Runnable() {
            @Override
            public void run() {
                // Trace: the first tick turns 60 into 59, shows "(59s)" and re-posts; at the 60th
                // tick countdown is 0, the text briefly reads "(0s)", then stopCountdown
                // re-enables the button and sets the plain "Resend" text.
                countdown--;
                sendCodeButton.setText("重新发送(" + countdown + "s)");
                if (countdown > 0) {
                    handler.postDelayed(this, 1000);
                } else {
                    stopCountdown();
                }
            }
        };
        startCountdown();
    }
}
