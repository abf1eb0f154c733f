/*
 * Holds the string and int constants shared by the JavaScript bridge: one handler name, method
 * names for calls in each direction, payload field keys, visibility and back-source flags, and
 * response codes. Only values are declared here, with no logic. BridgeWebActivity uses
 * BACK_FROM_SYSTEM when it forwards the system back key to its fragment.
 */
package com.landefen.app.jsbridge;

public interface BridgeConstant {

    /**
     * A single handler name, kept apart from the per-call method names in MethodJsCallJava below.
     */
    String HANDLER_NAME = "jsCallJavaAllInOne";

    /*
    H5请求java的方法类型
     */
    interface MethodJsCallJava {
        /**
         * Every value carries the jsx_ prefix, and some differ from their constant names
         * (METHOD_START_OTHER_APP is "jsx_startApp"), so matching must use the string value and
         * not the constant name.
         */
        String METHOD_GET_SYSTEM_INFO_SYNC = "jsx_getSystemInfoSync";
        String METHOD_GO_BACK = "jsx_goBack";
        String METHOD_CLOSE_AND_NEW_WINDOW = "jsx_closeAndNewWindow";
        String METHOD_CLOSE_WINDOW = "jsx_closeWindow";
        String METHOD_SET_CLIPBOARD_DATA = "jsx_setClipboardData";
        String METHOD_GET_CLIPBOARD_DATA = "jsx_getClipboardData";
        String METHOD_NOTIFY_PAY_SUCCESS = "jsx_notifyPaySuccess";
        String METHOD_GET_APP_INFO = "jsx_getAppInfo";
        String METHOD_GET_DEVICE_DATA = "jsx_getDeviceData";
        String METHOD_FORCE_LOAD = "jsx_forceLoad";
        String METHOD_QUERY_APP = "jsx_queryApp";
        String METHOD_START_OTHER_APP = "jsx_startApp";
        String METHOD_GET_LOGIN_STATE = "jsx_getLoginState";
        String METHOD_GO_TO_LOGIN = "jsx_goToLogin";
        String METHOD_GO_ROUTER = "jsx_goRouter";
        String METHOD_AUTHORIZE = "jsx_authorize";
        String METHOD_GET_USER_INFO = "jsx_getUserInfo";
        String METHOD_GET_DATA = "jsx_getData";
        String METHOD_SAVE_DATA = "jsx_saveData";
        String METHOD_GET_SETTING = "jsx_getSetting";
        String METHOD_ON_NEED_INTERCEPT_BACK = "jsx_onNeedInterceptBack";
        String METHOD_CAN_I_USE = "jsx_canIUse";
        String METHOD_IS_VISIBLE = "jsx_isVisible";
        String METHOD_SAVE_IMAGE_TO_PHOTOS_ALBUM = "jsx_saveImageToPhotosAlbum";
        String METHOD_CHOOSE_IMAGE = "jsx_chooseImage";
        String METHOD_GET_IMAGE_INFO = "jsx_getImageInfo";
        String METHOD_PREVIEW_IMAGE = "jsx_previewImage";
        String METHOD_CROP_IMAGE = "jsx_cropImage";
        String METHOD_SET_ENABLE_REFRESH = "jsx_setEnableRefresh";
        String METHOD_STATISTICS = "jsx_statistics";
        String METHOD_STATISTICS_PROP_EVENT = "jsx_statisticsPropEvent";
        String METHOD_ENCRYPT_STRING = "jsx_encryptString";
        String METHOD_DECRYPT_STRING = "jsx_decryptString";
        String METHOD_LOGOUT = "jsx_logout";
        String METHOD_START_COMMON_WEB_ACTIVITY = "jsx_startCommonWebActivity";
        String METHOD_OPEN_DEEP_LINK = "jsx_openDeepLink";
        String METHOD_RE_LAUNCH = "jsx_reLaunch";
    }

    /**
     * Method names for the Java-to-page direction; none of these values repeats one from
     * MethodJsCallJava, so the direction can be told from the name alone.
     */
    interface MethodJavaCallJs {
        String METHOD_INIT_PAGE = "jsx_initPage";
        String METHOD_ON_PAGE_EXPOSED = "jsx_onPageExposed";
        String METHOD_ON_VISIBILITY_CHANGED = "jsx_onVisibilityChanged";
        String METHOD_ON_USER_INFO_CHANGED = "jsx_onUserInfoChanged";
        String METHOD_ON_LOGIN_CHANGED = "jsx_onLoginChanged";
        String METHOD_BACK_HANDLE = "jsx_backHandle";
        String METHOD_ON_PULL_REFRESH = "jsx_onPullRefresh";
        String METHOD_ON_APP_SETTING_CHANGED  = "jsx_onAppSettingChanged";
        String METHOD_ON_CHOSE_IMAGE = "jsx_onChoseImage";
    }


    /**
     * Field keys; FIELD_METHOD and FIELD_PARAMS name the method and its arguments, and FIELD_CODE
     * and FIELD_DATA pair with the ResponseCode values below.
     */
    String FIELD_METHOD = "method";
    String FIELD_PARAMS = "params";
    String FIELD_BG_REFRESH_COLOR = "bgRefreshColor";
    String FIELD_REFRESH_BALL_COLOR = "refreshBallColor";
    String FIELD_ENABLE_REFRESH = "enableRefresh";
    String FIELD_NEED_INTERCEPT = "needIntercept";
    String FIELD_URL = "url";
    String FIELD_CONFIG = "config";
    String FIELD_DEEP_LINK = "deepLink";
    String FIELD_PLAIN_TEXT = "plainText";
    String FIELD_ENCRYPT_TEXT = "encryptText";
    String FIELD_VALUE = "value";
    String FIELD_KEY = "key";

    String FIELD_CODE = "code";
    String FIELD_DATA = "data";

    /**
     * Visibility is sent as the ints 0 and 1 rather than as a boolean.
     */
    int IS_NOT_VISIBLE = 0;
    int IS_VISIBLE = 1;

    /**
     * Back-press origins: BridgeWebActivity passes 1 (system key) to the fragment's handleBack,
     * which keeps it apart from the title bar (2) and the page itself (3).
     */
    int BACK_FROM_SYSTEM = 1;
    int BACK_FROM_TITLE_BAR = 2;
    int BACK_FROM_H5 = 3;

    /**
     * The codes mostly look like HTTP statuses, but CODE_INVALID_PARAMS is -100, so a test such as
     * code >= 400 for failure would treat an invalid-params reply as a success.
     */
    interface ResponseCode {
        int CODE_SUCCESS = 200;
        int CODE_ERROR = 400;
        int CODE_BIZ_ERROR = 401;
        int CODE_INVALID_PARAMS = -100;
        int CODE_METHOD_NOT_FOUND = 404;
    }
}
