/*
 * Builds analytics event names for permission and privacy dialog flows and sends them through the
 * statistics client. Launch-time reports (type 0) choose a first_launch# or normal_launch# prefix
 * from one shared static flag, which loadPermissionGuideFlag sets from preferences and which stays
 * false until that call. Any other type value uses runtime# and may append '#' plus what. Each
 * permission report takes the last dotted segment of the permission, joins it with fixed pieces
 * and hands the string to reportEvent. reportEvent drops the event when the context is null, the
 * string is empty, or its lower-cased form is in the blocked list.
 */
package app.util;

import android.content.Context;
import android.text.TextUtils;

import com.galdetix.epermission.log.PermissionLogger;
import com.statistic2345.IWlbClient;
import com.statistic2345.WlbStatistic;

import java.util.Arrays;

public class PermissionStatistics {

    /**
     * Shared by every launch-time report; it is false until loadPermissionGuideFlag runs, so
     * launch events sent before that call are labelled normal_launch#.
     */
    private static boolean showPermissionGuide;

    /**
     * Dialog names and suffixes for callers to pass as dialogType and uniqueText; each suffix
     * carries its own leading '#', so uniqueText is appended directly after the permission or
     * dialog name.
     */
    public static final String WARNING_DIALOG_SUFFIX = "#warning_dialog";
    public static final String WARNING_DIALOG = "warning_dialog";
    public static final String SETTING_DIALOG = "setting_dialog";
    public static final String PRIVACY_DIALOG = "privacy_dialog";
    public static final String PRIVACY_WARNING_DIALOG = "privacy_warning_dialog";

    public static final String GO_SETTING_SUFFIX = "#go_setting";
    public static final String NOT_SETTING_SUFFIX = "#not_setting";
    public static final String KNOWN_SUFFIX = "#known";
    public static final String CLOSE_SUFFIX = "#close";
    public static final String AGREE_SUFFIX = "#agree";
    public static final String DISAGREE_SUFFIX = "#disagree";
    public static final String PRIVACY_SUFFIX = "#privacy";
    public static final String PROTOCOL_SUFFIX = "#protocol";
    public static final String TEENAGER_SUFFIX = "#teenager";
    public static final String PRIVACY_SUMMARY_SUFFIX = "#privacySummary";

    /**
     * Prefixes end in '#' and segments have '#' on both sides, so the pieces join with no extra
     * separator: RUNTIME_PREFIX + DENIED_PREFIX + "CAMERA" gives "runtime#denied#CAMERA".
     */
    private static final String FIRST_LAUNCH_PREFIX = "first_launch#";
    private static final String NORMAL_LAUNCH_PREFIX = "normal_launch#";
    private static final String RUNTIME_PREFIX = "runtime#";

    private static final String CALL_AUTHOR = "call_author";
    private static final String AUTHOR_SUCCESS = "author_success";
    private static final String GO_SETTING_PREFIX = "go_setting#";
    private static final String REQUEST_PREFIX = "request#";
    private static final String GRANTED_PREFIX = "granted#";
    private static final String DENIED_PREFIX = "denied#";
    private static final String FOREVER_DENIED_PREFIX = "forever_denied#";
    private static final String SHOW_SEGMENT = "#show#";
    private static final String CLICK_SEGMENT = "#click#";

    /**
     * Compared against the lower-cased event, so entries must be lower case, and an event matching
     * any entry is never sent. Example: a runtime request for
     * android.permission.ACCESS_FINE_LOCATION with empty uniqueText and what builds
     * "runtime#request#ACCESS_FINE_LOCATION", which lowers to a listed entry and is dropped. The
     * array is wrapped and scanned on every report.
     */
    private static final String[] BLOCKED_EVENTS = new String[]{
            "runtime#denied#access_coarse_location",
            "runtime#denied#access_coarse_location#warning_dialog",
            "runtime#go_setting#granted#access_fine_location",
            "runtime#denied#access_fine_location",
            "runtime#denied#access_fine_location#warning_dialog",
            "runtime#forever_denied#access_coarse_location",
            "runtime#forever_denied#access_fine_location",
            "runtime#go_setting#denied#access_coarse_location",
            "runtime#go_setting#denied#access_fine_location",
            "runtime#forever_denied#access_fine_location",
            "runtime#go_setting#denied#access_coarse_location",
            "runtime#go_setting#denied#access_fine_location",
            "runtime#granted#access_fine_location#warning_dialog",
            "runtime#request#access_coarse_location",
            "runtime#request#access_coarse_location#warning_dialog",
            "runtime#request#access_fine_location",
            "runtime#request#access_fine_location#warning_dialog",
            "runtime#setting_dialog#go_setting#click#access_coarse_location",
            "runtime#setting_dialog#go_setting#click#access_fine_location",
            "runtime#setting_dialog#not_setting#click#access_coarse_location",
            "runtime#setting_dialog#not_setting#click#access_fine_location",
            "runtime#setting_dialog#show#access_coarse_location",
            "runtime#setting_dialog#show#access_fine_location",
            "runtime#warning_dialog#known#click#access_coarse_location",
            "runtime#warning_dialog#known#click#access_fine_location",
            "runtime#warning_dialog#show#access_coarse_location",
            "runtime#warning_dialog#show#access_fine_location",
            "runtime#go_setting#granted#access_coarse_location",
            "runtime#granted#access_coarse_location",
            "runtime#granted#access_coarse_location#warning_dialog",
            "runtime#granted#access_fine_location"
    };

    /**
     * Private constructor; the class is used only through its static members.
     */
    private PermissionStatistics() {
    }

    /**
     * Returns the text after the last '.', for example "android.permission.CAMERA" gives "CAMERA". A
     * name with no dot comes back whole. Null or empty input gives null, and callers concatenate
     * that as the text "null".
     */
    private static String getLastSegment(String permission) {
        if (TextUtils.isEmpty(permission)) {
            return null;
        }

        String lastSegment = null;
        try {
            // split takes a regular expression, so the dot is escaped; trailing empty pieces are
            // removed, so "a.b." gives "b", and a name made only of dots gives an empty array,
            // which the length check turns into null.
            String[] array = permission.split("\\.");
            if (array != null && array.length > 0) {
                lastSegment = array[array.length - 1];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lastSegment;
    }

    /**
     * 是否首次加载
     */
    public static void loadPermissionGuideFlag() {
        // Passes true as the fallback, so a missing preference counts as a first launch; call this
        // before launch-time reports or they keep the normal_launch# prefix.
        showPermissionGuide = PrefStore.getBoolean(PreferenceKeys.SHOW_PERMISSION_GUIDE_KEY, true);
    }

    private static void reportEvent(Context context, String event) {
        // The lower-casing applies only to the blocked-list lookup; the event is sent with its
        // original case.
        if (context == null || TextUtils.isEmpty(event)
                || Arrays.asList(BLOCKED_EVENTS).contains(event.toLowerCase())) {
            return;
        }

        IWlbClient client = WlbStatistic.getAppClient(context);
        // Without a client nothing is sent and nothing is logged.
        if (client != null) {
            client.onEvent(event);
            PermissionLogger.debug(event);
        }
    }

    /**
     * 鉴权成功
     *
     * @param context 上下文
     */
    public static void reportAuthorSuccess(Context context) {
        // Takes no type argument: this and reportCallAuthor choose only between the two launch
        // prefixes, giving "first_launch#author_success" or "normal_launch#author_success".
        reportEvent(context, showPermissionGuide ? (FIRST_LAUNCH_PREFIX + AUTHOR_SUCCESS) : (NORMAL_LAUNCH_PREFIX + AUTHOR_SUCCESS));
    }

    /**
     * 开始鉴权
     *
     * @param context 上下文
     */
    public static void reportCallAuthor(Context context) {
        reportEvent(context, showPermissionGuide ? (FIRST_LAUNCH_PREFIX + CALL_AUTHOR) : (NORMAL_LAUNCH_PREFIX + CALL_AUTHOR));
    }

    /**
     * 拒绝权限
     *
     * @param context    上下文
     * @param uniqueText 统一参数
     * @param permission 权限名
     * @param type       0：启动检测，1：运行时
     */
    public static void reportDenied(Context context, String uniqueText, String permission, int type, String what) {
        String lastSegment = getLastSegment(permission);
        // Type 0 picks the launch prefix from the flag and ignores what; any other value is
        // runtime. Example: runtime, "android.permission.CAMERA", uniqueText "#warning_dialog",
        // what "x" gives "runtime#denied#CAMERA#warning_dialog#x".
        if (type == 0) {
            reportEvent(context, showPermissionGuide ? (FIRST_LAUNCH_PREFIX + DENIED_PREFIX + lastSegment + uniqueText) :
                    (NORMAL_LAUNCH_PREFIX + DENIED_PREFIX + lastSegment + uniqueText));
        } else {
            reportEvent(context, (RUNTIME_PREFIX + DENIED_PREFIX + lastSegment + uniqueText)
                    + (TextUtils.isEmpty(what) ? "" : ("#" + what)));
        }
    }

    /**
     * 点击事件
     *
     * @param context    上下文
     * @param permission 权限名
     * @param dialogType 弹框名称
     * @param uniqueText 统一内容
     * @param type       0：启动检测，1：运行时
     * @param what       类型
     */
    public static void reportClick(Context context, String permission, String dialogType, String uniqueText, int type, String what) {
        // The permission goes last here, after "#click#", unlike the denied, granted and request
        // events, where it follows the action prefix.
        String lastSegment = getLastSegment(permission);
        if (type == 0) {
            // Example: runtime, dialogType "warning_dialog", uniqueText "#known",
            // "android.permission.CAMERA", empty what gives
            // "runtime#warning_dialog#known#click#CAMERA".
            reportEvent(context, showPermissionGuide ? (FIRST_LAUNCH_PREFIX + dialogType + uniqueText + CLICK_SEGMENT + lastSegment) :
                    (NORMAL_LAUNCH_PREFIX + dialogType + uniqueText + CLICK_SEGMENT + lastSegment));
        } else {
            reportEvent(context, (RUNTIME_PREFIX + dialogType + uniqueText + CLICK_SEGMENT + lastSegment)
                    + (TextUtils.isEmpty(what) ? "" : ("#" + what)));
        }
    }

    /**
     * 展示事件
     *
     * @param context    上下文
     * @param dialogType 弹框名称
     * @param permission 权限名
     * @param type       0：启动检测，1：运行时
     * @param what       类型
     */
    public static void reportShow(Context context, String permission, String dialogType, int type, String what) {
        String lastSegment = getLastSegment(permission);
        if (type == 0) {
            // No uniqueText here; runtime, "setting_dialog" and "android.permission.CAMERA" give
            // "runtime#setting_dialog#show#CAMERA", with "#" plus what appended when what is not
            // empty.
            reportEvent(context, showPermissionGuide ? (FIRST_LAUNCH_PREFIX + dialogType + SHOW_SEGMENT + lastSegment) :
                    (NORMAL_LAUNCH_PREFIX + dialogType + SHOW_SEGMENT + lastSegment));
        } else {
            reportEvent(context, (RUNTIME_PREFIX + dialogType + SHOW_SEGMENT + lastSegment)
                    + (TextUtils.isEmpty(what) ? "" : ("#" + what)));
        }
    }

    /**
     * 永久拒绝权限
     *
     * @param context    上下文
     * @param uniqueText 统一参数
     * @param permission 权限名
     * @param type       0：启动检测，1：运行时
     */
    public static void reportForeverDenied(Context context, String uniqueText, String permission, int type, String what) {
        String lastSegment = getLastSegment(permission);
        if (type == 0) {
            // Same layout as reportDenied with forever_denied#, e.g. first launch gives
            // "first_launch#forever_denied#CAMERA" plus uniqueText.
            reportEvent(context, showPermissionGuide ? (FIRST_LAUNCH_PREFIX + FOREVER_DENIED_PREFIX + lastSegment + uniqueText) :
                    (NORMAL_LAUNCH_PREFIX + FOREVER_DENIED_PREFIX + lastSegment + uniqueText));
        } else {
            reportEvent(context, (RUNTIME_PREFIX + FOREVER_DENIED_PREFIX + lastSegment + uniqueText)
                    + (TextUtils.isEmpty(what) ? "" : ("#" + what)));
        }
    }

    /**
     * 赋予权限
     *
     * @param context    上下文
     * @param uniqueText 统一参数
     * @param permission 权限名
     * @param type       0：启动检测，1：运行时
     */
    public static void reportGranted(Context context, String uniqueText, String permission, int type, String what) {
        String lastSegment = getLastSegment(permission);
        if (type == 0) {
            // Same layout as reportDenied with granted#; the runtime form with what empty is
            // "runtime#granted#CAMERA" plus uniqueText.
            reportEvent(context, showPermissionGuide ? (FIRST_LAUNCH_PREFIX + GRANTED_PREFIX + lastSegment + uniqueText) :
                    (NORMAL_LAUNCH_PREFIX + GRANTED_PREFIX + lastSegment + uniqueText));
        } else {
            reportEvent(context, (RUNTIME_PREFIX + GRANTED_PREFIX + lastSegment + uniqueText)
                    + (TextUtils.isEmpty(what) ? "" : ("#" + what)));
        }
    }

    /**
     * 请求权限
     *
     * @param context    上下文
     * @param uniqueText 统一参数
     * @param permission 权限名
     * @param type       0：启动检测，1：运行时
     */
    public static void reportRequest(Context context, String uniqueText, String permission, int type, String what) {
        String lastSegment = getLastSegment(permission);
        if (type == 0) {
            // Same layout as reportDenied with request#; the blocked list holds several runtime
            // request events for the location permissions, which are dropped.
            reportEvent(context, showPermissionGuide ? (FIRST_LAUNCH_PREFIX + REQUEST_PREFIX + lastSegment + uniqueText) :
                    (NORMAL_LAUNCH_PREFIX + REQUEST_PREFIX + lastSegment + uniqueText));
        } else {
            reportEvent(context, (RUNTIME_PREFIX + REQUEST_PREFIX + lastSegment + uniqueText)
                    + (TextUtils.isEmpty(what) ? "" : ("#" + what)));
        }
    }

    /**
     * 隐私弹窗同意
     *
     * @param context 上下文
     */
    public static void reportPrivacyAgree(Context context) {
        // Sends the fixed name "privacy_dialog#agree", with no launch or runtime prefix.
        reportEvent(context, PRIVACY_DIALOG + AGREE_SUFFIX);
    }

    /**
     * 隐私框点击事件
     *
     * @param context    上下文
     * @param dialogType 弹框名称
     * @param uniqueText 统一内容
     */
    public static void reportClickEvent(Context context, String dialogType, String uniqueText) {
        // No launch or runtime prefix is added and no permission is used. The result is dialogType
        // + uniqueText + "#click".
        reportEvent(context, dialogType + uniqueText + "#click");
    }

    /**
     * 隐私框展示事件
     *
     * @param context    上下文
     * @param dialogType 弹框名称
     */
    public static void reportShowEvent(Context context, String dialogType) {
        // No prefix and no permission: "privacy_dialog" gives "privacy_dialog#show".
        reportEvent(context, dialogType + "#show");
    }

    /**
     * 拒绝前往设置
     *
     * @param context   上下文
     * @param permission 权限名
     * @param type      0：启动检测，1：运行时
     * @param what      类型
     */
    public static void reportGoSettingDenied(Context context, String permission, int type, String what) {
        // No uniqueText is used here. The event is only the go_setting#denied# path plus the
        // permission.
        String lastSegment = getLastSegment(permission);
        if (type == 0) {
            // Example: type 0 with the flag false and "android.permission.CAMERA" gives
            // "normal_launch#go_setting#denied#CAMERA".
            reportEvent(context, showPermissionGuide ? (FIRST_LAUNCH_PREFIX + GO_SETTING_PREFIX + DENIED_PREFIX + lastSegment) :
                    (NORMAL_LAUNCH_PREFIX + GO_SETTING_PREFIX + DENIED_PREFIX + lastSegment));
        } else {
            reportEvent(context, (RUNTIME_PREFIX + GO_SETTING_PREFIX + DENIED_PREFIX + lastSegment)
                    + (TextUtils.isEmpty(what) ? "" : ("#" + what)));
        }
    }

    /**
     * 同意前往设置
     *
     * @param context   上下文
     * @param permission 权限名
     * @param type      0：启动检测，1：运行时
     * @param what      类型
     */
    public static void reportGoSettingGranted(Context context, String permission, int type, String what) {
        String lastSegment = getLastSegment(permission);
        if (type == 0) {
            // Mirrors reportGoSettingDenied with granted#, e.g. runtime gives
            // "runtime#go_setting#granted#CAMERA" before any "#" plus what.
            reportEvent(context, showPermissionGuide ? (FIRST_LAUNCH_PREFIX + GO_SETTING_PREFIX + GRANTED_PREFIX + lastSegment) :
                    (NORMAL_LAUNCH_PREFIX + GO_SETTING_PREFIX + GRANTED_PREFIX + lastSegment));
        } else {
            reportEvent(context, (RUNTIME_PREFIX + GO_SETTING_PREFIX + GRANTED_PREFIX + lastSegment)
                    + (TextUtils.isEmpty(what) ? "" : ("#" + what)));
        }
    }
}
