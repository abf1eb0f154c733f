/*
 * Wraps the process-wide uncaught-exception handler that exists when this object is constructed.
 * On each crash it saves the trimmed stack trace in shared preferences. When the same trace
 * repeats back to back, it sets a reset flag in a second preferences file. It may rewrap a null
 * pointer exception, attaches the CrashExtraInfo text as a suppressed throwable on API 19 and
 * above, and then hands the throwable to the captured handler. If no handler existed at
 * construction, crashes pass through this class without any of these steps.
 */
package com.landefen.app.os.crash;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.landefen.app.os.ActivityMonitor;
import com.landefen.app.os.CrashExtraInfo;

public class CrashHandlerWrapper implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandlerWrapper";

    /**
     * Counts constructor calls across the whole process.
     */
    public static int instanceCount;

    private static final String CRASH_PREFS_NAME = "com.market2345.sp.crash";
    private static final String  LAST_CRASH_KEY = "com.market2345.sp.key.crash_last";
    /**
     * Public so other code can open this file. RESET_KEY becomes true only when two crashes in a
     * row have identical traces.
     */
    public static final String REPEAT_PREFS_NAME = "com.market2345.sp.crash_repeat";
    public static final String RESET_KEY = "com.market2345.sp.key.crash_reset";

    private SharedPreferences crashPrefs;
    private SharedPreferences repeatPrefs;

    private Thread.UncaughtExceptionHandler defaultHandler;  //系统默认的UncaughtException处理类

    public CrashHandlerWrapper() {
        instanceCount++;

        // The handler is captured once, here. The wrapper must be built before it is installed as
        // the default handler; otherwise it would capture itself and delegate to itself.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (defaultHandler != null) {
            // Both preference files are opened lazily on the first crash, using the context held
            // by ActivityMonitor.
            if(crashPrefs == null) {
                crashPrefs = ActivityMonitor.getContext().getSharedPreferences(CRASH_PREFS_NAME, Context.MODE_PRIVATE);
            }

            String lastCrash = crashPrefs.getString(LAST_CRASH_KEY, "");
            String currentCrash = Log.getStackTraceString(ex).trim();
            // Example: crash A followed by crash A keeps A stored and sets the reset flag, while
            // crash A followed by crash B overwrites the stored trace with B and leaves the flag
            // alone. commit() is synchronous, so the write is done before delegation can end the
            // process.
            if(lastCrash.equals(currentCrash)) {
                if(repeatPrefs == null) {
                    repeatPrefs = ActivityMonitor.getContext().getSharedPreferences(REPEAT_PREFS_NAME, Context.MODE_PRIVATE);
                }
                repeatPrefs.edit().putBoolean(RESET_KEY, true).commit();
            } else {
                crashPrefs.edit().putString(LAST_CRASH_KEY, currentCrash).commit();
            }

            String extraInfo = CrashExtraInfo.get();
            // Only a NullPointerException whose trace contains the checked prefix is rewrapped,
            // and the original stays reachable as the cause.
            if(!TextUtils.isEmpty(currentCrash) && currentCrash.contains("com.market2345") && ex instanceof NullPointerException) {
                ex = new MarketNullPointerException("MarketNullPointerException", ex);
            }

            // Throwable.addSuppressed exists only from API 19, so older devices get the throwable
            // without the extra info.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                ex.addSuppressed(new Throwable(extraInfo));
                defaultHandler.uncaughtException(thread, ex);
            } else {
                defaultHandler.uncaughtException(thread, ex);
            }
        }
    }

}
