/*
 * Drives LoginActivity under Robolectric against a local StandInServer with a PassportServer
 * registered on it. It covers password login, the agreement dialog, the WX button, a failed ticket
 * request, a failed captcha and a server-requested password change. Each test adds accounts or
 * routes, opens the screen through openLogin, types and clicks, then polls with waitFor until the
 * callback fills user or result, or a toast appears. setUp starts the server and initialises the
 * SDK before any screen opens, and tearDown stops the server.
 */
package com.zendevan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.zendevan.R;
import com.zendevan.UserCenterSDK;
import com.zendevan.callback.ILoginCallBack;
import com.zendevan.config.UcDefaultConfig;
import com.zendevan.library1.UserCenterConfig;
import com.zendevan.library1.model.UcLoginType;
import com.zendevan.library1.model.User;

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

import java.util.Collections;
import java.util.function.BooleanSupplier;

import standin.PassportServer;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoginActivityTest {
    /**
     * Gives the server a fresh root directory for each test, which JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInServer server;
    private PassportServer passport;
    /**
     * Filled by the login callback: 0 the cookie, 1 the ticket, 2 the login type as text, 3 the
     * last protocol or privacy URL clicked.
     */
    private final String[] result = new String[4];
    /**
     * Set only by onLoginSuccessV4, so it stays null while a login is refused or still waiting,
     * which is what several tests assert.
     */
    private User user;

    @Before
    public void setUp() throws Exception {
        // The server must run before the passport handler registers on it and before the SDK is
        // pointed at it.
        server = StandInServer.start(folder.getRoot());
        passport = PassportServer.register(server);
        // The login type list holds only WX, which is why the WX test expects the WX button
        // visible and the QQ button gone.
        UserCenterSDK.getInstance().init(RuntimeEnvironment.getApplication(), new UcDefaultConfig()
                .setUserCenterInfo("app", "k2", "k3", "k1")
                .setLoginType(Collections.singletonList(UcLoginType.WX)), null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * toLoginActivity only starts an activity on the application, so the test takes that intent
     * from the shadow and builds the screen itself with setup, which runs create, start and
     * resume.
     */
    private LoginActivity openLogin() {
        Application app = RuntimeEnvironment.getApplication();
        UserCenterSDK.getInstance().toLoginActivity(app, false, false, new ILoginCallBack() {
            @Override
            public void onProtocolClick(String url) {
                result[3] = url;
            }

            @Override
            public void onPrivacyClick(String url) {
                result[3] = url;
            }

            @Override
            public void onOperatorProtocolClick(String protocolName, String protocolUrl) {
            }

            @Override
            public void onLoginSuccessV4(String cookie, String fp, String syncCode, String ticket, User u, int loginType) {
                result[0] = cookie;
                result[1] = ticket;
                result[2] = String.valueOf(loginType);
                user = u;
            }
        });
        Intent intent = shadowOf(app).getNextStartedActivity();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        // Each get removes one entry, so the loop ends once the queue is empty and later peeks see
        // only what a click started.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
            // drops the records of the login screen's own start
        }
        return activity;
    }

    /**
     * Runs pending main-looper tasks and sleeps 10 ms per round, up to 2000 rounds (about 20 s),
     * so work finishing off the main thread can post back. The final check fails with "timed out"
     * if the condition never held.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Throws ClassCastException if the id names a view that is not an EditText.
     */
    public static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void passwordStepAskedByTheServerIsSetBeforeTheLoginGoesOn() throws Exception {
        PassportServer.Account account = passport.addAccount("carol", "secret3", "13800000004");
        // With this step set on the account, the test expects login to open ModifyPasswordActivity
        // with request code 100 instead of finishing.
        account.step = "pwdset";
        LoginActivity activity = openLogin();
        ((CheckBox) activity.findViewById(R.id.cb_agreement)).setChecked(true);
        type(activity, R.id.et_account, "carol");
        type(activity, R.id.et_password, "secret3");
        activity.findViewById(R.id.btn_login_password).performClick();
        // Peek leaves the entry in place so the get below still returns it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        org.robolectric.shadows.ShadowActivity.IntentForResult step = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(100, step.requestCode);
        assertEquals(ModifyPasswordActivity.class.getName(), step.intent.getComponent().getClassName());

        ModifyPasswordActivity modify = Robolectric.buildActivity(ModifyPasswordActivity.class, step.intent).setup().get();
        type(modify, R.id.etPwd1, "newpass1");
        type(modify, R.id.etPwd2, "newpass1");
        modify.findViewById(R.id.btnModifyPwd).performClick();
        waitFor(modify::isFinishing);
        // The server now holds the MD5 of the new password, yet user is still null because the
        // result has not reached the login screen.
        assertEquals(com.zendevan.library1.util.MD5Utils.strMD5("newpass1"), account.passwordMd5);
        assertNull(user);

        // Robolectric does not pass results between activities by itself, so the modify screen's
        // result intent is handed back as RESULT_OK, and only then does login go on.
        shadowOf(activity).receiveResult(step.intent, android.app.Activity.RESULT_OK, shadowOf(modify).getResultIntent());
        waitFor(() -> user != null);
        assertEquals("carol", user.getUsername());
    }

    @Test
    public void loginWaitsForTheAgreementAndGoesOnOnceAgreed() throws Exception {
        passport.addAccount("dora", "secret4", "13800000005");
        LoginActivity activity = openLogin();
        type(activity, R.id.et_account, "dora");
        type(activity, R.id.et_password, "secret4");
        activity.findViewById(R.id.btn_login_password).performClick();
        // The agreement box is left unticked, so the click shows this AlertDialog instead of
        // logging in.
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // Advancing the clock one second shows that nothing proceeds while the dialog is open.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertNull(user);
        // The positive button ticks the agreement box and resumes the pending login, as the last
        // assert checks.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> user != null);
        assertTrue(((CheckBox) activity.findViewById(R.id.cb_agreement)).isChecked());
    }

    @Test
    public void weixinLoginThroughItsStandInReachesTheSameSteps() throws Exception {
        LoginActivity activity = openLogin();
        ((CheckBox) activity.findViewById(R.id.cb_agreement)).setChecked(true);
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.btn_login_wx).getVisibility());
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.btn_login_qq).getVisibility());
        activity.findViewById(R.id.btn_login_wx).performClick();
        waitFor(() -> user != null);
        assertTrue(user.getUsername().startsWith("wx_"));
        // The callback reported loginType 4 here; it is compared as text because result holds
        // strings.
        assertEquals("4", result[2]);
    }

    @Test
    public void weixinLoginHearsOfAFailedTicketRequest() throws Exception {
        // Overrides this endpoint to answer code 500 with message "busy", which the test expects
        // as the toast text and as column1 of the failure event.
        server.route("/v3/user/sso/verifySsoForSdk", exchange -> StandInServer.json(exchange, "{\"code\":500,\"message\":\"busy\"}"));
        com.statistic2345.WlbStatistic.init(RuntimeEnvironment.getApplication());
        // The statistic client must be set on the manager before the click so the failure event
        // reaches the WlbStatistic log tag that ShadowLog records.
        com.zendevan.library1.UserCenter2345Manager.getInstance().setWlbClient(com.statistic2345.WlbStatistic.getAppClient(null));
        LoginActivity activity = openLogin();
        ((CheckBox) activity.findViewById(R.id.cb_agreement)).setChecked(true);
        activity.findViewById(R.id.btn_login_wx).performClick();
        waitFor(() -> "busy".equals(String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
        assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("WlbStatistic").stream()
                .anyMatch(log -> log.msg.contains("position=wx, type=failed, column1=500")));
        assertNull(user);
    }

    @Test
    public void failedCaptchaStopsThePasswordLogin() throws Exception {
        passport.addAccount("eve", "secret5", "13800000006");
        LoginActivity activity = openLogin();
        ((CheckBox) activity.findViewById(R.id.cb_agreement)).setChecked(true);
        type(activity, R.id.et_account, "eve");
        type(activity, R.id.et_password, "secret5");
        // Set before the click so the captcha check of this login fails with "validate".
        com.zendevan.captcha.CaptchaManager.nextFailure = "validate";
        activity.findViewById(R.id.btn_login_password).performClick();
        // One idle is enough here: the failure toast shows without waiting on the server.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.uc_vercode_validate_failed),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertNull(user);
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        passport.addAccount("bob", "secret2", "13800000003");
        LoginActivity activity = openLogin();
        ((CheckBox) activity.findViewById(R.id.cb_agreement)).setChecked(true);
        type(activity, R.id.et_account, "bob");
        type(activity, R.id.et_password, "wrong");
        activity.findViewById(R.id.btn_login_password).performClick();
        // Waits for the server's wrong-password message as the toast text.
        waitFor(() -> "账号或密码错误".equals(String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
        assertNull(user);
    }
}
