/*
 * Persists the user's privacy-policy consent as one boolean in MMKV's default store, read as false
 * until it is set.
 */
package com.landefen.app.os;

import com.landefen.app.library.util.MmkvUtils;

/**
 * @description 隐私政策管理
 */
public class PrivacyStore {

    private static final String PREF_PRIVACY_SUCCESS = "permission_privacy_success";

    public static boolean isPrivacyAccepted() {
        return MmkvUtils.getDefaultBoolean(PREF_PRIVACY_SUCCESS, false);
    }

    public static void setPrivacyAccepted(boolean isAccepted) {
        MmkvUtils.putDefaultBoolean(PREF_PRIVACY_SUCCESS, isAccepted);
    }

}
