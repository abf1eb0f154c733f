package com.landefen.app.library.util;

import android.content.Context;

/**
 * The app's User-Agent, built once by UserAgentHelper from AppContextHolder's identity.
 */
public final class UserAgentHelper2 {
    private static volatile String userAgent;

    private UserAgentHelper2() {
    }

    /** "" until AppContextHolder has a context. */
    public static String getUserAgent() {
        if (userAgent == null) {
            Context context = AppContextHolder.getContext();
            if (context == null) {
                return "";
            }
            userAgent = UserAgentHelper.getUserAgent(context, AppContextHolder.getPackageName(),
                    AppContextHolder.getVersionName(), AppContextHolder.getVersionCode());
        }
        return userAgent;
    }
}
