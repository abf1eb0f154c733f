/*
 * Reads and writes string values in the fast_h5 preferences file; a null context reads as null and
 * drops the write.
 */
package com.galdetix.fasth5.core.util;

import android.content.Context;

/**
 * Small string store of the SDK (Last-Modified values and cached config bodies), in SharedPreferences.
 */
public final class KeyValueStore {
    private static final String NAME = "fast_h5";

    private KeyValueStore() {
    }

    public static String get(Context context, String key) {
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, null);
    }

    public static void put(Context context, String key, String value) {
        if (context == null) {
            return;
        }
        // apply writes to disk asynchronously, so a get right after a put still sees the new
        // value.
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
