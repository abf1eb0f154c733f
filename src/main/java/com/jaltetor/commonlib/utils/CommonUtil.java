package com.jaltetor.commonlib.utils;

import android.app.Application;
import android.content.Context;

/**
 * Holds the host's Application, set when the SDK is initialised.
 */
public class CommonUtil {
    private static Application application;

    public static void init(Application app) {
        application = app;
    }

    /**
     * This is null until init has been called.
     */
    public static Application getApplication() {
        return application;
    }

    /**
     * This is the same Application object, handed out as a Context.
     */
    public static Context getContext() {
        return application;
    }
}
