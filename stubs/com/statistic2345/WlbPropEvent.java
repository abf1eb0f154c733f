/*
 * Stand-in for the maker's analytics SDK (not to be had here): an event with properties, logged when sent.
 */
package com.statistic2345;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects non-null properties in insertion order, and send or sendNow only log them.
 * addExtendProps copies the map as given, nulls included, unlike put.
 */
public class WlbPropEvent {
    private final String project;
    private final String eventId;
    private final Map<String, String> props = new LinkedHashMap<>();

    WlbPropEvent(String project, String eventId) {
        this.project = project;
        this.eventId = eventId;
    }

    private WlbPropEvent put(String key, String value) {
        if (value != null) {
            props.put(key, value);
        }
        return this;
    }

    public WlbPropEvent pageName(String value) { return put("pageName", value); }
    public WlbPropEvent position(String value) { return put("position", value); }
    public WlbPropEvent type(String value) { return put("type", value); }
    public WlbPropEvent adsource(String value) { return put("adsource", value); }
    public WlbPropEvent presentLink(String value) { return put("presentLink", value); }
    public WlbPropEvent lastLink(String value) { return put("lastLink", value); }
    public WlbPropEvent picId(String value) { return put("picId", value); }
    public WlbPropEvent requestType(String value) { return put("requestType", value); }
    public WlbPropEvent htmlVersion(String value) { return put("htmlVersion", value); }
    public WlbPropEvent taskid(String value) { return put("taskid", value); }
    public WlbPropEvent column1(String value) { return put("column1", value); }
    public WlbPropEvent column2(String value) { return put("column2", value); }
    public WlbPropEvent column3(String value) { return put("column3", value); }
    public WlbPropEvent column4(String value) { return put("column4", value); }
    public WlbPropEvent column5(String value) { return put("column5", value); }

    public WlbPropEvent clickRelativeCoordinate(String left, String top) {
        return put("left", left).put("top", top);
    }

    public WlbPropEvent addExtendProp(String key, String value) {
        return put(key, value);
    }

    public WlbPropEvent addExtendProps(Map<String, String> extend) {
        if (extend != null) {
            props.putAll(extend);
        }
        return this;
    }

    public void send() {
        Log.i(WlbStatistic.TAG, project + " prop event " + eventId + " " + props);
    }

    public void sendNow() {
        Log.i(WlbStatistic.TAG, project + " prop event (now) " + eventId + " " + props);
    }
}
