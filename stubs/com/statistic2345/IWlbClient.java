/*
 * Stand-in for the maker's analytics SDK (not to be had here): a client that logs the events it is given.
 */
package com.statistic2345;

import org.json.JSONObject;

public interface IWlbClient {

    void onEvent(String event);

    WlbPropEvent newPropEvent(String eventId);

    void onSelfDefinedEvent(JSONObject json);

    void setVersionCode(int versionCode);

    void setVersionName(String versionName);
}
