package com.jaltetor.upgradecore;

import static org.junit.Assert.assertEquals;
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
import android.widget.TextView;

import com.jaltetor.commonlib.bean.UpgradeResponse;
import com.jaltetor.commonlib.interfacz.IUpgradeCallback;
import com.jaltetor.commonlib.interfacz.IUpgradeDialogMaker;
import com.jaltetor.commonlib.utils.MD5;
import com.jaltetor.upgradecore.bean.UnityUpdateResponse;
import com.jaltetor.upgradecore.manager.UpgradeConfig;
import com.jaltetor.upgradecore.manager.UpgradeManager;
import com.jaltetor.upgradecore.ui.DialogAppInstallForUpdateActivity;
import com.jaltetor.upgradecore.ui.ErrorPageActivity;
import com.landefen.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import standin.StandInServer;

/**
 * The upgrade SDK as a host app uses it (nothing in the app calls it): init with a dialog maker of
 * its own layout and callbacks, then the update server's replies are handed in. The packages come
 * from the stand-in server on loopback (host download.upgrade.example). Run:
 * mvn -q test -Dtest=UpgradeExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UpgradeExample {
    static final String HOST = "http://download.upgrade.example/";

    Application app;
    StandInServer server;
    final HostCallback callback = new HostCallback();
    final CountDownLatch progressPageShown = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File data = new File("src/test/resources/upgrade");
        server = StandInServer.start(data).pointHostsHere("download.upgrade.example");
        // the installed APK (Robolectric has none): the old version the diff package was made against
        app.getApplicationInfo().sourceDir = new File(data, "base.apk").getAbsolutePath();
        setWifi(true);
        UpgradeManager.init(app, new UpgradeConfig().setUpgradeDialogMaker(new HostDialogMaker()).setReportToUmeng(true));
        UpgradeManager.setUpgradeCallback(callback);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void run() throws Exception {
        // the server sends the full package slowly, once the progress page is up
        server.route("/slow/new.apk", exchange -> {
            try {
                progressPageShown.await(10, TimeUnit.SECONDS);
                byte[] apk = Files.readAllBytes(new File(server.root(), "new.apk").toPath());
                exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                exchange.sendResponseHeaders(200, apk.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    for (int i = 0; i < apk.length; i += 100) {
                        out.write(apk, i, Math.min(100, apk.length - i));
                        out.flush();
                        Thread.sleep(50);
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });

        System.out.println("== 1. automatic check, the reply offers a diff package");
        UnityUpdateResponse diff = response("2.0.0", HOST + "new.apk");
        diff.setDiff_downurl(HOST + "new.patch");
        diff.setDiff_file_md5(md5("new.patch"));
        diff.setDiff_check_merge_md5(md5("new.apk"));
        click(showPrompt(diff), R.id.upgrade_host_confirm);
        printInstall(awaitStarted(intent -> Intent.ACTION_VIEW.equals(intent.getAction())));

        System.out.println("== 2. manual check off Wi-Fi, full package only, with the progress page");
        setWifi(false);
        UnityUpdateResponse full = response("2.0.0", HOST + "slow/new.apk");
        full.setFromManualCheck(true);
        click(showPrompt(full), R.id.upgrade_host_confirm);
        Activity question = build(awaitStarted(intent -> true));
        System.out.println("question: " + text(question, com.jaltetor.upgradecore.R.id.upgrade_choice_message));
        click(question, com.jaltetor.upgradecore.R.id.upgrade_choice_positive);
        printInstall(awaitStarted(intent -> Intent.ACTION_VIEW.equals(intent.getAction())));

        System.out.println("== 3. the same version again: already downloaded");
        click(showPrompt(full), R.id.upgrade_host_confirm);
        printInstall(awaitStarted(intent -> Intent.ACTION_VIEW.equals(intent.getAction())));

        System.out.println("== 4. ignore this version, then the next automatic check");
        UnityUpdateResponse next = response("2.1.0", HOST + "new.apk");
        click(showPrompt(next), R.id.upgrade_host_ignore);
        UpgradeManager.onUpdateResponse(app, next);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("prompt shown again: " + (shadowOf(app).getNextStartedActivity() != null));

        System.out.println("== host callbacks");
        for (String event : callback.events) {
            System.out.println(event);
        }
    }

    /** A reply of the update server for the full package at url. */
    UnityUpdateResponse response(String userVersion, String url) throws Exception {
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

    String md5(String name) {
        return MD5.getFileMd5(new File(server.root(), name));
    }

    Activity showPrompt(UnityUpdateResponse response) {
        UpgradeManager.onUpdateResponse(app, response);
        Activity prompt = build(shadowOf(app).getNextStartedActivity());
        System.out.println("prompt: " + text(prompt, R.id.upgrade_host_title) + " | "
                + text(prompt, R.id.upgrade_host_log).replace('\n', ' ') + " | confirm: " + text(prompt, R.id.upgrade_host_confirm)
                + " | downloaded shown: " + (prompt.findViewById(R.id.upgrade_host_downloaded).getVisibility() == View.VISIBLE)
                + " | ignore shown: " + (prompt.findViewById(R.id.upgrade_host_ignore).getVisibility() == View.VISIBLE));
        return prompt;
    }

    /** Lets the SDK run until it starts an activity that matches, opening its progress pages on the way. */
    Intent awaitStarted(Predicate<Intent> wanted) throws Exception {
        String lastProgress = "";
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (isProgressPage(intent)) {
                    Activity page = build(intent);
                    System.out.println("progress page open");
                    progressPageShown.countDown();
                    currentProgressPage = page;
                } else if (intent.getComponent() != null && intent.getComponent().getClassName().equals(ErrorPageActivity.class.getName())) {
                    System.out.println("error page");
                    return intent;
                } else if (wanted.test(intent)) {
                    return intent;
                } else {
                    System.out.println("started " + intent);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (currentProgressPage != null) {
                String progress = text(currentProgressPage, com.jaltetor.upgradecore.R.id.upgrade_progress_text);
                if (!progress.equals(lastProgress)) {
                    System.out.println("progress " + progress);
                    lastProgress = progress;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("nothing started; callbacks: " + callback.events);
    }

    Activity currentProgressPage;

    static boolean isProgressPage(Intent intent) {
        return intent.getComponent() != null
                && intent.getComponent().getClassName().equals(DialogAppInstallForUpdateActivity.class.getName())
                && intent.getIntExtra("type", 1) == DialogAppInstallForUpdateActivity.TYPE_PROGRESS;
    }

    void printInstall(Intent install) throws Exception {
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(app.getFilesDir(), "upgrade/" + install.getData().getLastPathSegment());
        System.out.println("install: " + install.getData() + " " + install.getType() + " read grant: "
                + ((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0));
        System.out.println("  file " + apk.getName() + ", " + apk.length() + " bytes, channel: " + zipComment(apk));
        shadowOf(Looper.getMainLooper()).idle();
        currentProgressPage = null;
    }

    static String zipComment(File apk) throws Exception {
        try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
            byte[] bytes = new byte[(int) file.length()];
            file.readFully(bytes);
            for (int pos = bytes.length - 22; pos >= 0; pos--) {
                if (bytes[pos] == 0x50 && bytes[pos + 1] == 0x4b && bytes[pos + 2] == 5 && bytes[pos + 3] == 6) {
                    int length = (bytes[pos + 20] & 0xff) | (bytes[pos + 21] & 0xff) << 8;
                    return new String(bytes, pos + 22, length, "UTF-8");
                }
            }
            return null;
        }
    }

    static Activity build(Intent intent) {
        assertNotNull("no activity started", intent);
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void setWifi(boolean wifi) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The host's prompt: its own layout and views. */
    public static class HostDialogMaker implements IUpgradeDialogMaker {
        private FrameLayout content;

        @Override
        public int getContentViewId() {
            return R.layout.upgrade_host_dialog;
        }

        @Override
        public void bindContentView(FrameLayout contentView) {
            content = contentView;
        }

        @Override
        public TextView getVersionTiTleView() {
            return content.findViewById(R.id.upgrade_host_title);
        }

        @Override
        public View getDownloadFinishView() {
            return content.findViewById(R.id.upgrade_host_downloaded);
        }

        @Override
        public TextView getContentView() {
            return content.findViewById(R.id.upgrade_host_log);
        }

        @Override
        public TextView getConfirmView() {
            return content.findViewById(R.id.upgrade_host_confirm);
        }

        @Override
        public String getFreeFlowConfirmContent() {
            return null;
        }

        @Override
        public View getCancelView() {
            return content.findViewById(R.id.upgrade_host_cancel);
        }

        @Override
        public View getIgnoreVersionView() {
            return content.findViewById(R.id.upgrade_host_ignore);
        }

        @Override
        public void destory() {
            content = null;
        }
    }

    /** The host's callbacks, as a list of what they were told. */
    public static class HostCallback implements IUpgradeCallback {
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
            events.add("error " + code + " " + msg);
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
