/*
 * Stores the signed-in user's profile and login ticket as key-value pairs in the "account" store
 * of MmkvUtils, and answers questions about login state. saveUser and savePhone write the profile,
 * clearUserInfo removes it, and addUserParams copies it into outgoing JSON parameters. isLoggedIn
 * looks only at the saved phone. hasLocalSession also reads the SDK's V4 values from shared
 * preferences and the saved pass id. One check can therefore be true while the other is false.
 */
package com.landefen.app.user;

import android.text.TextUtils;

import com.landefen.app.library.util.MmkvUtils;
import com.landefen.app.library.util.PhoneUtil;
import com.landefen.app.os.ActivityMonitor;
import com.google.gson.JsonObject;
import com.zendevan.library1.model.User;
import com.zendevan.library1.util.DataUtil;

public class UserPrefs {
    private static final String PREF_NAME = "account";

    public static final String KEY_LOGIN_STATUS = "key_user_login_status";
    /**
     * AccountManager also uses this as the request header name for the ticket, so renaming it
     * changes both the stored key and the header.
     */
    public static final String KEY_DRAW_TICKET = "draw-Ticket";
    public static final String KEY_PASS_ID = "userpassid2345";
    public static final String KEY_NICKNAME = "usernickname2345";
    public static final String KEY_AVATAR = "useravatar2345";
    public static final String KEY_PHONE = "userphone2345";
    public static final String KEY_ENCODED_PHONE = "userencodephonenum2345";
    public static final String KEY_USERNAME = "username2345";
    public static final String KEY_NAME = "name2345";
    public static final String KEY_USER_ID = "userid2345";

    /**
     * Unset keys fall back to getString's default, and passid falls back to 0. openId and unionId
     * are always sent empty. A null params is returned as is.
     */
    public static JsonObject addUserParams(JsonObject params) {
        if (null != params) {
            params.addProperty("phone", getString(KEY_PHONE));
            params.addProperty("passid", getPassId());
            params.addProperty("avatar", getString(KEY_AVATAR));
            params.addProperty("ticket", getString(KEY_DRAW_TICKET));
            params.addProperty("openId", "");
            params.addProperty("unionId", "");
            params.addProperty("username", getString(KEY_USERNAME));
            params.addProperty("name", getString(KEY_NAME));
            params.addProperty("nickname", getString(KEY_NICKNAME));
        }
        return params;
    }

    /**
     * Removes only keys in this store. The V4 values that hasLocalSession reads are left in place,
     * so it can still return true afterwards.
     */
    public static void clearUserInfo() {
        remove(KEY_PHONE);
        remove(KEY_ENCODED_PHONE);
        remove(KEY_PASS_ID);
        remove(KEY_NAME);
        remove(KEY_NICKNAME);
        remove(KEY_AVATAR);
        remove(KEY_LOGIN_STATUS);
        remove(KEY_DRAW_TICKET);
        remove(KEY_USERNAME);
        remove(KEY_AVATAR);
        remove(KEY_USER_ID);
    }

    public static boolean getBoolean(String key, boolean defVal) {
        return MmkvUtils.getBoolean(PREF_NAME, key, defVal);
    }

    public static int getInt(String key, int defVal) {
        return MmkvUtils.getInt(PREF_NAME, key, defVal);
    }

    public static int getPassId() {
        return getInt(KEY_PASS_ID, 0);
    }

    public static String getString(String key) {
        return MmkvUtils.getString(PREF_NAME, key, "");
    }

    /**
     * savePhone stores an empty or "0" phone as empty, so such a user counts as logged out here.
     */
    public static boolean isLoggedIn() {
        return !TextUtils.isEmpty(getString(KEY_PHONE));
    }

    private static boolean containsKey(String key) {
        return MmkvUtils.contains(PREF_NAME, key);
    }

    /**
     * True if any of the three V4 values is non-empty or the pass id is non-zero. For example,
     * pass id 5 with no V4 values still counts as a session.
     */
    public static boolean hasLocalSession() {
        String fpV4 = DataUtil.getSharePreData(ActivityMonitor.getContext(), "fpV4");
        String ticketV4 = DataUtil.getSharePreData(ActivityMonitor.getContext(), "ticketV4");
        String syncCodeV4 = DataUtil.getSharePreData(ActivityMonitor.getContext(), "syncCodeV4");
        return !TextUtils.isEmpty(fpV4) ||
                !TextUtils.isEmpty(ticketV4) ||
                !TextUtils.isEmpty(syncCodeV4) ||
                UserPrefs.getInt(KEY_PASS_ID, 0) != 0;
    }

    /**
     * Nothing in this class writes KEY_LOGIN_STATUS, so this returns false unless other code has
     * stored it.
     */
    public static boolean isLoginStatus() {
        return getBoolean(KEY_LOGIN_STATUS, false);
    }

    public static void remove(String key) {
        MmkvUtils.remove(PREF_NAME, key);
    }

    public static void saveUser(User userInfo) {
        // A null user writes nothing. putString skips null fields, so a null avatar keeps the
        // previously stored avatar instead of clearing it.
        if (null != userInfo) {
            String phone = userInfo.getPhone();
            savePhone(phone);
            putString(KEY_AVATAR, userInfo.getAvatar());
            putString(KEY_USER_ID, userInfo.getUid());
            putString(KEY_USERNAME, userInfo.getUsername());
            putString(KEY_NAME, userInfo.getName());
            putString(KEY_NICKNAME, userInfo.getNickname());
            putInt(KEY_PASS_ID, userInfo.getPassid());
        }
    }

    /**
     * save phone and its encoded form; empty or "0" clears both
     */
    public static void savePhone(String phone) {
        if (TextUtils.isEmpty(phone) || "0".equals(phone)) {
            putString(KEY_PHONE, "");
            putString(KEY_ENCODED_PHONE, "");
        } else {
            putString(KEY_PHONE, phone);
            // The encoded form is kept beside the raw phone, and clearUserInfo removes both.
            putString(KEY_ENCODED_PHONE, PhoneUtil.encodePhone(phone));
        }
    }

    public static void putInt(String key, int value) {
        MmkvUtils.putInt(PREF_NAME, key, value);
    }

    public static void putString(String key, String value) {
        // A null value is ignored and does not remove the key; remove is the way to clear one.
        if (null == value) {
            return;
        }
        MmkvUtils.putString(PREF_NAME, key, value);
    }

    public static void putBoolean(String key, boolean value) {
        MmkvUtils.putBoolean(PREF_NAME, key, value);
    }

}
