/*
 * Tests OverlayChecker against Robolectric's overlay flag, which ShadowSettings.setCanDrawOverlays
 * sets. checkPermission reads the flag, and checkWithCallback reports the current state through
 * the callback. createRequest answers "granted" at once when the flag is set; otherwise it opens
 * the overlay settings screen and does not call back, so the caller has to check again afterwards.
 * The callback appends the name of each method it receives to results, which lets the tests assert
 * the order of answers.
 */
package com.galdetix.epermission.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;

import com.galdetix.epermission.callback.PermissionCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Overlay permission: the check with its trial window, and the request that opens the overlay
 * settings screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OverlayCheckerTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own activity and its own
     * results list.
     */
    private final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    private final List<String> results = new ArrayList<>();
    /**
     * The lists passed to the callback are ignored; only which method fired is recorded.
     */
    private final PermissionCallback callback = new PermissionCallback() {
        @Override
        public void onGranted(List<String> grantList, List<String> autoGrantList) {
            results.add("granted");
        }

        @Override
        public void onDenied(List<String> deniedList) {
            results.add("denied");
        }
    };

    @Test
    public void deniedRequestOpensOverlaySettingsAndTheRecheckGrants() {
        ShadowSettings.setCanDrawOverlays(false);
        OverlayChecker checker = new OverlayChecker(activity);
        assertFalse(checker.checkPermission());
        checker.checkWithCallback(callback);
        // A denied check reports through onDenied.
        assertEquals(List.of("denied"), results);

        // When the permission is denied, the settings screen is started for a result with request
        // code 1, and no callback is made, so results still holds one entry.
        checker.createRequest(callback);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), started.intent.getDataString());
        assertEquals(1, started.requestCode);
        assertEquals(List.of("denied"), results);

        // Back from settings with the permission given, the caller checks again.
        ShadowSettings.setCanDrawOverlays(true);
        checker.checkWithCallback(callback);
        // The second check appends "granted" after the earlier "denied".
        assertEquals(List.of("denied", "granted"), results);
    }

    @Test
    public void grantedRequestAnswersAtOnce() {
        ShadowSettings.setCanDrawOverlays(true);
        OverlayChecker checker = new OverlayChecker(activity);
        assertTrue(checker.checkPermission());
        // Already granted, so the request calls back at once and starts no activity.
        checker.createRequest(callback);
        assertEquals(List.of("granted"), results);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
