/*
 * Each test drives one H5Page, opened fresh in setUp. It calls a bridge method by name with JSON
 * params and reads the JSON reply: "code" plus, on success, "data". Across these tests, 200 comes
 * back on success, -100 for missing or empty params, 404 for an unknown method, and 400 when the
 * requested action cannot be done. Replies that arrive later are read with page.reply(), events
 * pushed to the page with page.events(), and the scripts the page ran from the ScriptShadowWebView
 * shadow.
 */
package com.landefen.app.jsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.landefen.app.user.UserPrefs;

import java.io.File;
import java.io.FileOutputStream;

import standin.StandInServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

/** The jsx_* methods as a page calls them through jsCallJavaAllInOne. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = H5Page.ScriptShadowWebView.class)
public class AppBridgeHandlerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private H5Page page;

    @Before
    public void setUp() {
        H5Page.initApp();
        page = H5Page.open("https://h5.example/a", null);
    }

    /**
     * Throws JSONException when the reply has no "data" object, for example on an error code.
     */
    private static JSONObject data(JSONObject reply) throws Exception {
        return reply.getJSONObject("data");
    }

    @Test
    public void dispatcherAnswers404ForUnknownOrMissingMethods() throws Exception {
        assertEquals(404, page.call("jsx_noSuchMethod", null).getInt("code"));
        // A raw message whose params name no method. The answer only shows in the last script run
        // on the page, which must contain 404.
        JSONObject message = new JSONObject().put("handlerName", "jsCallJavaAllInOne")
                .put("data", "{\"params\":{}}").put("callbackId", "cb_raw");
        page.send(message);
        assertTrue(page.shadow.scripts.get(page.shadow.scripts.size() - 1).contains("404"));
    }

    @Test
    public void appDeviceAndSystemInfoAndCanIUse() throws Exception {
        JSONObject app = data(page.call("jsx_getAppInfo", null));
        assertEquals("com.arti.world", app.getString("packageName"));
        JSONObject device = data(page.call("jsx_getDeviceData", null));
        assertEquals("android", device.getString("osName"));
        // statusBarHeightDp is only checked to be present, since its value depends on the display.
        assertTrue(device.has("statusBarHeightDp"));
        JSONObject system = data(page.call("jsx_getSystemInfoSync", null));
        assertEquals("android", system.getString("platform"));
        // No permission has been granted under Robolectric, so camera access reads false both here
        // and in authSetting.
        assertFalse(system.getBoolean("cameraAuthorized"));
        JSONObject setting = data(page.call("jsx_getSetting", null)).getJSONObject("authSetting");
        assertFalse(setting.getBoolean("scope.camera"));

        // canIUse maps each listed name to 1 if the bridge handles it and 0 if not. Called without
        // params it answers -100.
        JSONObject result = data(page.call("jsx_canIUse",
                "{\"methodList\":[\"jsx_getAppInfo\",\"jsx_fly\"]}")).getJSONObject("result");
        assertEquals(1, result.getInt("jsx_getAppInfo"));
        assertEquals(0, result.getInt("jsx_fly"));
        assertEquals(-100, page.call("jsx_canIUse", null).getInt("code"));
    }

    @Test
    public void clipboardAndKeyValueData() throws Exception {
        assertEquals(200, page.call("jsx_setClipboardData", "{\"data\":\"hello\"}").getInt("code"));
        assertEquals("hello", data(page.call("jsx_getClipboardData", null)).getString("data"));
        // An empty string counts as missing data and is rejected.
        assertEquals(-100, page.call("jsx_setClipboardData", "{\"data\":\"\"}").getInt("code"));

        // Saved values are read back by key in the same page.
        assertEquals(200, page.call("jsx_saveData", "{\"key\":\"k\",\"value\":\"v1\"}").getInt("code"));
        assertEquals("v1", data(page.call("jsx_getData", "{\"key\":\"k\"}")).getString("value"));
        assertEquals(-100, page.call("jsx_getData", null).getInt("code"));
        assertEquals(-100, page.call("jsx_saveData", null).getInt("code"));
    }

    @Test
    public void loginStateUserInfoLoginAndLogout() throws Exception {
        JSONObject state = data(page.call("jsx_getLoginState", null));
        // A fresh session is neither signed in nor has a phone number.
        assertFalse(state.getBoolean("isLogin"));
        assertFalse(state.getBoolean("hasPhone"));

        UserPrefs.putString(UserPrefs.KEY_NICKNAME, "Ann");
        // The ticket reported to the page is the stored KEY_DRAW_TICKET value.
        UserPrefs.putString(UserPrefs.KEY_DRAW_TICKET, "TK-2");
        JSONObject user = data(page.call("jsx_getUserInfo", null));
        assertEquals("TK-2", user.getString("ticket"));

        StandInServer server = StandInServer.start(tmp.newFolder());
        standin.PassportServer.register(server);
        com.landefen.app.user.AccountManagerTest.newAccountManager();
        try {
            assertEquals(200, page.call("jsx_goToLogin", null).getInt("code"));
            // Stores a session directly, so the login state turns true without a real sign-in.
            com.zendevan.UserCenterSDK.getInstance().updateAccountV4(RuntimeEnvironment.getApplication(), "gone-fp", "gone-sync", "gone-ticket", "gone-cookie");
            assertTrue(data(page.call("jsx_getLoginState", null)).getBoolean("isLogin"));
            assertEquals(200, page.call("jsx_logout", null).getInt("code"));
            Thread.sleep(1000); // the sign-in SDK's requests go out in the background, to the stand-in
            assertFalse("signed out though the passport refused the logout", data(page.call("jsx_getLoginState", null)).getBoolean("isLogin"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void navigationMethods() throws Exception {
        ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
        // Opens BridgeWebActivity with the URL and a parcelled WebConfig built from "config".
        assertEquals(200, page.call("jsx_startCommonWebActivity",
                "{\"url\":\"https://h5.example/next\",\"config\":{\"title\":\"Next\",\"showTitleBar\":true}}").getInt("code"));
        Intent next = app.getNextStartedActivity();
        assertEquals(BridgeWebActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://h5.example/next", next.getStringExtra(BridgeWebActivity.EXTRA_URL));
        WebConfig config = next.getParcelableExtra(BridgeWebActivity.EXTRA_WEB_CONFIG);
        assertEquals("Next", config.title);
        // An empty URL is rejected with -100 and nothing is started.
        assertEquals(-100, page.call("jsx_startCommonWebActivity", "{\"url\":\"\"}").getInt("code"));

        // reLaunch loads the URL into this same page instead of starting an activity.
        assertEquals(200, page.call("jsx_reLaunch", "{\"url\":\"https://h5.example/again\"}").getInt("code"));
        assertEquals("https://h5.example/again", page.shadow.getLastLoadedUrl());
        assertEquals(-100, page.call("jsx_reLaunch", "{}").getInt("code"));
        // forceLoad answers 200, and the last loaded URL is still the one loaded just before it.
        page.shadow.loadUrl("https://h5.example/none");
        assertEquals(200, page.call("jsx_forceLoad", null).getInt("code"));
        assertEquals("https://h5.example/none", page.shadow.getLastLoadedUrl());

        // The router value is opened as a URL in a new BridgeWebActivity.
        assertEquals(200, page.call("jsx_goRouter", "{\"router\":\"https://h5.example/route\"}").getInt("code"));
        assertEquals("https://h5.example/route", app.getNextStartedActivity().getStringExtra(BridgeWebActivity.EXTRA_URL));
        assertEquals(-100, page.call("jsx_goRouter", "{}").getInt("code"));

        // The deep link goes out as the data of the started intent.
        assertEquals(200, page.call("jsx_openDeepLink", "{\"deepLink\":\"market://details?id=x\"}").getInt("code"));
        assertEquals("market://details?id=x", app.getNextStartedActivity().getDataString());
        assertEquals(-100, page.call("jsx_openDeepLink", "{}").getInt("code"));

        assertEquals(200, page.call("jsx_closeAndNewWindow", "{\"url\":\"https://h5.example/other\"}").getInt("code"));
        // The current page finishes and the new URL opens in another BridgeWebActivity.
        assertTrue(page.activity.isFinishing());
        assertEquals("https://h5.example/other", app.getNextStartedActivity().getStringExtra(BridgeWebActivity.EXTRA_URL));
        // A second page is opened because the first one is already finishing.
        H5Page other = H5Page.open("https://h5.example/c", null);
        assertEquals(200, other.call("jsx_closeWindow", null).getInt("code"));
        assertTrue(other.activity.isFinishing());
    }

    @Test
    public void queryAndStartAnotherApp() throws Exception {
        ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
        // An app that is not installed reports installed false, and starting it answers 400.
        JSONObject absent = data(page.call("jsx_queryApp", "{\"packageName\":\"com.other.app\"}"));
        assertFalse(absent.getBoolean("installed"));
        assertEquals(400, page.call("jsx_startApp", "{\"packageName\":\"com.other.app\"}").getInt("code"));
        assertEquals(-100, page.call("jsx_queryApp", "{}").getInt("code"));

        // Installs the package, a main activity and a launcher filter into the shadow package
        // manager, so the package resolves to a launch intent.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.other.app";
        info.versionName = "2.0";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName("com.other.app", "com.other.app.Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.other.app");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main,
                new android.content.IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        JSONObject present = data(page.call("jsx_queryApp", "{\"packageName\":\"com.other.app\"}"));
        assertTrue(present.getBoolean("installed"));
        assertEquals("2.0", present.getString("appVersionName"));
        assertEquals(200, page.call("jsx_startApp", "{\"packageName\":\"com.other.app\"}").getInt("code"));
        // The started activity belongs to the queried package.
        assertEquals("com.other.app", app.getNextStartedActivity().getComponent().getPackageName());
        assertNotNull(launcher);
    }

    @Test
    public void imageMethodsAnswerOrSayNotSupported() throws Exception {
        // previewImage without params answers 400. getImageInfo answers with a not-supported
        // message in data, and cropImage is not a bridge method, so it answers 404.
        assertEquals(400, page.call("jsx_previewImage", null).getInt("code"));
        assertEquals("暂不支持", data(page.call("jsx_getImageInfo", null)).getString("msg"));
        assertEquals(404, page.call("jsx_cropImage", null).getInt("code"));
        // Without filePath, saving is rejected before any download.
        assertEquals(-100, page.call("jsx_saveImageToPhotosAlbum", "{}").getInt("code"));

        File root = tmp.newFolder();
        android.graphics.Bitmap image = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(root, "art.png"))) {
            image.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        StandInServer server = StandInServer.start(root);
        try {
            page.call("jsx_saveImageToPhotosAlbum", "{\"filePath\":\"" + server.url() + "/art.png\"}");
            JSONObject saved = null;
            // The save downloads in the background and replies later. Polls up to 100 times, 100
            // ms apart, idling the page's looper each time, i.e. about 10 s.
            for (int i = 0; i < 100 && saved == null; i++) {
                Thread.sleep(100);
                H5Page.idle();
                saved = page.reply();
            }
            assertEquals(200, saved.getInt("code"));
            org.robolectric.shadows.ShadowContentResolver.InsertStatement insert =
                    shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements().get(0);
            // The image is inserted into external MediaStore images as image/jpeg, though a PNG
            // was served.
            assertEquals(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
            assertEquals("image/jpeg", insert.getContentValues().getAsString(android.provider.MediaStore.Images.Media.MIME_TYPE));
        } finally {
            server.stop();
        }
    }

    @Test
    public void statisticsAndEncryption() throws Exception {
        assertEquals(200, page.call("jsx_statistics", "{\"actionId\":\"click\"}").getInt("code"));
        assertEquals(200, page.call("jsx_statisticsPropEvent", "{\"actionId\":\"show\"}").getInt("code"));
        // Without an actionId the event is rejected.
        assertEquals(-100, page.call("jsx_statistics", "{\"type\":\"x\"}").getInt("code"));

        // Encrypting with salt 3 hides the plain text. Decrypting with the same salt returns the
        // original, non-ASCII characters included.
        String secret = data(page.call("jsx_encryptString", "{\"plainText\":\"draw 画\",\"salt\":3}")).getString("encryptText");
        assertFalse(secret.contains("draw"));
        JSONObject plain = data(page.call("jsx_decryptString",
                new JSONObject().put("encryptText", secret).put("salt", 3).toString()));
        assertEquals("draw 画", plain.getString("plainText"));
        assertEquals(-100, page.call("jsx_encryptString", null).getInt("code"));
    }

    @Test
    public void authorizeAsksForThePermissionAndTellsThePageTheNewSetting() throws Exception {
        // An empty scope and an unknown one such as scope.bluetooth are rejected.
        assertEquals(-100, page.call("jsx_authorize", "{}").getInt("code"));
        assertEquals(-100, page.call("jsx_authorize", "{\"scope\":\"scope.bluetooth\"}").getInt("code"));
        // A camera request gives no immediate reply, only a permission request. The reply comes
        // once the request is answered.
        assertNull(page.call("jsx_authorize", "{\"scope\":\"scope.camera\"}"));
        assertEquals(android.Manifest.permission.CAMERA,
                shadowOf(page.activity).getLastRequestedPermission().requestedPermissions[0]);
        H5Page.answerPermissions(page.activity, android.Manifest.permission.CAMERA);
        assertEquals(200, page.reply().getInt("code"));
        // After the grant the page also gets jsx_onAppSettingChanged, with camera now authorized
        // and album still not.
        JSONObject setting = page.events("jsx_onAppSettingChanged").get(0);
        assertTrue(setting.getBoolean("cameraAuthorized"));
        assertFalse(setting.getBoolean("albumAuthorized"));
    }
}
