/*
 * Sends StatisticEvent objects and raw JSON events through the WlbStatistic app client. The static
 * block runs once when the class is first used and sets the client's version code and name from
 * AppContextHolder, so a context must be available there by then. Each report method looks the
 * client up again per call and returns without sending when its argument or the client is null.
 */
package com.landefen.app.library.log.wlb;

import com.landefen.app.library.util.AppContextHolder;
import com.statistic2345.IWlbClient;
import com.statistic2345.WlbPropEvent;
import com.statistic2345.WlbStatistic;

import org.json.JSONObject;

public final class WlbReporter {
    static {
        IWlbClient client = WlbStatistic.getAppClient(AppContextHolder.getContext());
        if (client != null) {
            client.setVersionCode(AppContextHolder.getVersionCode());
            client.setVersionName(AppContextHolder.getVersionName());
        }
    }

    private WlbReporter() {
    }

    public static void report(StatisticEvent event) {
        if (event == null) {
            return;
        }

        IWlbClient client = WlbStatistic.getAppClient(AppContextHolder.getContext());
        if (client == null) {
            return;
        }
        // Copies every StatisticEvent field into the property event in one chain; left and top go
        // in as one coordinate pair.
        WlbPropEvent propEvent = client.newPropEvent(event.actionId).pageName(event.pageName).position(event.position).type(event.type).adsource(event.adSource).clickRelativeCoordinate(event.left, event.top).presentLink(event.presentLink).lastLink(event.lastLink).picId(event.picId).requestType(event.requestType).htmlVersion(event.htmlVersion).taskid(event.taskId).column1(event.column1).column2(event.column2).column3(event.column3).column4(event.column4).column5(event.column5).addExtendProps(event.extend);
        // The choice comes from the Builder's setSendNow flag.
        if (event.sendNow) {
            propEvent.sendNow();
        } else {
            propEvent.send();
        }
    }

    public static void reportSelfDefined(JSONObject json) {
        if (json == null) {
            return;
        }

        IWlbClient client = WlbStatistic.getAppClient(AppContextHolder.getContext());
        if (client == null) {
            return;
        }

        client.onSelfDefinedEvent(json);
    }
}
