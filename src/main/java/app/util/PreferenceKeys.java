/*
 * Holds the preference key names used by the permission and privacy flows; PermissionStatistics
 * reads SHOW_PERMISSION_GUIDE_KEY to choose its launch prefix.
 */
package app.util;

public class PreferenceKeys {

    public static final String IS_FIRST_SHOW = "is_first_show";

    public static final String SHOW_PERMISSION_GUIDE_KEY = "show_permission_guide_key";

    /**
     * 标识是否权限全部授权标识
     */
    public static final String SHOW_RESULT_AFTER_REQUEST_KEY = "show_result_after_request_key";

    /**
     * 请求次数
     */
    public static final String REQUEST_PERMISSION_COUNT_KEY = "request_permission_count_key";

    /**
     * 权限弹框是否已经弹出过(标识)
     */
    public static final String PERMISSION_DIALOG_FIRST_SHOW_KEY = "permission_dialog_first_show_key";

    /**
     * 是否显示过去设置授权弹框
     */
    public static final String PERMISSION_DIALOG_FROM_SETTING_FIRST_SHOW_KEY = "permission_dialog_from_setting_first_show_key";

    /**
     * SDK版本
     */
    public static final String SDK_VERSION_KEY = "sp_sdk_version_key";

    /**
     * 需要重新加载
     */
    public static final String NEED_RELOAD_DATA_KEY = "sp_need_reload_data";

    /**
     * 是否展示过隐私弹框
     */
    public static final String SHOW_PRIVACY_AGREEMENT_KEY = "show_privacy_agreement_key";


    /**
     * Builds a per-function key by prefixing the name: "location" gives "function_location", and a
     * null name gives "function_null", so different names map to different keys.
     */
    public static String getFunctionKey(String name) {
        return "function_" + name;
    }
}
