/*
 * Checks AppLogger's output to files and to the console. Files are written off the calling thread
 * under LogWriter.logRootDir. setUp points that root at a fresh TemporaryFolder and turns
 * AppLogger.enabled off; the tests that need it turn it on. Error and event logs go into the
 * error_log and event_log subfolders, each under a folder named by LogFileStore.currentDirName.
 * The tagged default file appears directly under the root. awaitOneFile polls until the expected
 * text shows up.
 */
package com.landefen.app.support.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.landefen.app.support.store.LogFileStore;

import android.app.Application;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppLoggerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        LogWriter.logRootDir = folder.getRoot().getPath();
        AppLogger.enabled = false;
    }

    /** The one file in dir once the background writer has put the text into it. */
    private static File awaitOneFile(File dir, String text) throws Exception {
        // Polls up to 400 times at 50 ms intervals, about 20 seconds. Once any file exists there
        // must be exactly one. It returns null if the text never appears.
        for (int i = 0; i < 400; i++) {
            File[] files = dir.listFiles();
            if (files != null && files.length > 0) {
                assertEquals(1, files.length);
                // A file can exist before the text reaches it, so it is read again on each pass.
                if (read(files[0]).contains(text)) {
                    return files[0];
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void errorAndEventLogsGoToTheirOwnDayFolderEvenWhenConsoleLoggingIsOff() throws Exception {
        // Both calls are made with console logging off, yet both must reach their files.
        AppLogger.writeErrorLog("Net", "timeout");
        AppLogger.writeEventLog("Page", "opened");

        // The expected path is root/error_log/<current day folder>. The file name starts with
        // "error_" and each line reads "tag: text".
        File error = awaitOneFile(new File(folder.getRoot(), "error_log/" + LogFileStore.currentDirName()), "Net: timeout");
        assertNotNull(error);
        assertTrue(error.getName().startsWith("error_"));
        assertTrue(read(error).contains("Net: timeout"));
        File event = awaitOneFile(new File(folder.getRoot(), "event_log/" + LogFileStore.currentDirName()), "Page: opened");
        assertNotNull(event);
        assertTrue(read(event).contains("Page: opened"));
    }

    @Test
    public void callerInfoNamesTheCallersThread() throws Exception {
        // The third argument adds caller info. The line must name the test's own thread, not the
        // thread that writes the file.
        AppLogger.writeErrorLog("Net", "late", true);

        File error = awaitOneFile(new File(folder.getRoot(), "error_log/" + LogFileStore.currentDirName()), "Net: late");
        assertTrue(read(error).contains(" / Thread:" + Thread.currentThread().getName()));
    }

    @Test
    public void aNullTextLogsTheStackTrace() {
        // Console logging is switched on just around the call. With a null text, the message
        // logged under the tag carries the exception's "IllegalStateException: boom" form.
        AppLogger.enabled = true;
        AppLogger.errorWithThrowable("Net", new IllegalStateException("boom"), null);
        AppLogger.enabled = false;
        assertTrue(ShadowLog.getLogsForTag("Net").get(0).msg.contains("IllegalStateException: boom"));
    }

    @Test
    public void theDefaultFileIsWrittenOnlyWhileLoggingIsEnabledUnlessUnconditional() throws Exception {
        AppLogger.logToFileTagged("A", "dropped");
        // While logging is disabled, the tagged call leaves the root empty.
        assertFalse(folder.getRoot().list().length > 0);

        // The unconditional call writes even while logging is off. After enabling, C goes into the
        // same single file as B.
        AppLogger.logToFileUnconditional("B", "kept");
        AppLogger.enabled = true;
        AppLogger.logToFileTagged("C", "also kept");

        // The wait is on the later text, C. B and C must then share the file, and the dropped text
        // must be absent.
        File file = awaitOneFile(folder.getRoot(), "C: also kept");
        String text = read(file);
        assertTrue(text.contains("B: kept"));
        assertTrue(text.contains("C: also kept"));
        assertFalse(text.contains("dropped"));
    }
}
