/*
 * Stand-in for MMKV (com.tencent.mmkv): its native library is built for Android only and cannot load
 * under Robolectric. Each store id keeps its values for real in its own SharedPreferences file.
 */
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;

public class MMKV {
    private static final String DEFAULT_ID = "mmkv.default";
    private static Context appContext;

    private final SharedPreferences prefs;

    private MMKV(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /** Returns the folder the stores live in. */
    public static String initialize(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // This stub gives the app's shared_prefs folder. MMKV's initialize instead returns its own
        // root folder, which is an mmkv directory under the files directory.
        return appContext.getFilesDir().getParent() + "/shared_prefs";
    }

    public static MMKV defaultMMKV() {
        return mmkvWithID(DEFAULT_ID);
    }

    public static MMKV mmkvWithID(String mmapID) {
        if (appContext == null) {
            throw new IllegalStateException("You should Call MMKV.initialize() first.");
        }
        return new MMKV(currentContext().getSharedPreferences("mmkv." + mmapID, Context.MODE_PRIVATE));
    }

    /** The running Application (a host may run several in turn in one process), else the one given. */
    private static Context currentContext() {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (app != null) {
                return (Context) app;
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // keep the context given to initialize
        }
        return appContext;
    }

    /**
     * Every encode overload in this stub returns true, and apply() writes to disk later. MMKV's
     * encode instead returns whether its native write succeeded.
     */
    public boolean encode(String key, int value) {
        prefs.edit().putInt(key, value).apply();
        return true;
    }

    public boolean encode(String key, long value) {
        prefs.edit().putLong(key, value).apply();
        return true;
    }

    public boolean encode(String key, float value) {
        prefs.edit().putFloat(key, value).apply();
        return true;
    }

    public boolean encode(String key, double value) {
        prefs.edit().putLong(key, Double.doubleToRawLongBits(value)).apply();
        return true;
    }

    public boolean encode(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
        return true;
    }

    public boolean encode(String key, String value) {
        prefs.edit().putString(key, value).apply();
        return true;
    }

    public int decodeInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public long decodeLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public float decodeFloat(String key, float defaultValue) {
        return prefs.getFloat(key, defaultValue);
    }

    public double decodeDouble(String key, double defaultValue) {
        return prefs.contains(key) ? Double.longBitsToDouble(prefs.getLong(key, 0L)) : defaultValue;
    }

    public boolean decodeBool(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public String decodeString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public boolean containsKey(String key) {
        return prefs.contains(key);
    }

    public void removeValueForKey(String key) {
        prefs.edit().remove(key).apply();
    }
}
