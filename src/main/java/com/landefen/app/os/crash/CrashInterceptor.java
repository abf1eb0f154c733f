/*
 * Holds an optional app-level exception callback and the rule for which throwables count as
 * ignorable. LooperLoopRunnable consults both after catching anything that escapes the main
 * looper. startMainLooperGuard posts that runnable to the main thread, where it takes over the
 * message loop.
 */
package com.landefen.app.os.crash;

import android.os.Handler;
import android.os.Looper;
import android.view.InflateException;

import androidx.annotation.NonNull;

public class CrashInterceptor {

    public interface UnCaughtExceptionHandler {
        public boolean onHandleException(@NonNull Throwable e);
    }

    static UnCaughtExceptionHandler handler;

    /**
     * Returns true for inflate errors, out-of-memory errors, a message starting with the
     * activity-start failure text, or a message containing the wrong-thread view access text. A
     * null throwable gives false.
     */
    public static boolean isIgnorableCrash(Throwable e) {
        if (e == null) return false;
        return e instanceof InflateException
                || e instanceof OutOfMemoryError
                || (e.getMessage() != null && e.getMessage().startsWith("Unable to start activity"))
                || ((e.getMessage() != null && e.getMessage().contains("Only the original thread that created a view hierarchy can touch its views")));
    }

    public static void startMainLooperGuard() {
        new Handler(Looper.getMainLooper()).post(LooperLoopRunnable.INSTANCE);
    }

    public static void setUncaughtExceptionHandler(UnCaughtExceptionHandler handler) {
        CrashInterceptor.handler = handler;
    }
}
