/*
 * Checks under Robolectric that launch events take their prefix from the stored permission-guide
 * flag and that a location denial is not reported. It reports call-author before and after storing
 * the flag false and reloading it, then reports two denials, and reads the events back from the
 * statistics log tag.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Application;

import com.galdetix.epermission.EPermission;
import com.statistic2345.WlbStatistic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Event names: the launch prefix follows the stored guide flag; blocked location events are
 * dropped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PermissionStatisticsTest {

    @Test
    public void launchPrefixFollowsTheGuideFlagAndBlockedEventsAreDropped() {
        Application app = RuntimeEnvironment.getApplication();
        WlbStatistic.init(app);
        EPermission.init(app);
        PermissionStatistics.reportCallAuthor(app);
        PrefStore.putBoolean(PreferenceKeys.SHOW_PERMISSION_GUIDE_KEY, false);
        PermissionStatistics.loadPermissionGuideFlag();
        // After the false flag is reloaded, the prefix changes from first_launch to normal_launch.
        PermissionStatistics.reportCallAuthor(app);
        PermissionStatistics.reportDenied(app, "", Manifest.permission.ACCESS_FINE_LOCATION, 1, PermissionStatistics.WARNING_DIALOG);
        PermissionStatistics.reportDenied(app, "", Manifest.permission.CAMERA, 1, PermissionStatistics.WARNING_DIALOG);

        List<String> events = ShadowLog.getLogsForTag("WlbStatistic").stream()
                .map(item -> item.msg.substring(item.msg.indexOf(" event ") + 7)).collect(Collectors.toList());
        // Only the last three entries are compared, so anything logged earlier under the tag
        // doesn't matter.
        assertEquals(List.of("first_launch#call_author", "normal_launch#call_author", "runtime#denied#CAMERA#warning_dialog"),
                events.subList(events.size() - 3, events.size()));
    }
}
