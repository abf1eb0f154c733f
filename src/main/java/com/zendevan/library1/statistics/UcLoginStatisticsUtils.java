/*
 * Sends user-center events, under the event name "usercenter", through the analytics client that
 * UserCenter2345Manager holds. When that client is null, the event is dropped without notice.
 */
package com.zendevan.library1.statistics;

import com.statistic2345.IWlbClient;
import com.zendevan.library1.UserCenter2345Manager;

/** Reports a user-center event (page, widget, action[, code, extra]) to the analytics client. */
public class UcLoginStatisticsUtils {
    public static void sendLoginPageEvent(String page, String widget, String action) {
        // Events with three parts carry empty code and extra fields.
        sendLoginPageEvent(page, widget, action, "", "");
    }

    public static void sendLoginPageEvent(String page, String widget, String action, String code, String extra) {
        IWlbClient client = UserCenter2345Manager.getInstance().getWlbClient();
        if (client != null) {
            client.newPropEvent("usercenter").pageName(page).position(widget).type(action)
                    .column1(code).column2(extra).send();
        }
    }
}
