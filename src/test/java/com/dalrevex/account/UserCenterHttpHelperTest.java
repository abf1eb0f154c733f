package com.dalrevex.account;

import static com.zendevan.activity.LoginActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.zendevan.UserCenterSDK;
import com.zendevan.captcha.CaptchaManager;
import com.zendevan.config.UcDefaultConfig;
import com.zendevan.fastverify.ali.AliPhoneNumberAuthActivity;
import com.zendevan.library1.model.LoginCloudConfigEntity;
import com.zendevan.library1.util.DataUtil;
import com.zendevan.library1.util.JsonUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import standin.PassportServer;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserCenterHttpHelperTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void initFetchesTheCloudLoginConfigAndStoresIt() throws Exception {
        StandInServer server = StandInServer.start(folder.getRoot());
        PassportServer.register(server);
        try {
            Application app = RuntimeEnvironment.getApplication();
            UserCenterSDK.getInstance().init(app, new UcDefaultConfig().setUserCenterInfo("app", "k2", "k3", "k1")
                    .setAutoRequest(true), null);
            // The test waits for the stored config rather than reading it straight after init.
            waitFor(() -> !DataUtil.getSharePreData(app, "loginConfigV3").isEmpty());
            LoginCloudConfigEntity saved = JsonUtils.toObj(DataUtil.getSharePreData(app, "loginConfigV3"), LoginCloudConfigEntity.class);
            // The saved config carries the default captcha id, and its sdkConfig reports
            // isNeedShanyan false.
            assertEquals(CaptchaManager.DEFAULT_CAPTCHA_ID, saved.neConfig.captchaId);
            assertFalse(saved.sdkConfig.isNeedShanyan());
        } finally {
            server.stop();
        }
    }

    @Test
    public void fastVerifyLoginWithoutACallbackSurvivesAFailedTicketRequest() throws Exception {
        StandInServer server = StandInServer.start(folder.getRoot());
        PassportServer.register(server);
        // The fast-login route succeeds, and the wait below shows the helper then asks the ticket
        // route.
        server.route("/v3/user/login/shanyanLogin", exchange -> StandInServer.json(exchange, "{\"code\":200,\"data\":{\"syncCode\":\"s\",\"fp\":\"f\"}}"));
        // A one-element array lets the route lambda record that the ticket was requested.
        boolean[] asked = new boolean[1];
        server.route("/v3/user/sso/verifySsoForSdk", exchange -> {
            asked[0] = true;
            // A 500 with a message makes the ticket request fail.
            StandInServer.json(exchange, "{\"code\":500,\"message\":\"busy\"}");
        });
        try {
            UserCenterSDK.getInstance().init(RuntimeEnvironment.getApplication(), new UcDefaultConfig().setUserCenterInfo("app", "k2", "k3", "k1"), null);
            // The auth screen is created, started and resumed before the login call.
            Robolectric.buildActivity(AliPhoneNumberAuthActivity.class).setup();
            // The null callback is the case under test.
            UserCenterHttpHelper.fastVerifyLogin("{\"accessToken\":\"a\"}", null);
            waitFor(() -> asked[0]);
            // Runs the main looper's tasks due within one second, so whatever follows the failed
            // ticket runs, and any exception from it fails the test.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        } finally {
            server.stop();
        }
    }
}
