/*
 * Base class for the upgrade example and tests. Before each test it serves
 * download.upgrade.example locally, fakes the installed APK and Wi-Fi, and initializes
 * UpgradeManager with HostDialogMaker and a HostCallback that logs events. Subclasses build
 * replies with response and withDiff, then open the prompt with showPrompt. They then poll with
 * awaitStarted or awaitInstall, which keep draining started activities and idling the main looper
 * until the wanted one appears. The onProgressPage and onIdle hooks let subclasses watch a
 * download as it runs.
 */
package com.jaltetor.upgradecore;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.jaltetor.commonlib.bean.UpgradeResponse;
import com.jaltetor.commonlib.interfacz.IUpgradeCallback;
import com.jaltetor.commonlib.interfacz.IUpgradeDialogMaker;
import com.jaltetor.commonlib.utils.MD5;
import com.jaltetor.upgradecore.bean.UnityUpdateResponse;
import com.jaltetor.upgradecore.manager.UpgradeConfig;
import com.jaltetor.upgradecore.manager.UpgradeManager;
import com.jaltetor.upgradecore.ui.DialogAppInstallForUpdateActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import standin.StandInServer;

/**
 * The host app's part for the upgrade example and tests: the SDK set up with a dialog maker of its
 * own layout and callbacks, the stand-in server for download.upgrade.example, and helpers that
 * open the activities the SDK starts (Robolectric starts none by itself).
 */
public abstract class UpgradeHost {
    public static final String HOST = "http://download.upgrade.example/";
    /** The ids of the host prompt's views. */
    public static final int PROMPT_TITLE = android.R.id.text1, PROMPT_LOG = android.R.id.text2, PROMPT_DOWNLOADED = 1,
            PROMPT_IGNORE = 2, PROMPT_CANCEL = 3, PROMPT_CONFIRM = 4;

    protected Application app;
    protected StandInServer server;
    protected final HostCallback callback = new HostCallback();
    /**
     * awaitStarted sets this when it builds a progress page. Subclasses read it in onIdle and
     * clear it between runs.
     */
    protected Activity progressPage;

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File data = new File("src/test/resources/upgrade");
        // Points download.upgrade.example at the local server, so every HOST url in a reply is
        // served from the data folder.
        server = StandInServer.start(data).pointHostsHere("download.upgrade.example");
        // the installed APK (Robolectric has none): the old version the diff package was made against
        app.getApplicationInfo().sourceDir = new File(data, "base.apk").getAbsolutePath();
        // Each test starts on Wi-Fi; tests call setWifi(false) to take the off-Wi-Fi path.
        setWifi(true);
        // FileProvider keeps each authority's roots for the process; every Robolectric test has a new files dir
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Tests that need other settings call init again after this, which replaces this config.
        UpgradeManager.init(app, new UpgradeConfig().setUpgradeDialogMaker(new HostDialogMaker()).setReportToUmeng(true));
        UpgradeManager.setUpgradeCallback(callback);
    }

    @After
    public void tearDownHost() {
        // Stops the server each test started, so the next test's setUpHost can start its own.
        server.stop();
    }

    /** A reply of the update server for the full package at url. */
    protected UnityUpdateResponse response(String userVersion, String url) {
        // version is the user version with the dots removed, so 2.0.0 gives 200. md5 and filesize
        // describe new.apk on the server. example_channel is the text the downloaded APK is later
        // found to end with.
        UnityUpdateResponse response = new UnityUpdateResponse();
        response.setPackname(app.getPackageName());
        response.setVersion(userVersion.replace(".", ""));
        response.setUser_version(userVersion);
        response.setUpdatelog("1. 新的画笔与配色\n2. 作品保存更快\n3. 修复已知问题");
        response.setDownurl(url);
        response.setMd5(md5("new.apk"));
        response.setFilesize(String.valueOf(new File(server.root(), "new.apk").length()));
        response.setNew_channel("example_channel");
        return response;
    }

    /** The reply also offers new.patch, the diff from base.apk to new.apk. */
    protected UnityUpdateResponse withDiff(UnityUpdateResponse response) {
        response.setDiff_downurl(HOST + "new.patch");
        response.setDiff_file_md5(md5("new.patch"));
        // The merge md5 is that of new.apk, which is the file that applying the patch to base.apk
        // is checked against.
        response.setDiff_check_merge_md5(md5("new.apk"));
        return response;
    }

    protected String md5(String name) {
        return MD5.getFileMd5(new File(server.root(), name));
    }

    /** Hands the reply to the SDK and opens the prompt it starts. */
    protected Activity showPrompt(UnityUpdateResponse response) {
        // The reply must start an activity at once, since build fails the test when the next
        // started intent is null.
        UpgradeManager.onUpdateResponse(app, response);
        return build(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Lets the SDK run until it starts an activity that matches (null if none in 10 s), opening
     * the progress pages on the way.
     */
    protected Intent awaitStarted(Predicate<Intent> wanted) throws InterruptedException {
        // Polls for up to 10 s of wall-clock time. Each round drains every started intent, then
        // idles the main looper, calls onIdle and sleeps 10 ms so download threads can make
        // progress.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            // Unwanted intents are discarded, except progress pages, which are built and reported
            // through onProgressPage.
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (wanted.test(intent)) {
                    return intent;
                }
                // Only DialogAppInstallForUpdateActivity intents whose type extra equals
                // TYPE_PROGRESS count as progress pages. A missing extra is read as 1.
                if (isPage(intent, DialogAppInstallForUpdateActivity.class) && intent.getIntExtra("type", 1) == DialogAppInstallForUpdateActivity.TYPE_PROGRESS) {
                    progressPage = build(intent);
                    onProgressPage();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            onIdle();
            Thread.sleep(10);
        }
        // Returns null after 10 s without a match; callers assert on the result.
        return null;
    }

    protected Intent awaitInstall() throws InterruptedException {
        // The install intent is recognised by ACTION_VIEW alone.
        return awaitStarted(intent -> Intent.ACTION_VIEW.equals(intent.getAction()));
    }

    /**
     * Hooks for subclasses, called after a progress page is built and after each idle round. Both
     * are empty by default.
     */
    protected void onProgressPage() {
    }

    protected void onIdle() {
    }

    public static boolean isPage(Intent intent, Class<? extends Activity> page) {
        // Compares class names because the intent carries only a component name. An intent with no
        // component never matches.
        return intent.getComponent() != null && intent.getComponent().getClassName().equals(page.getName());
    }

    /**
     * Loads the class named by the intent's component and runs it through Robolectric's setup,
     * which creates, starts and resumes it with this intent. A null intent fails with "no activity
     * started".
     */
    public static Activity build(Intent intent) {
        assertNotNull("no activity started", intent);
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            // An unknown class name fails the test instead of passing a checked exception on to
            // callers.
            throw new AssertionError(e);
        }
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idles the main looper so any work the click posts has run before the caller checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(Activity activity, int id) {
        // The id must name a TextView in the activity, otherwise the cast fails.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void setWifi(boolean wifi) {
        // Replaces the active network with a connected one of type Wi-Fi or mobile. The Wi-Fi and
        // off-Wi-Fi paths in the tests follow this setting.
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The host's prompt: a framework layout (title and log) with the host's views added in code. */
    public static class HostDialogMaker implements IUpgradeDialogMaker {
        /**
         * Set in bindContentView and cleared in destory, so the view getters work only between
         * those two calls.
         */
        private FrameLayout content;

        @Override
        public int getContentViewId() {
            // two_line_list_item supplies the text1 and text2 views, which serve as PROMPT_TITLE
            // and PROMPT_LOG.
            return android.R.layout.two_line_list_item;
        }

        @Override
        public void bindContentView(FrameLayout contentView) {
            content = contentView;
            // Adds the host views to the LinearLayout that holds the title. The cast relies on
            // that framework layout's structure.
            LinearLayout prompt = (LinearLayout) contentView.findViewById(PROMPT_TITLE).getParent();
            addText(prompt, PROMPT_DOWNLOADED, "新版本已下载完成");
            // A LinearLayout is horizontal by default, so ignore, later and confirm sit in one row
            // under the downloaded notice.
            LinearLayout buttons = new LinearLayout(contentView.getContext());
            prompt.addView(buttons);
            addText(buttons, PROMPT_IGNORE, "忽略此版本");
            addText(buttons, PROMPT_CANCEL, "以后再说");
            addText(buttons, PROMPT_CONFIRM, "立即升级");
        }

        /**
         * Every added view is a padded TextView with a fixed id, so click and text can reach it by
         * its PROMPT_* id.
         */
        private static void addText(LinearLayout parent, int id, String text) {
            TextView view = new TextView(parent.getContext());
            view.setId(id);
            view.setText(text);
            view.setPadding(24, 24, 24, 24);
            parent.addView(view);
        }

        @Override
        public TextView getVersionTiTleView() {
            return content.findViewById(PROMPT_TITLE);
        }

        @Override
        public View getDownloadFinishView() {
            return content.findViewById(PROMPT_DOWNLOADED);
        }

        @Override
        public TextView getContentView() {
            return content.findViewById(PROMPT_LOG);
        }

        @Override
        public TextView getConfirmView() {
            return content.findViewById(PROMPT_CONFIRM);
        }

        @Override
        public String getFreeFlowConfirmContent() {
            // The host supplies no text of its own for this confirm label.
            return null;
        }

        @Override
        public View getCancelView() {
            return content.findViewById(PROMPT_CANCEL);
        }

        @Override
        public View getIgnoreVersionView() {
            return content.findViewById(PROMPT_IGNORE);
        }

        @Override
        public void destory() {
            content = null;
        }
    }

    /** The host's callbacks, as a list of what they were told. */
    public static class HostCallback implements IUpgradeCallback {
        /**
         * Each callback appends one line, and tests compare the whole list, in order, with the
         * events they expect.
         */
        public final List<String> events = new ArrayList<>();

        @Override
        public void onStartUpgrade() {
            events.add("start");
        }

        @Override
        public void onFinishUpgrade() {
            events.add("finish");
        }

        @Override
        public void onErrorUpgrade(int code, String msg) {
            events.add("error " + code);
        }

        @Override
        public void onWifiDialogDismiss(boolean confirmed) {
            events.add("wifi question " + (confirmed ? "confirmed" : "declined"));
        }

        @Override
        public void onUpdateDialogShow() {
            events.add("prompt shown");
        }

        @Override
        public void onUpdateDialogDismiss(boolean confirmed, boolean apkReady, boolean isWifi) {
            // For example, confirmed true, apkReady false and isWifi true give "prompt confirmed,
            // on Wi-Fi".
            events.add("prompt " + (confirmed ? "confirmed" : "left") + (apkReady ? ", apk ready" : "") + (isWifi ? ", on Wi-Fi" : ""));
        }

        @Override
        public void onResponseUpgrade(UpgradeResponse response) {
            events.add("response " + response.getUserVersion());
        }

        @Override
        public void onStaticDownload(boolean start) {
            events.add("static download " + start);
        }
    }
}
