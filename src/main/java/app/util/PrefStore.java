/*
 * Wraps one private SharedPreferences file for boolean flags. init must run first, and it keeps
 * the application context's preferences so that later calls hold no activity.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The permission SDK's preferences. Until init runs, reads give the default and writes are
 * dropped.
 */
public class PrefStore {
    private static final String NAME = "epermission_prefs";
    private static SharedPreferences preferences;

    public static void init(Context context) {
        if (context != null) {
            preferences = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
        }
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return preferences == null ? defaultValue : preferences.getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        // apply saves asynchronously, but the new value can be read back at once.
        if (preferences != null) {
            preferences.edit().putBoolean(key, value).apply();
        }
    }
}
