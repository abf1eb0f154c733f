package com.landefen.app.flash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.galdetix.fasth5.FastH5;
import com.google.gson.JsonParser;
import com.landefen.app.AppStart;
import com.landefen.app.MainActivity;
import com.landefen.app.R;
import com.landefen.app.os.AIDrawApplication;
import com.landefen.app.os.PrivacyStore;
import com.landefen.app.user.UserPrefs;
import com.zendevan.UserCenterSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import standin.PassportServer;
import standin.StandInServer;

/**
 * The three launch paths, from the manifest's Application and launcher activity.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class FlashActivityTest {
    private Application app;
    private StandInServer server;
    private PassportServer passport;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Cleared before the server starts, so no value of this property left from elsewhere in
        // the same JVM applies here.
        System.clearProperty("app.hosts");
        server = StandInServer.start(new File("src/test/resources/fasth5/server"))
                .pointHostsHere("img.config.example", "img-test.config.example", "cdn.config.example");
        passport = PassportServer.register(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The session cookie the passport stand-in hands out for a stored session, as a login keeps it. */
    private String cookieOf(String[] session) throws Exception {
        String body = "{\"syncCode\":\"" + session[0] + "\",\"fp\":\"" + session[1] + "\"}";
        try (Response response = new OkHttpClient().newCall(new Request.Builder()
                .url(server.url() + "/v3/user/sso/verifySsoForSdk")
                .post(RequestBody.create(body, MediaType.get("application/json"))).build()).execute()) {
            String i = JsonParser.parseString(response.body().string()).getAsJsonObject()
                    .getAsJsonObject("data").get("i").getAsString();
            return i.substring(2, i.indexOf(';'));
        }
    }

    private Activity launch() throws Exception {
        return AppStart.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private static boolean shown(Activity flash, String dialogTag) {
        // The activity must be a FragmentActivity. The dialog counts as shown while its fragment
        // is present under the tag.
        return ((FragmentActivity) flash).getSupportFragmentManager().findFragmentByTag(dialogTag) != null;
    }

    private static void assertOpensMainScreen(Activity flash) {
        assertTrue(flash.isFinishing());
        // If no activity was started, next is null and the following line throws.
        Intent next = shadowOf(flash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void firstLaunchAgreeStoresConsentRunsTheGatedSetUpRestoresTheSessionAndTheNextLaunchSkipsTheDialog() throws Exception {
        assertTrue(app instanceof AIDrawApplication);
        String[] session = passport.signIn(passport.addAccount("painter", "secret1", "13800000000"));
        // The session is stored before launch, so the app can restore it once consent allows its
        // set-up to run.
        UserCenterSDK.getInstance().updateAccountV4(app, session[1], session[0], session[2], cookieOf(session));

        Activity flash = launch();
        assertTrue(shown(flash, "PmsPrivacyDialog"));
        // Before consent, FastH5 holds some other context: the gated set-up has not run yet.
        assertNotSame(app, FastH5.getContext());
        AppStart.click(app.getString(R.string.policy_agree));

        assertTrue(PrivacyStore.isPrivacyAccepted());
        assertSame("the consent-gated set-up ran", app, FastH5.getContext());
        assertOpensMainScreen(flash);
        // The username is filled in on a background thread. Polls up to 100 times, 50 ms apart,
        // i.e. about 5 s.
        for (int i = 0; i < 100 && UserPrefs.getString(UserPrefs.KEY_USERNAME).isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals("painter", UserPrefs.getString(UserPrefs.KEY_USERNAME));
        assertFalse(UserPrefs.getString(UserPrefs.KEY_DRAW_TICKET).isEmpty());

        Activity main = AppStart.launch(new Intent(app, MainActivity.class));
        WebView webView = findWebView(main.getWindow().getDecorView());
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(app.getString(R.string.home_url)));
        // The first start of the main screen asks for READ_PHONE_STATE. The next start asks for
        // nothing.
        assertEquals(android.Manifest.permission.READ_PHONE_STATE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertNull("asked on the first start only", shadowOf(AppStart.launch(new Intent(app, MainActivity.class))).getLastRequestedPermission());

        // Consent is now stored, so the launch skips the dialog and goes straight on to the main
        // screen.
        Activity again = launch();
        assertFalse(shown(again, "PmsPrivacyDialog"));
        assertOpensMainScreen(again);
    }

    @Test
    public void disagreeShowsTheRetentionDialogAndDisagreeingThereClosesTheApp() throws Exception {
        Activity flash = launch();
        AppStart.click(app.getString(R.string.policy_disagree));
        // The first disagree keeps the launch screen open and swaps in the retention dialog.
        assertFalse(flash.isFinishing());
        assertTrue(shown(flash, "PmsPrivacyWarningDialog"));

        // The retention dialog uses the same label. click picks the topmost window, so the
        // dialog's button is the one pressed.
        AppStart.click(app.getString(R.string.policy_disagree));
        assertTrue(flash.isFinishing());
        assertFalse(PrivacyStore.isPrivacyAccepted());
        assertNull(shadowOf(flash).getNextStartedActivity());
    }

    @Test
    public void agreeingInTheRetentionDialogGoesOnAsAgree() throws Exception {
        Activity flash = launch();
        AppStart.click(app.getString(R.string.policy_disagree));
        AppStart.click(app.getString(R.string.pms_agree));
        assertFalse(shown(flash, "PmsPrivacyWarningDialog"));
        assertTrue(PrivacyStore.isPrivacyAccepted());
        assertOpensMainScreen(flash);
    }

    /**
     * Depth-first search returning the first WebView, or null. Unlike AppStart's search it ignores
     * visibility.
     */
    private static WebView findWebView(android.view.View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
