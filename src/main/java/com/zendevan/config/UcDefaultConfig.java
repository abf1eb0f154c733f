/*
 * Holds the app's user-center settings as public fields filled by chained setters. Each setter
 * returns the same instance, so calls can be strung together in any order, and a later call to the
 * same setter replaces the earlier value. UiOption nests the screen look settings in the same
 * style. A default UiOption exists from construction, so uiOption is non-null unless setUiOptions
 * is given null. Nothing is validated here; every value is stored exactly as passed.
 */
package com.zendevan.config;

import com.zendevan.library1.model.UcLoginType;

import java.util.List;

/** The app's settings for the user center, handed to UserCenterSDK.init. */
public class UcDefaultConfig {
    public String appId;
    public String appKey;
    public String appSecret;
    public String signKey;
    public String phone;
    public String syncCode;
    public String fp;
    public String ticket;
    /**
     * Created eagerly so a config that never calls setUiOptions still has look settings, all at
     * their defaults: colour 0 and both flags false.
     */
    public UiOption uiOption = new UiOption();
    public String appChannel;
    public boolean logEnable;
    public boolean fastVerifyEnable;
    public boolean needRequestPermission;
    /**
     * Stays null unless setLoginType is called; the list reference is stored as given, not copied.
     */
    public List<UcLoginType> loginTypes;
    public String weChatId;
    public boolean autoRequest;

    /**
     * Sets all four app credentials in one call; none is checked, so nulls are stored as they are.
     */
    public UcDefaultConfig setUserCenterInfo(String appId, String appKey, String appSecret, String signKey) {
        this.appId = appId;
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.signKey = signKey;
        return this;
    }

    /** The credentials of a stored session, resumed at init. */
    public UcDefaultConfig setUserInfoV4(String phone, String syncCode, String fp, String ticket) {
        this.phone = phone;
        this.syncCode = syncCode;
        this.fp = fp;
        this.ticket = ticket;
        return this;
    }

    /**
     * Replaces the default UiOption wholesale; passing null leaves uiOption null.
     */
    public UcDefaultConfig setUiOptions(UiOption uiOption) {
        this.uiOption = uiOption;
        return this;
    }

    public UcDefaultConfig setAppChannel(String appChannel) {
        this.appChannel = appChannel;
        return this;
    }

    public UcDefaultConfig setLogEnable(boolean logEnable) {
        this.logEnable = logEnable;
        return this;
    }

    public UcDefaultConfig setFastVerifyEnable(boolean fastVerifyEnable) {
        this.fastVerifyEnable = fastVerifyEnable;
        return this;
    }

    public UcDefaultConfig setNeedRequestPermission(boolean needRequestPermission) {
        this.needRequestPermission = needRequestPermission;
        return this;
    }

    public UcDefaultConfig setLoginType(List<UcLoginType> loginTypes) {
        this.loginTypes = loginTypes;
        return this;
    }

    public UcDefaultConfig setWeChatId(String weChatId) {
        this.weChatId = weChatId;
        return this;
    }

    /** Whether init fetches the cloud login config. */
    public UcDefaultConfig setAutoRequest(boolean autoRequest) {
        this.autoRequest = autoRequest;
        return this;
    }

    public static class UiOption {
        public int buttonTextColor;
        public boolean needLoginBackIcon;
        public boolean titleAlignLeft;
        /** The customer service number shown on the account screens (a placeholder). */
        private String servicePhone = "400-000-0000";

        public UiOption setButtonTextColor(int buttonTextColor) {
            this.buttonTextColor = buttonTextColor;
            return this;
        }

        public UiOption setNeedLoginBackIcon(boolean needLoginBackIcon) {
            this.needLoginBackIcon = needLoginBackIcon;
            return this;
        }

        public UiOption setTitleAlignLeft(boolean titleAlignLeft) {
            this.titleAlignLeft = titleAlignLeft;
            return this;
        }

        /**
         * UiOption has no setter for this field, so the value assigned at its declaration is
         * always the one returned.
         */
        public String getServicePhone() {
            return servicePhone;
        }
    }
}
