/*
 * Tests of DownLoadEngine.dealDownload under Robolectric. Each test hands it an update response
 * built with the inherited UpgradeHost helpers, then waits for an install intent or for an "error
 * N" entry in the shared callback.events list. The cases covered are: merging a diff onto the
 * installed package, falling back to the full package, one retry on an MD5 mismatch, and the error
 * codes 601, 604, 605, 606 and 607. The shared fields app, server and callback come from
 * UpgradeHost, and the served files live under server.root().
 */
package com.jaltetor.upgradecore.e;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.jaltetor.upgradecore.UpgradeHost;
import com.jaltetor.upgradecore.bean.UnityUpdateResponse;
import com.jaltetor.upgradecore.ui.ErrorPageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownLoadEngineTest extends UpgradeHost {

    @Test
    public void theDiffPackageIsMergedOntoTheInstalledApk() throws Exception {
        // The full-package URL points at missing.apk, so an install can only come from merging the
        // diff. The merged file is named after the MD5 of new.apk with ".merged.apk" appended.
        new DownLoadEngine().dealDownload(app, withDiff(response("2.0.0", HOST + "missing.apk")), 3);
        Intent install = awaitInstall();
        assertNotNull(callback.events.toString(), install);
        File merged = new File(app.getFilesDir(), "upgrade/" + md5("new.apk") + ".merged.apk");
        assertEquals(merged.getName(), install.getData().getLastPathSegment());
        assertNewApkWithChannel(merged);
    }

    @Test
    public void aFailedMergeFallsBackToTheFullPackage() throws Exception {
        // With the installed package's sourceDir swapped for new.apk, the merge is expected to
        // fail. The full package served at new.apk is then installed under the name md5 + ".apk".
        app.getApplicationInfo().sourceDir = new File(server.root(), "new.apk").getAbsolutePath();
        new DownLoadEngine().dealDownload(app, withDiff(response("2.0.0", HOST + "new.apk")), 3);
        Intent install = awaitInstall();
        assertNotNull(callback.events.toString(), install);
        assertEquals(md5("new.apk") + ".apk", install.getData().getLastPathSegment());
        // No merged file may be left behind. The only event reported is "finish", with no error.
        assertFalse(new File(app.getFilesDir(), "upgrade/" + md5("new.apk") + ".merged.apk").exists());
        assertNewApkWithChannel(new File(app.getFilesDir(), "upgrade/" + md5("new.apk") + ".apk"));
        assertEquals(Arrays.asList("finish"), callback.events);
    }

    @Test
    public void anMd5MismatchIsRetriedOnceThenFailsWith606() throws Exception {
        // Counts each request for the routed path while still serving the real bytes of new.apk.
        final AtomicInteger requests = new AtomicInteger();
        server.route("/counted/new.apk", exchange -> {
            requests.incrementAndGet();
            server.send(exchange, 200, "application/octet-stream", Files.readAllBytes(new File(server.root(), "new.apk").toPath()));
        });
        UnityUpdateResponse response = response("2.0.0", HOST + "counted/new.apk");
        // The expected MD5 is that of base.apk, so every download mismatches. Exactly two requests
        // therefore means one retry before error 606.
        response.setMd5(md5("base.apk"));
        new DownLoadEngine().dealDownload(app, response, 3);
        awaitEvent("error 606");
        assertEquals(2, requests.get());
        assertEquals(Arrays.asList("error 606"), callback.events);
        // A failure without a manual check reports the error only and starts no activity.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aFailedDownloadGives605OrTheErrorPageOfAManualCheck() throws Exception {
        // Without a manual check, a download that cannot be fetched gives 605 straight away.
        new DownLoadEngine().dealDownload(app, response("2.0.0", HOST + "missing.apk"), 3);
        awaitEvent("error 605");

        // Cleared so the manual-check half sees only its own events.
        callback.events.clear();
        UnityUpdateResponse manual = response("2.0.0", HOST + "missing.apk");
        manual.setFromManualCheck(true);
        new DownLoadEngine().dealDownload(app, manual, 3);
        Intent intent = awaitStarted(started -> isPage(started, ErrorPageActivity.class));
        assertNotNull(intent);
        // The error page carries a "from" extra of 3, and no event is reported while the page is
        // open.
        assertEquals(3, intent.getIntExtra("from", 0));
        assertTrue(callback.events.isEmpty());
        Activity page = build(intent);
        // Only pressing the negative choice finishes the page, and only then is 605 reported.
        click(page, com.jaltetor.upgradecore.R.id.upgrade_choice_negative);
        assertTrue(page.isFinishing());
        assertEquals(Arrays.asList("error 605"), callback.events);
    }

    @Test
    public void noNetworkGives601AndAnEmptyMd5Gives604() throws Exception {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        // A null active network makes dealDownload report 601.
        shadowOf(manager).setActiveNetworkInfo(null);
        new DownLoadEngine().dealDownload(app, response("2.0.0", HOST + "new.apk"), 3);
        awaitEvent("error 601");

        setWifi(true);
        UnityUpdateResponse response = response("2.0.0", HOST + "new.apk");
        // With Wi-Fi back, an empty MD5 is rejected with 604.
        response.setMd5("");
        new DownLoadEngine().dealDownload(app, response, 3);
        awaitEvent("error 604");
    }

    @Test
    public void aPackageTheChannelCannotBeWrittenIntoGives607() throws Exception {
        // The .patch file downloads and its MD5 matches, so the download and the check both pass.
        // The failure comes later, when the channel is written into the package, and is reported
        // as 607.
        UnityUpdateResponse response = response("2.0.0", HOST + "new.patch");
        response.setMd5(md5("new.patch"));
        new DownLoadEngine().dealDownload(app, response, 3);
        awaitEvent("error 607");
    }

    /**
     * Compares every served byte except the last two with the written file, then reads the bytes
     * past the served length as the channel. For served length N, written[0..N-2) must equal
     * served[0..N-2), and written[N..end) must decode as "example_channel" in UTF-8.
     */
    private void assertNewApkWithChannel(File apk) throws Exception {
        byte[] served = Files.readAllBytes(new File(server.root(), "new.apk").toPath());
        byte[] written = Files.readAllBytes(apk.toPath());
        assertArrayEquals(Arrays.copyOf(served, served.length - 2), Arrays.copyOf(written, served.length - 2));
        assertEquals("example_channel", new String(written, served.length, written.length - served.length, "UTF-8"));
    }

    /**
     * Polls for up to 10 s, in 10 ms steps. Each step idles the main looper first, so callbacks
     * posted there run before the list is checked. On timeout it throws with the events seen so
     * far.
     */
    private void awaitEvent(String event) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (callback.events.contains(event)) {
                return;
            }
        }
        throw new AssertionError("no " + event + " in " + callback.events);
    }
}
