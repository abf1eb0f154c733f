/*
 * Checks SoLoader. A library loaded through a LibraryLoader is loaded only once per name. A failed
 * load goes first to the handler passed with the call, then to the global error handler when that
 * one returns false, and throws SoLoadError when no handler takes it.
 */
package com.landefen.app.library.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.landefen.app.library.util.exception.SoLoadError;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SoLoaderTest {
    @After
    public void tearDown() {
        // The error handler and the library loader are both static, so they are reset after each
        // test.
        SoLoader.setErrorHandler(null);
        SoLoader.setLibraryLoader(null);
    }

    @Test
    public void aLoaderThatSucceedsIsUsedOnce() {
        List<String> loads = new ArrayList<>();
        // doLoad records each name and reports success; the second call for "x" must not reach it.
        SoLoader.LibraryLoader loader = new SoLoader.LibraryLoader() {
            @Override
            protected boolean doLoad(String libraryName) {
                loads.add(libraryName);
                return true;
            }
        };
        SoLoader.loadLibraryFrom(loader, "x", null);
        SoLoader.loadLibraryFrom(loader, "x", null);
        assertEquals(1, loads.size());
    }

    @Test
    public void failuresGoToTheCallsHandlerThenTheGlobalOneThenThrow() {
        AppContextHolder.init(RuntimeEnvironment.getApplication());
        List<Throwable> global = new ArrayList<>();
        // This handler returns true, which marks the failure as handled, so the call ends without
        // a throw.
        SoLoader.loadLibraryWithHandler("no-such-lib", error -> true);
        SoLoader.setErrorHandler(error -> global.add(error));
        // This handler returns false, so the failure goes on to the global handler, which records
        // exactly one error.
        SoLoader.loadLibraryWithHandler("no-such-lib", error -> false);
        assertEquals(1, global.size());

        SoLoader.setErrorHandler(null);
        try {
            // With no handler at all, loadLibrary throws SoLoadError, and the assert below checks
            // that its cause is set.
            SoLoader.loadLibrary("no-such-lib");
            fail();
        } catch (SoLoadError expected) {
            assertTrue(expected.getCause() instanceof Throwable);
        }
    }
}
