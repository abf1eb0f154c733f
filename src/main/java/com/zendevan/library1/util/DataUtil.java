/*
 * Reads and writes the user center's values in a private SharedPreferences file. Writes use apply,
 * so the in-memory values change at once while saving to disk happens in the background.
 */
package com.zendevan.library1.util;

import android.content.Context;
import android.content.SharedPreferences;

/** The user center's own stored values (SharedPreferences "usercenter"). */
public class DataUtil {
    private static final String NAME = "usercenter";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void setStringToSharedPre(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void setBooleanToSharedPre(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /** The stored string, or "" when there is none. */
    public static String getSharePreData(Context context, String key) {
        // Only this reader handles a null context, returning ""; the writers expect a non-null
        // context.
        return context == null ? "" : prefs(context).getString(key, "");
    }

    /**
     * All the keys are removed in one edit and applied together; with no keys, the apply changes
     * nothing.
     */
    public static void remove(Context context, String... keys) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.apply();
    }
}
