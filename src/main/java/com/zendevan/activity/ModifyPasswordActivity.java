/*
 * Lets the user type a new password twice, checks it locally, submits it through setPasswordV4 and
 * reports the outcome. Text watchers and focus listeners keep two text-present flags that drive
 * the submit button, and they also decide when each clear icon is visible. Intent extras read at
 * the end of onCreate pick the mode: with isV4 the screen holds a serialized login model, can
 * offer a skip button, and hands the model, loginType and canSkip back through finishWithResult. A
 * successful submit sets canSkip to true before finishing, so the caller learns the step was
 * completed.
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
import android.widget.ImageView;

import com.zendevan.ButtonStyleHelper;
import com.zendevan.R;
import com.zendevan.TitleBarView;
import com.zendevan.UserCenterSDK;
import com.zendevan.UserInfoChangedCallback;
import com.zendevan.utils.StringResUtils;
import com.zendevan.library1.UserCenter2345Manager;
import com.zendevan.library1.UserCenterConfig;
import com.zendevan.library1.model.CommonV4Response;
import com.zendevan.library1.model.LoginModelV4;
import com.zendevan.library1.model.ProcessDataV4;
import com.zendevan.library1.network.callback.JsonCallback;
import com.zendevan.library1.network.request.UserCenterRequest;
import com.zendevan.library1.statistics.StatisticsTracker;
import com.zendevan.library1.util.StringUtils;
import com.zendevan.library1.util.ToastUtils;
import com.zendevan.ui.base.BaseActivity;
import com.zendevan.view.BindPhoneDialog;
import com.zendevan.view.ErrorDialog;

/**
 * Every view lookup and listener is set up in onCreate; the BaseActivity hooks below are left
 * empty.
 */
public class ModifyPasswordActivity extends BaseActivity {

    //用于区分v4设置密码走到这里和别的地方点击重置密码走到这里
    private boolean isV4;
    /**
     * Read from the intent and forced to true after a successful submit; finishWithResult returns
     * it and shows a long toast when it is still false.
     */
    private boolean canSkip;//表示是否可以跳过设置密码这一步，如果可以，那么标题是 跳过， 并且不是这个地方主动返回，否则强制进行此页面操作

    private TitleBarView titleBar;
    private EditText firstPasswordEdit;
    private EditText secondPasswordEdit;
    private ImageView firstPasswordToggle;
    private ImageView secondPasswordToggle;
    /**
     * Each flag records which input type its toggle icon last applied; false means the next tap
     * switches to the visible-password type.
     */
    private boolean firstPasswordVisible = false;
    private boolean secondPasswordVisible = false;
    private Button submitButton;
    /**
     * Mirror whether each field is non-empty; afterTextChanged updates them, and updateSubmitState
     * combines them.
     */
    private boolean firstHasText = false;
    private boolean secondHasText = false;
    private ImageView clearFirstButton;
    private ImageView clearSecondButton;

    /**
     * Assigned only in isV4 mode and null otherwise, which is why the submit path checks it before
     * reading syncCode, fp or subType.
     */
    private LoginModelV4 loginModel;
    /**
     * Defaults to 0 when the extra is absent; it is only passed back, never read here.
     */
    private int loginType;//用于v4时，返回结果中携带的登录类型参数

    @Override
    protected int provideContentView() {
        return R.layout.activity_password_belongto_uc2345;
    }

    @Override
    protected void onViewInitialized() {

    }

    @Override
    protected void bindEvent() {

    }

    @Override
    protected void performDataRequest() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleBar = findViewById(R.id.title_bar);
        titleBar.setTitle("修改登录密码");
        titleBar.setBtnRightVisibility(View.GONE);
        // The left button takes the same path as the back key, finishWithResult, but it also
        // records a "return" click.
        titleBar.getBtnLeft().setOnClickListener(v->onLeftButtonClick(v));
        firstPasswordEdit = findViewById(R.id.etPwd1);
        secondPasswordEdit = findViewById(R.id.etPwd2);
        //初始化"显示"或"隐藏"密码的图标
        firstPasswordToggle = findViewById(R.id.iv_password_change1);
        secondPasswordToggle = findViewById(R.id.iv_password_change2);
        //初始化清除图标
        clearFirstButton = findViewById(R.id.img_clear_pwd1);
        clearSecondButton = findViewById(R.id.img_clear_pwd2);

        submitButton = findViewById(R.id.btnModifyPwd);
        ButtonStyleHelper.apply(this, submitButton);

        firstPasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Recomputed on every edit, so the submit button always follows the current
                // contents of both fields.
                firstHasText = !TextUtils.isEmpty(s);
                updateSubmitState();

                // Requiring focus keeps the icon hidden when text changes in a field the user is
                // not editing; a programmatic clear also lands in the else branch because the text
                // is then empty.
                if (!TextUtils.isEmpty(s) && firstPasswordEdit.hasFocus()) {
                    clearFirstButton.setVisibility(View.VISIBLE);
                } else {
                    clearFirstButton.setVisibility(View.GONE);
                }
            }
        });
        // The watcher only runs on edits, so this listener is what hides the icon when focus moves
        // away from unchanged text and shows it again on return.
        firstPasswordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!TextUtils.isEmpty(firstPasswordEdit.getText()) && hasFocus) {
                    clearFirstButton.setVisibility(View.VISIBLE);
                } else {
                    clearFirstButton.setVisibility(View.GONE);
                }
            }
        });
        clearFirstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the watcher above, which resets firstHasText, disables
                // submit and hides this icon.
                firstPasswordEdit.setText("");
            }
        });
        secondPasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                secondHasText = !TextUtils.isEmpty(s);
                updateSubmitState();

                if (!TextUtils.isEmpty(s) && secondPasswordEdit.hasFocus()) {
                    clearSecondButton.setVisibility(View.VISIBLE);
                } else {
                    clearSecondButton.setVisibility(View.GONE);

                }
            }
        });
        secondPasswordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!TextUtils.isEmpty(secondPasswordEdit.getText()) && hasFocus) {
                    clearSecondButton.setVisibility(View.VISIBLE);

                } else {
                    clearSecondButton.setVisibility(View.GONE);
                }
            }
        });
        clearSecondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                secondPasswordEdit.setText("");
            }
        });
        firstPasswordToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is flipped first, then the input type is switched between the masked
                // and visible password variations and the icon image is updated to match.
                if (firstPasswordVisible) {
                    firstPasswordVisible = false;
                    firstPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    firstPasswordToggle.setImageResource(R.drawable.uc_login_password_hide);
                } else {
                    firstPasswordVisible = true;
                    firstPasswordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    firstPasswordToggle.setImageResource(R.drawable.uc_login_password_display);
                }
            }
        });
        secondPasswordToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (secondPasswordVisible) {
                    secondPasswordVisible = false;
                    secondPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    secondPasswordToggle.setImageResource(R.drawable.uc_login_password_hide);
                } else {
                    secondPasswordVisible = true;
                    secondPasswordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    secondPasswordToggle.setImageResource(R.drawable.uc_login_password_display);
                }

            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Normally unreachable because the button stays disabled unless both fields have
                // text; if it does happen, it returns silently with no dialog.
                if (TextUtils.isEmpty(firstPasswordEdit.getText()) ||
                        TextUtils.isEmpty(secondPasswordEdit.getText())) {
                    return;
                }

                // The mismatch check runs before the length check, so "abc" against "abcd" reports
                // a mismatch rather than a length error.
                if (!TextUtils.equals(firstPasswordEdit.getText(),
                        secondPasswordEdit.getText())) {
                    showErrorDialog(StringResUtils.getString(R.string.modify_password_length_not_same));
                    return;
                }

                // Accepts lengths 6 through 16 inclusive: a 5-character entry is rejected and a
                // 16-character entry passes.
                if (firstPasswordEdit.getText().length() < 6
                        || firstPasswordEdit.getText().length() > 16) {
                    showErrorDialog(StringResUtils.getString(R.string.modify_password_length_not_match));
                    return;
                }


                // Both the sync code and fp prefer the global UserCenterConfig value and fall back
                // to the one carried by loginModel, when isV4 supplied one, only when the global one
                // is empty. With neither, the empty sync code makes setPasswordV4 ask to sign in.
                String syncCode = StringUtils.isEmpty(UserCenterConfig.syncCode) && loginModel != null ? loginModel.syncCode : UserCenterConfig.syncCode;
                String fp = StringUtils.isEmpty(UserCenterConfig.fp) && loginModel != null ? loginModel.fp : UserCenterConfig.fp;
                // The two fields are known to be equal at this point, so sending the second one's
                // text is the same as sending the first; subType becomes "" when there is no login
                // model.
                UserCenterRequest request = UserCenter2345Manager.getInstance().setPasswordV4(secondPasswordEdit.getText().toString(),syncCode, loginModel == null ? "" : loginModel.processData.subType, fp);

                // A null request ends the click with no dialog and no tracking.
                if (request == null){
                    return;
                }

                request.execute(new JsonCallback<CommonV4Response<ProcessDataV4>>() {
                    @Override
                    public void onResponse(CommonV4Response<ProcessDataV4> response) {
                        super.onResponse(response);

                        // A null response passes an empty message, which showErrorDialog turns
                        // into its default retry text.
                        if (response == null) {
                            showErrorDialog("");
                        } else if (response.isSuccess()) {
                            // On success the toast wording depends on the mode, and any registered
                            // user-info callback is told the password changed.
                            trackEvent("", "xgsuccess");
                            // 修改密码成功
                            if (isV4) {
                                ToastUtils.showToast(ModifyPasswordActivity.this, "密码设置成功");
                            } else {
                                ToastUtils.showToast(ModifyPasswordActivity.this, "密码修改成功");
                            }

                            UserInfoChangedCallback userInfoChangedCallback = UserCenterSDK.getInstance().getUserInfoChangedCallback();

                            if (userInfoChangedCallback != null) {
                                userInfoChangedCallback.onPasswordChanged();
                            }

                            // Set before finishing so that finishWithResult skips the "please
                            // complete" toast and returns canSkip as true.
                            canSkip = true;
                            finishWithResult();
                        } else {
                            // The server message is shown as is; if it is empty, showErrorDialog
                            // falls back to its default text.
                            trackEvent("", "xgfailed"); // 修改密码失败

                            showErrorDialog(response.message);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        super.onError(e);
                        showErrorDialog("");
                        trackEvent("", "xgfailed"); // 修改密码失败
                    }
                });

            }
        });

        Intent intent = getIntent();

        if (intent != null) {
            // The default of true means a missing extra shows no dialog; an explicit false opens
            // the bind-phone dialog with isFinish set, so cancelling it closes this screen.
            boolean isBindPhone = intent.getBooleanExtra("isBindPhone", true);
            if (!isBindPhone) {//没有绑定手机，弹出对话框提示绑定手机
                showBindPhoneDialog("", true);
            }
            // Both flags default to false, which gives the plain modify-password screen with no
            // result returned.
            canSkip = intent.getBooleanExtra("canSkip", false);
            isV4 = intent.getBooleanExtra("isV4", false);
            if (isV4) {//如果是v4设置密码走到这里，展示不同样式
                loginModel = (LoginModelV4) intent.getSerializableExtra("loginmodelv4");
                loginType = intent.getIntExtra("loginType", 0);
                // Only a skippable v4 entry relabels the screen as setting a password and wires
                // the right button to skip.
                if (canSkip) {
                    titleBar.setBtnRightText("跳过");
                    titleBar.setTitle("设置登录密码");
                    submitButton.setText("确认设置");
                    titleBar.getBtnRight().setOnClickListener(v -> onRightButtonClick(v));
                }
                // Sent once for every v4 entry, using the passed login model's fields; both
                // callbacks only defer to the base class, so the outcome does not change the
                // screen.
                UserCenterRequest request = UserCenter2345Manager.getInstance().popupCount(loginModel.syncCode, loginModel.processData.subType, loginModel.processData.step, loginModel.fp);
                if (request != null) {
                    request.execute(new JsonCallback<CommonV4Response<Void>>() {
                        @Override
                        public void onResponse(CommonV4Response<Void> response) {
                            super.onResponse(response);
                        }

                        @Override
                        public void onError(Exception e) {
                            super.onError(e);
                        }
                    });
                }
            }
        }

        // The "show" event is recorded on each creation, in either mode and whether or not the
        // bind dialog appears.
        trackEvent("","show");
    }

    private void onLeftButtonClick(View v) {
        trackEvent("return","click"); // 返回点击
        finishWithResult();
    }

    /**
     * Skipping leaves canSkip as it was, true in this case, so finishWithResult returns it without
     * the toast and without a tracking event.
     */
    private void onRightButtonClick(View v) {

        finishWithResult();
    }

    /**
     * In non-v4 mode no result is set; in v4 mode RESULT_OK is always returned with the model,
     * loginType and canSkip, even when the toast asks the user to finish.
     */
    private void finishWithResult() {
        if (isV4) {
            Intent intent = new Intent();
            intent.putExtra("loginmodelv4", loginModel);
            intent.putExtra("loginType", loginType);
            intent.putExtra("canSkip", canSkip);
            if (!canSkip) {
                ToastUtils.showLongToast("请完成设置密码操作");
            }
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    /**
     * Routing the back key here means back in v4 mode delivers the same result as the left button,
     * though without its click event.
     */
    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    /**
     * 展示错误对话框
     */
    private void showErrorDialog(final String msg) {
        ErrorDialog errorDialog = ErrorDialog.create(this);
        // An empty or null message shows the generic "modify failed, please retry" text instead.
        errorDialog.setMessage(TextUtils.isEmpty(msg) ? "修改失败，请重试" : msg);
        errorDialog.show();
    }
    private void showBindPhoneDialog(String msg, boolean isFinish) {
        final BindPhoneDialog bindPhoneDialog = BindPhoneDialog.create(this);
        // The message and button labels are set before the listener and before show, so the dialog
        // opens fully configured.
        bindPhoneDialog.setMessage(TextUtils.isEmpty(msg) ? "请先绑定手机" : msg);
        bindPhoneDialog.setConfirmText(R.string.uc_to_bind_phone);
        bindPhoneDialog.setCancelText(R.string.uc_dialog_cancel);
        bindPhoneDialog.setListener(new BindPhoneDialog.BindPhoneDialogListener() {
            @Override
            public void onBindPhone(BindPhoneDialog dialog) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                StatisticsTracker.newEvent().page("xgmmtc").widget("bd").action("click").send();
                //清除绑定手机的回调
                UserCenterSDK.getInstance().clearBindPhoneCallback();
                Intent intent = new Intent(ModifyPasswordActivity.this, BindPhoneActivity.class);
                // This activity is not finished, so the user comes back to the password form after
                // binding.
                startActivity(intent);
            }

            @Override
            public void onCancel(BindPhoneDialog dialog) {
                dialog.dismiss();
                // Calls finish() directly instead of finishWithResult, so no result is set even in
                // v4 mode and the caller receives the default cancelled result.
                if (isFinish) {
                    finish();
                }
                // Bind-dialog events go under their own page name, separate from the page that
                // trackEvent uses.
                StatisticsTracker.newEvent().page("xgmmtc").widget("cancel").action("click").send();
            }
        });
        bindPhoneDialog.show();
        StatisticsTracker.newEvent().page("xgmmtc").action("show").send();
    }
    /**
     * 两个输入框都有文本时才启用提交按钮
     */
    private void updateSubmitState() {
        // Both flags must be true; clearing either field disables the button again.
        submitButton.setEnabled(firstHasText && secondHasText);
    }

    /**
     * 上报统计事件
     */
    private void trackEvent(String widget, String action) {
        // Every event from the form itself is reported under the same page, with the given widget
        // and action.
        StatisticsTracker.newEvent()
                .page("xgmm").widget(widget).action(action)
                .send();
    }
}
