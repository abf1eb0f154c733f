package com.zendevan.library1.model;

/** The login configuration the server keeps for this app (/cloud/query). */
public class LoginCloudConfigEntity {
    /**
     * Starts non-null, so toString works when the JSON has no sdkConfig; Gson keeps field
     * initializers for missing fields.
     */
    public SdkConfig sdkConfig = new SdkConfig();
    /**
     * May be null; toString guards for it.
     */
    public NeConfig neConfig;
    /**
     * Set through the setter; within this class only toString reads it.
     */
    private long localSaveTimeStamp;

    public void setLocalSaveTimeStamp(long localSaveTimeStamp) {
        this.localSaveTimeStamp = localSaveTimeStamp;
    }

    @Override
    public String toString() {
        return "LoginCloudConfigEntity{needShanyan=" + sdkConfig.isNeedShanyan()
                + ", captchaId=" + (neConfig == null ? null : neConfig.captchaId)
                + ", localSaveTimeStamp=" + localSaveTimeStamp + "}";
    }

    public static class SdkConfig {
        /**
         * False when the JSON lacks the field.
         */
        private boolean needShanyan;

        /** Whether the operator one-tap login is to be offered. */
        public boolean isNeedShanyan() {
            return needShanyan;
        }
    }

    /** The captcha (risk control) settings. */
    public static class NeConfig {
        public String captchaId;
    }
}
