package com.zendevan.util;

import android.text.TextUtils;

public class TokenUtils {
    /**
     * The login token in a cookie string: the value of its "I" cookie ("I=token; path=/"), or the
     * whole string when it holds no such cookie.
     */
    public static String getToken(String cookie) {
        if (TextUtils.isEmpty(cookie)) {
            return "";
        }
        // Example: "a=1; I=abc; path=/" gives "abc", "abc" gives "abc", and "I=" gives an empty
        // token.
        for (String part : cookie.split(";")) {
            String pair = part.trim();
            if (pair.startsWith("I=")) {
                return pair.substring(2);
            }
        }
        return cookie.trim();
    }
}
