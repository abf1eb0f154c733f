package com.zendevan.activity;

import static com.zendevan.activity.LoginActivityTest.type;
import static com.zendevan.activity.LoginActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import com.zendevan.R;
import com.zendevan.UserCenterSDK;
import com.zendevan.config.UcDefaultConfig;
import com.zendevan.library1.UserCenterConfig;
import com.zendevan.library1.model.LoginGuideModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.PassportServer;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountScreensTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInServer server;
    private PassportServer passport;
    private PassportServer.Account account;
    /**
     * Set by the account callback registered in setUp; tests wait on it after a cancel request.
     */
    private boolean cancelled;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(folder.getRoot());
        passport = PassportServer.register(server);
        // the tap guard's last tap is kept across tests, while each test's clock starts anew
        java.lang.reflect.Field lastClick = com.zendevan.ButtonStyleHelper.class.getDeclaredField("lastClickTime");
        lastClick.setAccessible(true);
        // The field is static, so it is set on a null target.
        lastClick.setLong(null, 0);
        Application app = RuntimeEnvironment.getApplication();
        UserCenterSDK.getInstance().init(app, new UcDefaultConfig().setUserCenterInfo("app", "k2", "k3", "k1"), null);
        UserCenterSDK.getInstance().setAccountCallback(() -> cancelled = true);
        // This phone number matches the one that the cancel guide carries.
        account = passport.addAccount("frank", "secret6", "13800000008");
        String[] session = passport.signIn(account);
        // The sign-in result comes back as syncCode, fp and ticket, in that order. A test that
        // clears one of them is undone by the next setUp.
        UserCenterConfig.syncCode = session[0];
        UserCenterConfig.fp = session[1];
        UserCenterConfig.ticket = session[2];
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setClass aims the given intent, extras included, at the screen class, and setup() then
        // runs the screen through to resumed.
        return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    private static void tap(Activity activity, int id) {
        // Advancing the main looper by one second before each click keeps taps apart on the
        // shadowed clock for the tap guard, and also runs any pending main-thread work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(id).performClick();
    }

    private static Intent guide(String way) {
        LoginGuideModel guide = new LoginGuideModel();
        guide.phone = "13800000008";
        guide.logoffType = "1";
        guide.logoffWay = way;
        // The screens read the guide from the "bean" extra; in these tests logoffWay is either
        // "sms" or "pwd".
        return new Intent().putExtra("bean", guide);
    }

    @Test
    public void phoneCancelNeedsASentCodeThenCancelsTheAccount() throws Exception {
        PhoneCancelActivity activity = open(PhoneCancelActivity.class, guide("sms"));
        // The bound phone is shown with its middle four digits masked.
        assertEquals("已绑手机号：138****0008", ((TextView) activity.findViewById(R.id.tvPhone)).getText().toString());
        type(activity, R.id.etVerifyCode, "123456");
        tap(activity, R.id.btnNext);
        // A code typed before any was requested is refused with a toast.
        assertEquals(activity.getString(R.string.uc_requets_vercode_first), ShadowToast.getTextOfLatestToast());

        tap(activity, R.id.btnPhoneSendBindCode);
        // The send button turns disabled after the request, which the test takes as the code
        // having been sent.
        waitFor(() -> !activity.findViewById(R.id.btnPhoneSendBindCode).isEnabled());
        // The server keeps each code it sent by purpose and phone; the "logoff" code is read back
        // and typed in.
        type(activity, R.id.etVerifyCode, passport.codeSentTo("logoff", "13800000008"));
        tap(activity, R.id.btnNext);
        waitFor(() -> cancelled);
        assertNull(passport.findAccount("frank"));
        // Success opens CancelSuccessActivity and finishes the cancel screen.
        assertEquals(CancelSuccessActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pwdCancelSendsTheHashedPasswordAndTheEyeKeepsTheTextClass() throws Exception {
        PwdCancelActivity activity = open(PwdCancelActivity.class, guide("pwd"));
        EditText password = activity.findViewById(R.id.etVerifyCode);
        activity.findViewById(R.id.iv_pwd_reset_eye).performClick();
        // After the eye tap, the field's input type is the text class with the visible-password
        // variation.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());

        type(activity, R.id.etVerifyCode, "wrong");
        tap(activity, R.id.btnNext);
        // A wrong password brings up a dialog and leaves the account in place.
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        assertFalse(cancelled);
        type(activity, R.id.etVerifyCode, "secret6");
        tap(activity, R.id.btnNext);
        waitFor(() -> cancelled);
        assertNull(passport.findAccount("frank"));
    }

    private static String latestDialogMessage(Activity activity) {
        // Idles first, so that a dialog posted to the main thread is shown before its text is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void changePasswordChecksBothFieldsThenSendsIt() throws Exception {
        ModifyPasswordActivity activity = open(ModifyPasswordActivity.class, new Intent());
        type(activity, R.id.etPwd1, "abcdef1");
        type(activity, R.id.etPwd2, "abcdef2");
        tap(activity, R.id.btnModifyPwd);
        // Unequal entries get the not-same message, equal five-character entries ("abc12") get the
        // length message, and equal seven-character entries are sent.
        assertEquals(activity.getString(R.string.modify_password_length_not_same), latestDialogMessage(activity));
        type(activity, R.id.etPwd1, "abc12");
        type(activity, R.id.etPwd2, "abc12");
        tap(activity, R.id.btnModifyPwd);
        assertEquals(activity.getString(R.string.modify_password_length_not_match), latestDialogMessage(activity));
        type(activity, R.id.etPwd1, "abcdef1");
        type(activity, R.id.etPwd2, "abcdef1");
        tap(activity, R.id.btnModifyPwd);
        waitFor(activity::isFinishing);
        // The server must then hold MD5Utils.strMD5 of the new text as the password.
        assertEquals(com.zendevan.library1.util.MD5Utils.strMD5("abcdef1"), account.passwordMd5);
    }

    @Test
    public void changePasswordWithoutASessionAsksToSignInInsteadOfCrashing() {
        // An empty syncCode leaves the screen without a session; setUp restores it for the next
        // test.
        UserCenterConfig.syncCode = "";
        ModifyPasswordActivity activity = open(ModifyPasswordActivity.class, new Intent());
        type(activity, R.id.etPwd1, "abcdef1");
        type(activity, R.id.etPwd2, "abcdef1");
        tap(activity, R.id.btnModifyPwd);
        shadowOf(Looper.getMainLooper()).idle();
        // The expected toast is the sign-in prompt, and the screen must stay open.
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void nicknameUpdateSendsTheGivenBase64AvatarAsItIs() throws Exception {
        String[] sent = new String[1];
        // Captures the raw request body at this path and answers with code 200.
        server.route("/v3/user/members/updateNicknameAvatarForSdk", exchange -> {
            sent[0] = new String(StandInServer.body(exchange), java.nio.charset.StandardCharsets.UTF_8);
            StandInServer.json(exchange, "{\"code\":200}");
        });
        com.zendevan.library1.UserCenter2345Manager.getInstance().submitNicknameV4("frank", UserCenterConfig.syncCode,
                UserCenterConfig.fp, "aGkh", "a.png").execute(new com.zendevan.library1.network.callback.JsonCallback<>());
        waitFor(() -> sent[0] != null);
        // The avatar string must appear unchanged in the JSON body, which also serves as the
        // failure message.
        assertTrue(sent[0], sent[0].contains("\"avatarBase64\":\"aGkh\""));
    }

    @Test
    public void changePasswordAsksToBindAPhoneWhenThereIsNone() {
        // With isBindPhone false, the screen shows a dialog when it opens, and its positive button
        // leads to BindPhoneActivity.
        ModifyPasswordActivity activity = open(ModifyPasswordActivity.class, new Intent().putExtra("isBindPhone", false));
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BindPhoneActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void changePhoneChecksTheOldPhoneThenBindsTheNewOne() throws Exception {
        ModifyBindedPhoneStep2Activity step2 = open(ModifyBindedPhoneStep2Activity.class,
                new Intent().putExtra("phone", "13800000008"));
        tap(step2, R.id.btnPhoneSendBindCode);
        // The code request is asynchronous, so the test waits for the server to record the
        // "oldBind" code before typing it.
        waitFor(() -> passport.codeSentTo("oldBind", "13800000008") != null);
        waitFor(() -> !step2.findViewById(R.id.btnPhoneSendBindCode).isEnabled());
        type(step2, R.id.etVerifyCode, passport.codeSentTo("oldBind", "13800000008"));
        tap(step2, R.id.btnNext);
        waitFor(step2::isFinishing);
        Intent bind = shadowOf(step2).getNextStartedActivity();
        // Step two hands BindPhoneActivity bind type 2 and a token, and the test opens that exact
        // intent next.
        assertEquals(2, bind.getIntExtra("bindType", 0));
        assertNotNull(bind.getStringExtra("token"));

        BindPhoneActivity activity = open(BindPhoneActivity.class, bind);
        type(activity, R.id.et_phone, "13800000009");
        tap(activity, R.id.btnPhoneSendBindCode);
        waitFor(() -> passport.codeSentTo("newBind", "13800000009") != null);
        type(activity, R.id.etVerifyCode, passport.codeSentTo("newBind", "13800000009"));
        tap(activity, R.id.btnNext);
        waitFor(activity::isFinishing);
        // Binding the new number updates the phone on the server-side account.
        assertEquals("13800000009", account.phone);
    }
}
