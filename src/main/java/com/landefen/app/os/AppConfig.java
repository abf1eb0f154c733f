package com.landefen.app.os;

import com.galdetix.env.EnvSwitcher;

/**
 * @description appConfig
 */
public class AppConfig {

    // 包名
    public static final String PACKAGE_NAME = "com.arti.world";
    // debug模式
    public static final boolean DEBUG_MODE = false;
    // 提测模式
    public static final boolean TEST_MODE = false;

    // app应用标题
    public static final String APP_TITLE = "智能画图王";
    // app应用id
    public static final String APP_KEY = "YOUR_APP_KEY";
    // app应用secret
    public static final String APP_SECRET = "YOUR_APP_SECRET";

    // SDKKey1
    public static final String SDK_KEY_1 = "YOUR_USERCENTER_TEST_KEY_1";
    // SDKKey2
    public static final String SDK_KEY_2 = "YOUR_USERCENTER_TEST_KEY_2";
    // SDKKey3
    public static final String SDK_KEY_3 = "YOUR_USERCENTER_TEST_KEY_3";
    // SDKKey4
    public static final String SDK_KEY_4 = "ZNHTW";

    // 渠道
    public static final String CHANNEL = "normal";

    // usercenterSDK相关Key1，按环境区分
    public static final String USERCENTER_KEY_1 = EnvSwitcher.isOnline(EnvSwitcher.getProjectEnv("usercenterSDK"))? "YOUR_USERCENTER_ONLINE_KEY_1" : "YOUR_USERCENTER_TEST_KEY_1";
    // usercenterSDK相关Key2，按环境区分
    public static final String USERCENTER_KEY_2 = EnvSwitcher.isOnline(EnvSwitcher.getProjectEnv("usercenterSDK")) ? "YOUR_USERCENTER_ONLINE_KEY_2" : "YOUR_USERCENTER_TEST_KEY_2";
    // usercenterSDK相关Key3，按环境区分
    public static final String USERCENTER_KEY_3 = EnvSwitcher.isOnline(EnvSwitcher.getProjectEnv("usercenterSDK")) ? "YOUR_USERCENTER_ONLINE_KEY_3" : "YOUR_USERCENTER_TEST_KEY_3";


    // 微信开放平台分配的 appId
    public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";

}
