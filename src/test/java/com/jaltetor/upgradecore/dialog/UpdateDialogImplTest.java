/*
 * Checks what the update prompt does with each button and setting, using UpgradeHost's server,
 * HostDialogMaker and HostCallback. Each test hands in replies through showPrompt and clicks the
 * host's views. It then checks the activities started, the downloaded file, the shared preferences
 * and the order of callback events. The cases covered are confirming with and without a package
 * already on disk, ignoring a version, passing buttons to a host click callback, a disabled back
 * key, the off-Wi-Fi question, notice records, and a prompt started with no dialog maker.
 */
package com.jaltetor.upgradecore.dialog;

import static org.junit.Assert.assertArrayEquals;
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
import android.view.View;

import com.jaltetor.commonlib.bean.UpgradeResponse;
import com.jaltetor.commonlib.interfacz.IUpgradeDialogClickCallback;
import com.jaltetor.upgradecore.UpgradeHost;
import com.jaltetor.upgradecore.bean.UnityUpdateResponse;
import com.jaltetor.upgradecore.manager.UpgradeConfig;
import com.jaltetor.upgradecore.manager.UpgradeManager;
import com.jaltetor.upgradecore.ui.DialogAppInstallForUpdateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UpdateDialogImplTest extends UpgradeHost {

    @Test
    public void confirmDownloadsTheCheckedPackageAndStartsTheInstaller() throws Exception {
        Activity prompt = showPrompt(response("2.0.0", HOST + "new.apk"));
        assertEquals("发现新版本 2.0.0", text(prompt, PROMPT_TITLE));
        assertTrue(text(prompt, PROMPT_LOG).startsWith("1. 新的画笔与配色"));
        // The downloaded notice stays hidden here; it becomes visible once this version's package
        // is on disk, as the second prompt below shows.
        assertEquals(View.GONE, prompt.findViewById(PROMPT_DOWNLOADED).getVisibility());

        click(prompt, PROMPT_CONFIRM);
        // Confirming closes the prompt right away, and awaitInstall then polls until the download
        // ends in an install intent.
        assertTrue(prompt.isFinishing());
        Intent install = awaitInstall();
        assertNotNull(callback.events.toString(), install);
        // The file is stored under the upgrade folder, named after new.apk's md5, and shared
        // through a content URI with read permission granted.
        assertEquals("content://com.arti.world.upgrade.fileprovider/upgrade/" + md5("new.apk") + ".apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        byte[] apk = Files.readAllBytes(new File(app.getFilesDir(), "upgrade/" + md5("new.apk") + ".apk").toPath());
        byte[] served = Files.readAllBytes(new File(server.root(), "new.apk").toPath());
        // All but the last two bytes must match the served file, and the copy ends with the
        // channel name. Only the tail differs, and those two bytes are where a ZIP with no comment
        // keeps its comment length.
        assertArrayEquals(Arrays.copyOf(served, served.length - 2), Arrays.copyOf(apk, served.length - 2));
        assertTrue(new String(apk, "UTF-8").endsWith("example_channel"));
        assertEquals(Arrays.asList("start", "response 2.0.0", "prompt shown", "prompt confirmed, on Wi-Fi", "finish"), callback.events);

        // the next prompt of that version knows the package is there, and confirming installs it
        prompt = showPrompt(response("2.0.0", HOST + "new.apk"));
        assertEquals(View.VISIBLE, prompt.findViewById(PROMPT_DOWNLOADED).getVisibility());
        assertEquals("免流量升级", text(prompt, PROMPT_CONFIRM));
        click(prompt, PROMPT_CONFIRM);
        // No awaitInstall is needed here: with the package already on disk, the install intent is
        // started during the click, with the same URI.
        assertEquals(install.getData(), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void anIgnoredVersionIsNotPromptedByAutomaticChecks() {
        UnityUpdateResponse response = response("2.1.0", HOST + "new.apk");
        // Ignoring from an automatic check reports the prompt as left, not confirmed.
        click(showPrompt(response), PROMPT_IGNORE);
        assertTrue(callback.events.contains("prompt left, on Wi-Fi"));

        callback.events.clear();
        UpgradeManager.onUpdateResponse(app, response);
        // The SDK still reports start, response and finish, but it starts no prompt for the
        // ignored version.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(Arrays.asList("start", "response 2.1.0", "finish"), callback.events);

        // A manual check of the ignored version still shows the prompt.
        response.setFromManualCheck(true);
        assertNotNull(showPrompt(response));
        showPrompt(response("2.2.0", HOST + "new.apk")); // other versions are still prompted

        // ignoring a manual check records nothing
        UnityUpdateResponse manual = response("2.3.0", HOST + "new.apk");
        manual.setFromManualCheck(true);
        click(showPrompt(manual), PROMPT_IGNORE);
        // Turning the flag off after ignoring shows that the manual ignore was never stored,
        // because an automatic check still prompts.
        manual.setFromManualCheck(false);
        assertNotNull(showPrompt(manual));
    }

    /**
     * Records each host click as confirm with the download url, ignore with the user version, or
     * close.
     */
    private final List<String> clicks = new ArrayList<>();
    private final IUpgradeDialogClickCallback host = new IUpgradeDialogClickCallback() {
        @Override
        public void clickConfirmUpdate(UpgradeResponse response) {
            clicks.add("confirm " + response.getDownurl());
        }

        @Override
        public void clickIgnoreThisVersion(UpgradeResponse response) {
            clicks.add("ignore " + response.getUserVersion());
        }

        @Override
        public void clickDialogClose() {
            clicks.add("close");
        }
    };

    @Test
    public void forcedModeHandsTheButtonsToTheHost() {
        // With is_download_return set as below, the prompt's buttons go to this host callback. The
        // test then shows that no version is recorded as ignored and no download starts.
        UpgradeManager.setDialogClickCallback(host);
        UnityUpdateResponse response = response("2.0.0", HOST + "new.apk");
        response.setIs_download_return(1);

        click(showPrompt(response), PROMPT_CONFIRM);
        click(showPrompt(response), PROMPT_IGNORE);
        click(showPrompt(response), PROMPT_CANCEL);
        assertEquals(Arrays.asList("confirm " + HOST + "new.apk", "ignore 2.0.0", "close"), clicks);
        assertNotNull("the version was not recorded as ignored", showPrompt(response));
        // Runs pending main-thread work before checking that nothing was started.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("nothing downloaded", shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void withTheBackKeyDisabledThePromptCannotBeLeft() throws Exception {
        // Calling init again replaces the config that setUpHost made, this time with the back key
        // disabled.
        UpgradeManager.init(app, new UpgradeConfig().setUpgradeDialogMaker(new HostDialogMaker()).setDisableBackKey(true));
        Activity prompt = showPrompt(response("2.0.0", HOST + "new.apk"));
        assertEquals(View.GONE, prompt.findViewById(PROMPT_CANCEL).getVisibility());
        assertEquals(View.GONE, prompt.findViewById(PROMPT_IGNORE).getVisibility());
        prompt.onBackPressed();
        // Neither the back key nor confirm finishes the prompt, and no dismissal event is
        // reported.
        assertFalse(prompt.isFinishing());
        click(prompt, PROMPT_CONFIRM);
        assertFalse(prompt.isFinishing());
        assertNotNull(awaitInstall());
        assertEquals(Arrays.asList("start", "response 2.0.0", "prompt shown", "finish"), callback.events);
    }

    @Test
    public void offWifiTheUserIsAskedAndMayDecline() {
        setWifi(false);
        click(showPrompt(response("2.0.0", HOST + "new.apk")), PROMPT_CONFIRM);
        // Off Wi-Fi, confirming starts the question page instead of the download.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogAppInstallForUpdateActivity.TYPE_WIFI, intent.getIntExtra("type", 0));
        Activity question = build(intent);
        click(question, com.jaltetor.upgradecore.R.id.upgrade_choice_negative);
        assertTrue(question.isFinishing());
        assertEquals(Arrays.asList("start", "response 2.0.0", "prompt shown", "prompt confirmed", "wifi question declined", "finish"),
                callback.events);
        // Declining starts nothing further.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void leavingThePromptKeepsOnlyTheLastNotice() {
        UnityUpdateResponse first = response("2.0.0", HOST + "new.apk");
        first.setNotice_type(1);
        showPrompt(first).onBackPressed();
        click(showPrompt(response("2.1.0", HOST + "new.apk")), PROMPT_CANCEL);
        // The TreeSet sorts the preference keys so the assertion does not depend on map order. The
        // key for 2.0.0 is gone, leaving only 2.1.0 and last_notice_version.
        assertEquals("[2.1.0, last_notice_version]", new java.util.TreeSet<>(
                app.getSharedPreferences("upgrade_notice", 0).getAll().keySet()).toString());
        // The back press and the cancel button both report the prompt as left.
        assertEquals(2, callback.events.stream().filter(event -> event.startsWith("prompt left")).count());
    }

    @Test
    public void withoutADialogMakerThePromptFailsWith603() {
        UpgradeManager.init(app, new UpgradeConfig());
        // The prompt activity is built straight from an intent that carries the reply under
        // unityUpdateResponse. With no dialog maker set, it finishes at once and the only callback
        // event is error 603.
        Intent intent = new Intent(app, DialogAppInstallForUpdateActivity.class)
                .putExtra("unityUpdateResponse", response("2.0.0", HOST + "new.apk"));
        Activity prompt = Robolectric.buildActivity(DialogAppInstallForUpdateActivity.class, intent).setup().get();
        assertTrue(prompt.isFinishing());
        assertEquals(Arrays.asList("error 603"), callback.events);
    }
}
