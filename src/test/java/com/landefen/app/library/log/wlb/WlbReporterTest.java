/*
 * Sends two StatisticEvents through WlbReporter, one parsed from JSON with sendNow and an extend
 * map and one built with the builder, and checks the log text each produces through Robolectric's
 * ShadowLog.
 */
package com.landefen.app.library.log.wlb;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.landefen.app.library.util.AppContextHolder;
import com.landefen.app.library.util.JsonUtil;
import com.statistic2345.WlbStatistic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WlbReporterTest {
    @Test
    public void aPageEventIsSentWithItsProperties() {
        AppContextHolder.init(RuntimeEnvironment.getApplication());
        WlbStatistic.init(RuntimeEnvironment.getApplication());
        // With sendNow true the log line is expected to read "(now)", and the extend entry k:v is
        // expected to appear as k=v.
        WlbReporter.report(JsonUtil.fromJson("{\"actionId\":\"click\",\"pageName\":\"home\",\"sendNow\":true,"
                + "\"extend\":{\"k\":\"v\"}}", StatisticEvent.class));
        WlbReporter.report(new StatisticEvent.Builder().setActionId("show").setPageName("draw").build());
        // Joins every captured log message with newlines so the contains checks can match across
        // entries. The same string serves as the assertion message.
        String log = String.valueOf(ShadowLog.getLogs().stream().map(l -> l.msg).reduce("", (a, b) -> a + "\n" + b));
        assertTrue(log, log.contains("prop event (now) click") && log.contains("home") && log.contains("k=v"));
        // The built event has no sendNow, so its line reads "prop event show" without "(now)".
        assertTrue(log, log.contains("prop event show") && log.contains("draw"));
    }
}
