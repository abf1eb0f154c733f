/*
 * Wraps a native library's byte-array routines as String encrypt and decrypt helpers. The static
 * block loads the library when the class is first used, before any native method can be called.
 * Each String method encodes its input and optional extra key as UTF-8, passes them with the
 * algorithm number to its native routine, and decodes the returned bytes as UTF-8; empty or null
 * input, a null native result and a caught exception all give an empty string, never null.
 */
package com.landefen.app.library.security;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.landefen.app.library.util.SoLoader;

import java.io.UnsupportedEncodingException;

public class SecJob {
    /**
     * Algorithm numbers passed unchanged as the last argument of the native calls.
     */
    public static final int ALGORITHM_1 = 1;
    public static final int ALGORITHM_2 = 2;
    public static final int ALGORITHM_3 = 3;
    private static final String TAG = "SecJob";

    public static native byte[] O000000o(Context context, byte[] input, byte[] salt, int algorithm);

    public static native byte[] o000000O(Context context, byte[] input, byte[] salt, int algorithm);

    public static native boolean o000000o(Context context);

    static {
        SoLoader.loadLibrary("marketsec-mk-2345");
    }

    @NonNull
    public static String encrypt(Context context, @NonNull String content, int algorithm) {
        return encrypt(context, content, null, algorithm);
    }

    @NonNull
    public static String encrypt(Context context, @NonNull String content, String extraKey, int algorithm) {
        if (!TextUtils.isEmpty(content)) {
            try {
                byte[] keyBytes = null;
                if (!TextUtils.isEmpty(extraKey)) {
                    keyBytes = extraKey.getBytes("UTF-8");
                }
                byte[] resultBytes = O000000o(context, content.getBytes("UTF-8"), keyBytes, algorithm);
                if (resultBytes != null) {
                    return new String(resultBytes, "UTF-8");
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    @NonNull
    public static String decrypt(Context context, @NonNull String encryptStr, int algorithm) {
        return decrypt(context, encryptStr, null, algorithm);
    }

    @NonNull
    public static String decrypt(final Context context, @NonNull String encryptStr, String extraKey, int algorithm) {
        if (!TextUtils.isEmpty(encryptStr)) {
            try {
                byte[] keyBytes = null;
                if (!TextUtils.isEmpty(extraKey)) {
                    keyBytes = extraKey.getBytes("UTF-8");
                }
                byte[] resultBytes = o000000O(context, encryptStr.getBytes("UTF-8"), keyBytes, algorithm);
                if (resultBytes != null) {
                    return new String(resultBytes, "UTF-8");
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
        return "";
    }
}
