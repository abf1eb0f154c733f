package com.zendevan.library1;

import android.content.Context;

import com.zendevan.library1.model.UcLoginType;
import com.zendevan.library1.util.DataUtil;

import java.util.ArrayList;
import java.util.List;

/** The user center's state: the app's settings and the credentials of the session in use. */
public class UserCenterConfig {
    /** When set, the request builders refuse to build a request that lacks a session. */
    public static boolean GLOBAL_ENABLE_CHECK_INPUT_PARAMS = true;
    /**
     * Read by addCommonParamV3New each time a request is built, so it must be set before then.
     */
    public static String MID;
    public static String PACKAGE_NAME;
    public static String syncCode;
    public static String fp;
    public static String ticket;
    public static String cookie;
    /** Whether the login screen closes itself once the login went through. */
    public static boolean autoFinish = true;
    public static boolean fastVerifyError;
    /**
     * getLoginType hands out this live list, not a copy, so its callers see later setLoginType
     * calls.
     */
    private static final List<Enum<UcLoginType>> loginTypes = new ArrayList<>();

    public static List<Enum<UcLoginType>> getLoginType() {
        return loginTypes;
    }

    /**
     * Replaces the list rather than appending; null leaves it empty.
     */
    public static void setLoginType(List<UcLoginType> types) {
        loginTypes.clear();
        if (types != null) {
            loginTypes.addAll(types);
        }
    }

    /**
     * Kept under the key loginConfigV3 in the usercenter preferences.
     */
    public static void saveV3LoginConfig(Context context, String json) {
        DataUtil.setStringToSharedPre(context, "loginConfigV3", json);
    }
}
