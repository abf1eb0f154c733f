/*
 * Feeds crashes directly into CrashHandlerWrapper.uncaughtException and checks two outcomes. The
 * first is a flag in its shared preferences that marks the same crash seen twice in a row. The
 * second is that each crash is passed on to the default handler with device information attached
 * as a suppressed exception. setUp saves the default handler and installs one that collects what
 * reaches it. tearDown restores the saved handler so later tests keep theirs.
 */
package com.landefen.app.os.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import com.landefen.app.os.ActivityMonitor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CrashHandlerWrapperTest {
    private final List<Throwable> forwarded = new ArrayList<>();
    private Thread.UncaughtExceptionHandler saved;

    @Before
    public void setUp() {
        ActivityMonitor.setApplication(RuntimeEnvironment.getApplication());
        saved = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> forwarded.add(e));
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(saved);
    }

    private boolean repeatFlagged() {
        // Mode 0 is private mode. A missing key reads as false.
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences(CrashHandlerWrapper.REPEAT_PREFS_NAME, 0);
        return prefs.getBoolean(CrashHandlerWrapper.RESET_KEY, false);
    }

    private static Throwable sameCrash() {
        // A new exception is built on each call, so a repeat is recognised from equal class and
        // message rather than from the same object.
        return new IllegalStateException("boom");
    }

    @Test
    public void theSameCrashTwiceInARowIsFlaggedAsARepeatAndEveryCrashIsForwardedWithItsExtraInfo() {
        CrashHandlerWrapper handler = new CrashHandlerWrapper();
        Thread thread = Thread.currentThread();

        // A different crash comes first, so the first "boom" has a predecessor that does not match
        // it.
        handler.uncaughtException(thread, new IllegalArgumentException("other"));
        boolean[] flagged = new boolean[2];
        for (int i = 0; i < 2; i++) {
            handler.uncaughtException(thread, sameCrash());
            flagged[i] = repeatFlagged();
        }
        assertFalse("the first one differs from the crash before it", flagged[0]);
        assertTrue(flagged[1]);

        // All three crashes are passed on. The last keeps its message, and its first suppressed
        // exception carries the "device: " text.
        assertEquals(3, forwarded.size());
        assertEquals("boom", forwarded.get(2).getMessage());
        assertTrue(forwarded.get(2).getSuppressed()[0].getMessage().contains("device: "));
    }
}
