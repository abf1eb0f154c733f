/*
 * Tests the telemetry switches around EPermission.checkPermission, ROM detection from the device
 * manufacturer, and AppOpsUtil's op check. Statistic events appear under the "WlbStatistic" tag
 * only while the statistic switch is on, and debug adds a copy under the "EPermission" tag.
 * tearDown turns both switches off after each test.
 */
package com.galdetix.epermission.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;

import com.galdetix.epermission.EPermission;
import com.statistic2345.WlbStatistic;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The flow's telemetry switches (setStatistic, setDebug), the ROM name and the app-ops check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PermissionLogTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        EPermission.setStatistic(false);
        EPermission.setDebug(false);
    }

    private static List<String> messages(String tag) {
        // Collects the message text of every log line recorded under the tag.
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void statisticReportsOnlyWhenSwitchedOnAndLogsOnlyInDebug() {
        WlbStatistic.init(app);
        EPermission.setStatistic(false);
        EPermission.checkPermission(app, new String[]{Manifest.permission.CAMERA});
        // With the statistic switch off, the check logs no "epermission_" event at all.
        assertTrue(messages("WlbStatistic").stream().noneMatch(m -> m.contains("epermission_")));

        EPermission.setStatistic(true);
        EPermission.setDebug(true);
        // CAMERA is not granted here, so the check logs both a start event and a failed event.
        EPermission.checkPermission(app, new String[]{Manifest.permission.CAMERA});
        List<String> events = messages("WlbStatistic");
        assertTrue(events.contains(app.getPackageName() + " event epermission_checkRuntimeStart_CAMERA"));
        assertTrue(events.contains(app.getPackageName() + " event epermission_checkRuntimeFailed_CAMERA"));
        // With debug on, the bare event name is also logged under the "EPermission" tag.
        assertTrue(messages("EPermission").contains("epermission_checkRuntimeFailed_CAMERA"));
    }

    @Test
    public void romNameFallsBackToTheManufacturer() {
        ShadowBuild.setManufacturer("Samsung");
        assertTrue(RomUtil.isRom(RomUtil.ROM_SAMSUNG));
        assertFalse(RomUtil.isRom(RomUtil.ROM_XIAOMI));
        // The manufacturer "Samsung" is reported upper-cased as "SAMSUNG".
        assertEquals("SAMSUNG", RomUtil.getRomName());
    }

    @Test
    public void appOpsDeniedOnlyWhenTheModeSaysSo() throws Exception {
        // With no mode set, the op is allowed.
        assertTrue(AppOpsUtil.isOpAllowed(app, AppOpsUtil.OP_CAMERA));
        // AppOpsUtil.OP_CAMERA is the name of an AppOpsManager field, so reflection reads the op's
        // int code to set a mode for it.
        int op = AppOpsManager.class.getDeclaredField(AppOpsUtil.OP_CAMERA).getInt(null);
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_IGNORED for this application's uid and package is enough to make the check fail.
        shadowOf(ops).setMode(op, app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_IGNORED);
        assertFalse(AppOpsUtil.isOpAllowed(app, AppOpsUtil.OP_CAMERA));
        // A lookup that fails counts as allowed.
        assertTrue(AppOpsUtil.isOpAllowed(app, "OP_NO_SUCH_OP"));
    }
}
