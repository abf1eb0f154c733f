/*
 * Turns each upgrade step into an analytics event sent to StatisticsUtil as a page and position
 * pair. Every event carries the target version code and name from the response. Some also add the
 * package kind, a result or a reason.
 */
package com.jaltetor.upgradecore.d;

import com.jaltetor.commonlib.utils.CommonUtil;
import com.jaltetor.upgradecore.bean.UnityUpdateResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * The upgrade's analytics events, sent through StatisticsUtil.
 */
public class UpdateReporter {
    /**
     * Indexed by click code. Index 0 is never used, so 1 maps to confirm, 2 to cancel and 3 to
     * ignore.
     */
    private static final String[] CLICKS = {"", "confirm", "cancel", "ignore"};

    public static void reportDialogShow(boolean disableBackKey, UnityUpdateResponse response) {
        Map<String, String> props = props(response);
        props.put("disableBackKey", String.valueOf(disableBackKey));
        send("dialog", "show", props);
    }

    /** which: 1 confirm, 2 cancel, 3 ignore */
    public static void reportDialogClick(boolean disableBackKey, UnityUpdateResponse response, int which) {
        Map<String, String> props = props(response);
        props.put("disableBackKey", String.valueOf(disableBackKey));
        // A code outside 1..3 is sent as its number instead of failing on the array; for example,
        // 7 gives position "7".
        send("dialog", which > 0 && which < CLICKS.length ? CLICKS[which] : String.valueOf(which), props);
    }

    public static void reportDownloadStart(UnityUpdateResponse response, boolean isDiff) {
        send("download", "start", packageProps(response, isDiff));
    }

    public static void reportDownloadResult(UnityUpdateResponse response, boolean isDiff, boolean success, String reason) {
        Map<String, String> props = packageProps(response, isDiff);
        props.put("result", success ? "success" : "fail");
        props.put("reason", reason);
        send("download", "result", props);
    }

    public static void reportMd5Check(UnityUpdateResponse response, boolean isDiff, boolean success) {
        Map<String, String> props = packageProps(response, isDiff);
        props.put("result", success ? "success" : "fail");
        send("md5", "check", props);
    }

    public static void reportFailure(UnityUpdateResponse response, String reason) {
        Map<String, String> props = props(response);
        props.put("reason", reason);
        // Failure events have an empty position.
        send("failure", "", props);
    }

    public static void reportInstall(UnityUpdateResponse response, boolean success) {
        Map<String, String> props = props(response);
        props.put("result", success ? "success" : "fail");
        send("install", "page", props);
    }

    /**
     * Adds to props(response) whether the diff or the full package is meant.
     */
    private static Map<String, String> packageProps(UnityUpdateResponse response, boolean isDiff) {
        Map<String, String> props = props(response);
        props.put("package", isDiff ? "diff" : "full");
        return props;
    }

    /**
     * Builds a new map on each call, so callers can add their own keys. The response must not be
     * null, since it is read at once.
     */
    private static Map<String, String> props(UnityUpdateResponse response) {
        Map<String, String> props = new HashMap<>();
        props.put("tarVersionCode", response.getVersion());
        props.put("tarVersionName", response.getUser_version());
        return props;
    }

    private static void send(String page, String position, Map<String, String> props) {
        StatisticsUtil.sendUpgradeEvent(CommonUtil.getContext(), page, position, props);
    }
}
