/*
 * Walks the upgrade SDK through four scenarios as a host app would, printing what happens rather
 * than asserting most of it. The scenarios are a diff-package update, a manual check off Wi-Fi
 * with a slowly served full package, a repeat of an already downloaded version, and an ignored
 * version followed by an automatic check. Each scenario hands a reply in through the UpgradeHost
 * helpers, clicks the prompt and waits for the install intent. A latch holds the slow route until
 * the progress page opens, and the onProgressPage and onIdle hooks print progress as it changes.
 */
package com.jaltetor.upgradecore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.jaltetor.upgradecore.bean.UnityUpdateResponse;
import com.jaltetor.upgradecore.manager.UpgradeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The upgrade SDK as a host app uses it (nothing in the app calls it): set up with a dialog maker
 * of its own layout and callbacks (UpgradeHost), then the update server's replies are handed in.
 * The packages come from the stand-in server on loopback. Run: mvn -q test -Dtest=UpgradeExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UpgradeExample extends UpgradeHost {
    /**
     * onProgressPage counts this down. The slow route waits on it, so the download starts only
     * once a page exists to show progress.
     */
    private final CountDownLatch progressPageShown = new CountDownLatch(1);
    /**
     * Holds the last progress text printed, so onIdle prints only changes. It is reset whenever a
     * progress page opens.
     */
    private String lastProgress = "";

    @Test
    public void run() throws Exception {
        // the server sends this full package slowly, once the progress page is up
        server.route("/slow/new.apk", exchange -> {
            try {
                // If no progress page appears within 10 s, await returns false and the package is
                // sent anyway.
                progressPageShown.await(10, TimeUnit.SECONDS);
                byte[] apk = Files.readAllBytes(new File(server.root(), "new.apk").toPath());
                exchange.sendResponseHeaders(200, apk.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    // Sends 100 bytes every 100 ms, so a 1000-byte file takes about 1 s and the
                    // polling sees several progress values. The last chunk is shorter, for example
                    // 50 bytes for a 1050-byte file.
                    for (int i = 0; i < apk.length; i += 100) {
                        out.write(apk, i, Math.min(100, apk.length - i));
                        out.flush();
                        Thread.sleep(100);
                    }
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await or sleep cleared when it threw.
                Thread.currentThread().interrupt();
            }
        });

        System.out.println("== 1. automatic check, the reply offers a diff package");
        // withDiff also offers new.patch, which is made against base.apk; setUpHost makes base.apk
        // the installed APK.
        click(prompt(withDiff(response("2.0.0", HOST + "new.apk"))), PROMPT_CONFIRM);
        printInstall(awaitInstall());

        System.out.println("== 2. manual check off Wi-Fi, full package only, with the progress page");
        setWifi(false);
        UnityUpdateResponse full = response("2.0.0", HOST + "slow/new.apk");
        full.setFromManualCheck(true);
        click(prompt(full), PROMPT_CONFIRM);
        // Off Wi-Fi, confirming first starts a question page. The always-true predicate returns
        // the first activity started, which is that question page.
        Activity question = build(awaitStarted(intent -> true));
        System.out.println("question: " + text(question, com.jaltetor.upgradecore.R.id.upgrade_choice_message));
        click(question, com.jaltetor.upgradecore.R.id.upgrade_choice_positive);
        printInstall(awaitInstall());

        System.out.println("== 3. the same version again: already downloaded");
        click(prompt(full), PROMPT_CONFIRM);
        printInstall(awaitInstall());

        System.out.println("== 4. ignore a version, then the next automatic check");
        UnityUpdateResponse next = response("2.1.0", HOST + "new.apk");
        next.setMd5(md5("base.apk"));
        click(prompt(next), PROMPT_IGNORE);
        // Hands the ignored reply in the way an automatic check would, then idles the main looper
        // so any prompt it posts has been started before the check.
        UpgradeManager.onUpdateResponse(app, next);
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes what it returns, so this sees only activities started
        // since the last read.
        System.out.println("prompt for 2.1.0 shown again: " + (shadowOf(app).getNextStartedActivity() != null));

        System.out.println("== host callbacks");
        for (String event : callback.events) {
            System.out.println(event);
        }
    }

    private Activity prompt(UnityUpdateResponse response) {
        Activity prompt = showPrompt(response);
        System.out.println("prompt: " + text(prompt, PROMPT_TITLE) + " | "
                + text(prompt, PROMPT_LOG).replace('\n', ' ') + " | confirm: " + text(prompt, PROMPT_CONFIRM)
                + " | downloaded shown: " + (prompt.findViewById(PROMPT_DOWNLOADED).getVisibility() == View.VISIBLE)
                + " | ignore shown: " + (prompt.findViewById(PROMPT_IGNORE).getVisibility() == View.VISIBLE));
        return prompt;
    }

    @Override
    protected void onProgressPage() {
        System.out.println("progress page open");
        lastProgress = "";
        progressPageShown.countDown();
    }

    @Override
    protected void onIdle() {
        if (progressPage != null) {
            String progress = text(progressPage, com.jaltetor.upgradecore.R.id.upgrade_progress_text);
            if (!progress.equals(lastProgress)) {
                System.out.println("progress " + progress);
                lastProgress = progress;
            }
        }
    }

    /**
     * Fails with the callback events in its message when no install intent arrived. Otherwise it
     * prints the file the intent points to, found in the upgrade folder by the URI's last segment.
     */
    private void printInstall(Intent install) throws Exception {
        assertNotNull("no install intent; callbacks: " + callback.events, install);
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(app.getFilesDir(), "upgrade/" + install.getData().getLastPathSegment());
        System.out.println("install: " + install.getData() + " " + install.getType() + " read grant: "
                + ((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0));
        System.out.println("  file " + apk.getName() + ", " + apk.length() + " bytes, channel: " + zipComment(apk));
        // Runs pending main-thread work. Clearing progressPage stops onIdle in the next scenario
        // from reading this scenario's page.
        shadowOf(Looper.getMainLooper()).idle();
        progressPage = null;
    }

    /**
     * Reads the ZIP comment by scanning backward for the end-of-central-directory signature. The
     * scan starts 22 bytes from the end because that record is at least 22 bytes long. It reads
     * the comment length as a little-endian 16-bit value at offset 20 and decodes the bytes after
     * the record as UTF-8. For example, length bytes 0x0F 0x00 give 15, the length of
     * example_channel. A file with no signature, or shorter than 22 bytes, gives null.
     */
    static String zipComment(File apk) throws Exception {
        try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
            byte[] bytes = new byte[(int) file.length()];
            file.readFully(bytes);
            for (int pos = bytes.length - 22; pos >= 0; pos--) {
                if (bytes[pos] == 0x50 && bytes[pos + 1] == 0x4b && bytes[pos + 2] == 5 && bytes[pos + 3] == 6) {
                    int length = (bytes[pos + 20] & 0xff) | (bytes[pos + 21] & 0xff) << 8;
                    return new String(bytes, pos + 22, length, StandardCharsets.UTF_8);
                }
            }
            return null;
        }
    }
}
