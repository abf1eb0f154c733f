/*
 * Stores strings, ints and longs in the private preferences file named by NAME, fetched from
 * CommonUtil's context on each call. Writes use apply, so they reach the disk asynchronously but
 * reads see them at once.
 */
package com.jaltetor.commonlib.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own key-value store.
 */
public class SPUtil {
    private static final String NAME = "upgrade_sdk";

    private static SharedPreferences prefs() {
        return CommonUtil.getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void setValue(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static void setValue(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static void setValue(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    /**
     * Returns defValue when the key has never been written.
     */
    public static int getValue(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public static String getValue(String key, String defValue) {
        return prefs().getString(key, defValue);
    }
}
