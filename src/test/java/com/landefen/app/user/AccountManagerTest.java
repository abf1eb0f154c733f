/*
 * Runs the account flows end to end against a local PassportServer: password login, SMS code
 * login, restoring a stored session with autoLogin, logout, and dropping a session the server no
 * longer knows. Before each test, setUp clears the AccountManager singleton and removes any
 * leftover ticket header. It then starts a server rooted in a TemporaryFolder and registers the
 * test on the default EventBus, so onSignIn captures the SignInResultEvent. tearDown unregisters
 * and stops the server. Tests poll with waitFor for the event or the expected state before
 * asserting on UserPrefs and RequestHelper's headers.
 */
package com.landefen.app.user;

import static com.zendevan.activity.LoginActivityTest.type;
import static com.zendevan.activity.LoginActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;

import com.landefen.app.account.event.SignInResultEvent;
import com.landefen.app.library.http.RequestHelper;
import com.landefen.app.library.util.AppContextHolder;
import com.landefen.app.library.util.MmkvUtils;
import com.landefen.app.os.ActivityMonitor;
import com.zendevan.R;
import com.zendevan.UserCenterSDK;
import com.zendevan.activity.LoginActivity;
import com.zendevan.library1.UserCenterConfig;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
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

import java.lang.reflect.Field;

import standin.PassportServer;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInServer server;
    private PassportServer passport;
    /**
     * Stays null until EventBus delivers a sign-in result. JUnit makes a new test object for each
     * test, so each test starts with it null.
     */
    private SignInResultEvent event;

    @Subscribe
    public void onSignIn(SignInResultEvent e) {
        event = e;
    }

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityMonitor.setApplication(app);
        AppContextHolder.init(app);
        MmkvUtils.init(app);
        // The singleton is cleared before anything else touches AccountManager, so getInstance
        // builds a new one on this test's application.
        newAccountManager();
        // Removes a ticket header that an earlier test may have left, so the header checks only
        // see this test's ticket.
        RequestHelper.removeHeader(UserPrefs.KEY_DRAW_TICKET);
        server = StandInServer.start(folder.getRoot());
        passport = PassportServer.register(server);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        server.stop();
    }

    /** Drops the kept AccountManager, so that the sign-in SDK is set up anew on this test's application. */
    public static void newAccountManager() throws Exception {
        // The private static field "instance" is opened through reflection. Passing null as the
        // target works because the field is static.
        Field instance = AccountManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private LoginActivity openLogin() {
        AccountManager.getInstance().login();
        // login() starts the login screen. Its intent is taken from the application's shadow and
        // used to build a LoginActivity.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((CheckBox) activity.findViewById(R.id.cb_agreement)).setChecked(true);
        return activity;
    }

    private void assertSignedIn(PassportServer.Account account) {
        assertTrue(event.isSuccess());
        // Signed in means all of these hold: the event reports success, the ticket in UserPrefs
        // and in the request headers both equal UserCenterConfig.ticket, the pass id matches the
        // server account, and a local session exists.
        assertEquals(UserCenterConfig.ticket, UserPrefs.getString(UserPrefs.KEY_DRAW_TICKET));
        assertEquals(UserCenterConfig.ticket, RequestHelper.getHeaders().get(UserPrefs.KEY_DRAW_TICKET));
        assertEquals(account.passid, UserPrefs.getPassId());
        assertTrue(UserPrefs.hasLocalSession());
    }

    @Test
    public void passwordLoginSignsIn() throws Exception {
        PassportServer.Account account = passport.addAccount("alice", "secret1", "13800000001");
        LoginActivity activity = openLogin();
        type(activity, R.id.et_account, "alice");
        type(activity, R.id.et_password, "secret1");
        activity.findViewById(R.id.btn_login_password).performClick();
        waitFor(() -> event != null);
        assertSignedIn(account);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void smsCodeLoginSignsInAndKeepsThePhone() throws Exception {
        LoginActivity activity = openLogin();
        type(activity, R.id.et_phone, "13900000002");
        activity.findViewById(R.id.btn_send_code).performClick();
        // Sending the code completes later, so the test waits until the server has recorded a code
        // for "quick" and this phone, then types that code.
        waitFor(() -> passport.codeSentTo("quick", "13900000002") != null);
        type(activity, R.id.et_code, passport.codeSentTo("quick", "13900000002"));
        activity.findViewById(R.id.btn_login_phone).performClick();
        waitFor(() -> event != null);
        // The server must hold an account for the phone number after the login. The number is also
        // kept in UserPrefs under KEY_PHONE.
        assertSignedIn(passport.findAccount("13900000002"));
        assertEquals("13900000002", UserPrefs.getString(UserPrefs.KEY_PHONE));
        assertTrue(UserPrefs.isLoggedIn());
    }

    private void storeSession(String[] session) {
        // The session array holds four values, in the order the literal in the last test spells
        // out: sync, fp, ticket, cookie. updateAccountV4 receives index 1 first, then 0, 2 and 3.
        UserCenterSDK.getInstance().updateAccountV4(ActivityMonitor.getContext(), session[1], session[0], session[2], session[3]);
    }

    @Test
    public void storedSessionIsRestoredThenLogoutEndsIt() throws Exception {
        PassportServer.Account account = passport.addAccount("bob", "secret2", "13800000003");
        storeSession(passport.signIn(account));
        AccountManager.getInstance().autoLogin();
        waitFor(() -> event != null);
        assertSignedIn(account);

        // Logout must clear the local session, reset the pass id to 0 and remove the ticket
        // header.
        AccountManager.getInstance().logout();
        waitFor(() -> !UserPrefs.hasLocalSession());
        assertEquals(0, UserPrefs.getPassId());
        assertFalse(RequestHelper.getHeaders().containsKey(UserPrefs.KEY_DRAW_TICKET));
    }

    @Test
    public void sessionTheServerNoLongerKnowsIsDropped() throws Exception {
        // These values were never issued by the server. A pass id of 42 is stored so the test can
        // show it is reset to 0.
        storeSession(new String[]{"gone-sync", "gone-fp", "gone-ticket", "gone-cookie"});
        UserPrefs.putInt(UserPrefs.KEY_PASS_ID, 42);
        AccountManager.getInstance().autoLogin();
        waitFor(() -> event != null);
        assertFalse(event.isSuccess());
        assertEquals(0, UserPrefs.getPassId());
        // Beyond the failure event, the credentials the SDK stored must be gone as well.
        assertFalse("the SDK's credentials are gone too", UserPrefs.hasLocalSession());
    }
}
