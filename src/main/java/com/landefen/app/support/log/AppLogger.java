/*
 * Static logging facade over android.util.Log, plus file output through LogWriter. The level
 * methods (verbose, warn, info, debug, error) log only while the static enabled flag is true. The
 * write*Log methods build the path logRootDir/category/currentDirName and hand the write to
 * ThreadUtils.execute, whether or not enabled is set, and echo to logcat only when it is. The
 * logTo* methods call LogWriter directly. Passing true for appendCallerInfo adds the class,
 * method, file, line and thread of the code that called the public method.
 */
package com.landefen.app.support.log;

import android.text.format.Time;
import android.util.Log;

import com.landefen.app.library.util.AppContextHolder;
import com.landefen.app.support.GlobalConfig;
import com.landefen.app.support.store.LogFileStore;
import com.landefen.app.thread.ThreadUtils;

import java.io.File;
import java.util.Random;

/**
 * App logger
 */
public class AppLogger {

    /**
     * Category folder names under LogWriter.logRootDir; each write*Log method adds a
     * LogFileStore.currentDirName() subfolder below its category.
     */
    public final static String eventLogDir = "event_log";
    public final static String errorLogDir = "error_log";

    /**
     * These categories are reached only through this class's write and *File methods.
     */
    private final static String magicianErrorLogDir = "magician_error_log";
    private final static String magicianEventLogDir = "magician_event_log";

    private final static String jsonSyntaxExceptionLogDir = "json_syntax_exception_log";

    /**
     * Public and mutable, so assigning it switches every gated method at once. Its starting value
     * is debugMode as it stood when AppLogger first loaded, so GlobalConfig must be set before the
     * first log call.
     */
    public static boolean enabled = GlobalConfig.debugMode;

    /**
     * Always logs at error level, with the full stack trace after two spaces; a null text becomes
     * an empty prefix.
     */
    public static void errorWithThrowable(String tag, Throwable tr, String text, Object... args) {
        if (!enabled) {
            return;
        }
        // When the caller passes no extra arguments, args is an empty array, not null, so text
        // still goes through String.format and a literal % must be written as %%.
        if (args != null && text != null) {
            text = String.format(text, args);
        }
        Log.e(tag, (text != null ? text : "") + "  " + Log.getStackTraceString(tr));
    }

    // Appends the caller's location and the current thread name
    private static String appendCallerInfo(String message, boolean appendCallerInfo) {
        if (!appendCallerInfo) {
            return message;
        }
        // Index 4 relies on a fixed call depth: the first entries are the stack-capture frames,
        // then this method, then the single AppLogger method that called it, so entry 4 is the
        // code that called that public method. Routing the call through one more AppLogger layer
        // would point at the wrong frame.
        StackTraceElement callerInfo = Thread.currentThread().getStackTrace()[4];
        // For example, message "saved" becomes "saved", then a newline and carriage return, then
        // something like "com.x.Foo.bar(Foo.java:42) / Thread:main".
        return String.format("%s\n\r%s", message, callerInfo.getClassName() + "." + callerInfo.getMethodName() +  "(" + callerInfo.getFileName() + ":" + callerInfo.getLineNumber() + ")" + " / Thread:" + Thread.currentThread().getName());
    }

    // verbose

    public static void verbose(Object message) {
        verbose(message, false);
    }

    /**
     * Tagless overloads log under AppContextHolder.getLogTag(), and String.valueOf turns a null
     * message into "null" instead of failing.
     */
    public static void verbose(Object message, boolean appendCallerInfo) {
        if (enabled) {
            Log.v(AppContextHolder.getLogTag(), appendCallerInfo(String.valueOf(message), appendCallerInfo));
        }
    }

    public static void verbose(String tag, Object message) {
        verbose(tag, message, false);
    }

    public static void verbose(String tag, Object message, boolean appendCallerInfo) {
        if (enabled) {
            Log.v(tag, appendCallerInfo(String.valueOf(message), appendCallerInfo));
        }
    }

    public static void verbose(String tag, Object message, Throwable tr) {
        verbose(tag, message, tr, false);
    }

    /**
     * The Throwable goes to Log.v as its own argument, so logcat prints its stack trace after the
     * message.
     */
    public static void verbose(String tag, Object message, Throwable tr, boolean appendCallerInfo) {
        if (enabled) {
            Log.v(tag, appendCallerInfo(String.valueOf(message), appendCallerInfo), tr);
        }
    }

    /**
     * The same String.format rule as errorWithThrowable applies: with no params, the format string
     * is still formatted. These *Format methods never add caller info.
     */
    public static void verboseFormat(final String tag, final String format, final Object... params) {
        if (!enabled) {
            return;
        }
        String text = format;
        if (params != null) {
            text = String.format(format, params);
        }
        Log.v(tag, appendCallerInfo(text, false));
    }

    // warn

    public static void warn(Object message) {
        warn(message, false);
    }

    public static void warn(Object message, boolean appendCallerInfo) {
        if (enabled) {
            Log.w(AppContextHolder.getLogTag(), appendCallerInfo(String.valueOf(message), appendCallerInfo));
        }
    }

    public static void warn(String tag, Object message) {
        warn(tag, message, false);
    }

    public static void warn(String tag, Object message, boolean appendCallerInfo) {
        if (enabled) {
            Log.w(tag, appendCallerInfo(String.valueOf(message), appendCallerInfo));
        }
    }

    public static void warn(String tag, Object message, Throwable tr) {
        warn(tag, message, tr, false);
    }

    public static void warn(String tag, Object message, Throwable tr, boolean appendCallerInfo) {
        if (enabled) {
            Log.w(tag, appendCallerInfo(String.valueOf(message), appendCallerInfo), tr);
        }
    }

    public static void warnFormat(final String tag, final String format, final Object... params) {
        if (!enabled) {
            return;
        }
        String text = format;
        if (params != null) {
            text = String.format(format, params);
        }
        Log.w(tag, appendCallerInfo(text, false));
    }

    // error

    public static void writeErrorLog(final String tag, final Object message, final boolean appendCallerInfo){
        // Caller info is taken here, on the caller's thread.
        final String text = appendCallerInfo(String.valueOf(message), appendCallerInfo);
        // Only the file write and the logcat echo are deferred. text was already built on the
        // calling thread because the caller frame at stack index 4 exists only there; inside the
        // task, the stack belongs to whatever thread ThreadUtils runs it on.
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                // The directory is resolved when the task runs, not when the log call was made.
                String dir = LogFileStore.currentDirName();
                String logDir = LogWriter.logRootDir + File.separator + errorLogDir + File.separator + dir;
                Time t = new Time();
                t.setToNow();
                // The name is error_ plus local time as year-month-day_hour:minute:second, a
                // random 0 to 9999 with no separator, and .txt. The random part makes a clash
                // between two logs in the same second less likely, but doesn't rule it out.
                String fileName = "error_" + t.format("%Y-%m-%d_%H:%M:%S") + new Random().nextInt(10000) + ".txt";
                LogWriter.writeToFile(tag, text, logDir, fileName, false);
                // The file is written regardless of enabled; only this logcat echo depends on it,
                // and it logs the raw message without any caller info added to the file.
                if (enabled) {
                    info(tag, message);
                }
            }
        });
    }

    public static void writeErrorLog(final String tag, final Object message){
        writeErrorLog(tag, message, false);
    }

    /**
     * Like writeErrorLog without the caller-info option, but written under magician_error_log.
     */
    public static void writeMagicianErrorLog(final String tag, final Object message){
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                String dir = LogFileStore.currentDirName();
                String logDir = LogWriter.logRootDir + File.separator + magicianErrorLogDir + File.separator + dir;
                Time t = new Time();
                t.setToNow();
                String fileName = "error_" + t.format("%Y-%m-%d_%H:%M:%S") + new Random().nextInt(10000) + ".txt";
                LogWriter.writeToFile(tag, String.valueOf(message), logDir, fileName, false);
                if (enabled) {
                    info(tag, message);
                }
            }
        });
    }

    /**
     * Event variant under magician_event_log; its file names also start with error_.
     */
    public static void writeMagicianEventLog(final String tag, final Object message) {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                String dir = LogFileStore.currentDirName();
                String logDir = LogWriter.logRootDir + File.separator + magicianEventLogDir + File.separator + dir;
                Time t = new Time();
                t.setToNow();
                String fileName = "error_" + t.format("%Y-%m-%d_%H:%M:%S") + new Random().nextInt(10000) + ".txt";
                LogWriter.writeToFile(tag, String.valueOf(message), logDir, fileName, false);
                if (enabled) {
                    info(tag, message);
                }
            }
        });
    }


    public static void writeEventLog(final String tag, final Object message){
        writeEventLog(tag, message, false);
    }

    /**
     * The same steps as writeErrorLog, but under event_log.
     */
    public static void writeEventLog(final String tag, final Object message, final boolean appendCallerInfo){
        final String text = appendCallerInfo(String.valueOf(message), appendCallerInfo);
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                String dir = LogFileStore.currentDirName();
                String logDir = LogWriter.logRootDir + File.separator + eventLogDir + File.separator + dir;
                Time t = new Time();
                t.setToNow();
                String fileName = "error_" + t.format("%Y-%m-%d_%H:%M:%S") + new Random().nextInt(10000) + ".txt";
                LogWriter.writeToFile(tag, text, logDir, fileName, false);
                if (enabled) {
                    info(tag, message);
                }
            }
        });
    }

    /**
     * Returns the category's root folder, above the per-directory subfolders the writers create;
     * new File only builds a path and touches nothing on disk.
     */
    public static File jsonSyntaxExceptionLogFile() {
        String logDir = LogWriter.logRootDir + File.separator + jsonSyntaxExceptionLogDir;
        return new File(logDir);
    }

    public static File magicianErrorLogFile() {
        String logDir = LogWriter.logRootDir + File.separator + magicianErrorLogDir;
        return new File(logDir);
    }

    public static File magicianEventLogFile() {
        String logDir = LogWriter.logRootDir + File.separator + magicianEventLogDir;
        return new File(logDir);
    }

    /**
     * Unlike the other writers, this has no logcat echo and no enabled check at all; the message
     * only goes to the file.
     */
    public static void writeJsonSyntaxLog(final String tag, final String message){
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                String dir = LogFileStore.currentDirName();
                String logDir = LogWriter.logRootDir + File.separator + jsonSyntaxExceptionLogDir + File.separator + dir;
                Time t = new Time();
                t.setToNow();
                String fileName = "error_" + t.format("%Y-%m-%d_%H:%M:%S") + new Random().nextInt(10000) + ".txt";
                LogWriter.writeToFile(tag, message, logDir, fileName, false);
            }
        });
    }

    // info

    public static void info(Object message) {
        info(message, false);
    }

    public static void info(Object message, boolean appendCallerInfo) {
        if (enabled) {
            Log.i(AppContextHolder.getLogTag(), appendCallerInfo(String.valueOf(message), appendCallerInfo));
        }
    }

    public static void info(String tag, Object message) {
        info(tag, message, false);
    }

    public static void info(String tag, Object message, boolean appendCallerInfo) {
        if (enabled) {
            Log.i(tag, appendCallerInfo(String.valueOf(message), appendCallerInfo));
        }
    }

    public static void info(String tag, Object message, Throwable tr) {
        info(tag, message, tr, false);
    }

    public static void info(String tag, Object message, Throwable tr, boolean appendCallerInfo) {
        if (enabled) {
            Log.i(tag, appendCallerInfo(String.valueOf(message), appendCallerInfo), tr);
        }
    }

    public static void infoFormat(final String tag, final String format, final Object... params) {
        if (!enabled) {
            return;
        }
        String text = format;
        if (params != null) {
            text = String.format(format, params);
        }
        Log.i(tag, appendCallerInfo(text, false));
    }

    // debug

    public static void debug(Object message) {
        debug(message, false);
    }

    public static void debug(Object message, boolean appendCallerInfo) {
        if (enabled) {
            Log.d(AppContextHolder.getLogTag(), appendCallerInfo(String.valueOf(message), appendCallerInfo));
        }
    }

    public static void debug(String tag, Object message) {
        debug(tag, message, false);
    }

    public static void debug(String tag, Object message, boolean appendCallerInfo) {
        if (enabled) {
            Log.d(tag, appendCallerInfo(String.valueOf(message), appendCallerInfo));
        }
    }

    public static void debug(String tag, Object message, Throwable tr) {
        debug(tag, message, tr, false);
    }

    public static void debug(String tag, Object message, Throwable tr, boolean appendCallerInfo) {
        if (enabled) {
            Log.d(tag, appendCallerInfo(String.valueOf(message), appendCallerInfo), tr);
        }
    }

    public static void debugFormat(final String tag, final String format, final Object... params) {
        if (!enabled) {
            return;
        }
        String text = format;
        if (params != null) {
            text = String.format(format, params);
        }
        Log.d(tag, appendCallerInfo(text, false));
    }

    // error

    public static void error(Object message) {
        error(message, false);
    }

    public static void error(Object message, boolean appendCallerInfo) {
        if (enabled) {
            Log.e(AppContextHolder.getLogTag(), appendCallerInfo(String.valueOf(message), appendCallerInfo));
        }
    }

    // Logs at verbose level
    public static void errorFormat(final String tag, final String format, final Object... params) {
        if (!enabled) {
            return;
        }
        String text = format;
        if (params != null) {
            text = String.format(format, params);
        }
        Log.v(tag, appendCallerInfo(text, false));
    }

    public static void error(String tag, Object message) {
        error(tag, message, false);
    }

    public static void error(String tag, Object message, Throwable tr) {
        error(tag, message, tr, false);
    }

    public static void error(String tag, Object message, Throwable tr, boolean appendCallerInfo) {
        if (enabled) {
            Log.e(tag, appendCallerInfo(String.valueOf(message), appendCallerInfo), tr);
        }
    }

    public static void error(String tag, Object message, boolean appendCallerInfo) {
        if (enabled) {
            Log.e(tag, appendCallerInfo(String.valueOf(message), appendCallerInfo));
        }
    }

    public static void errorStackTrace(String tag, Throwable throwable) {
        if (!enabled) {
            return;
        }
        Log.e(tag, Log.getStackTraceString(throwable));
    }

    /**
     * Not gated by enabled; passes a null file name to LogWriter.writeAt, leaving the naming to
     * it.
     */
    public static void logToPath(final String tag, final Object message, final String dir) {
        logToPath(tag, message, dir, false);
    }

    public static void logToPath(final String tag, final Object message, final String dir,
                                  final boolean appendCallerInfo) {
        LogWriter.writeAt(tag, appendCallerInfo(String.valueOf(message), appendCallerInfo), dir, null);
    }

    public static void logToFileAt(final String tag, final Object message, final String dir,
                                  final String fileName){
        logToFileAt(tag, message, dir, fileName, false);
    }

    /**
     * Writes to a directory and file name chosen by the caller through LogWriter.writeAt, also
     * regardless of enabled.
     */
    public static void logToFileAt(final String tag, final Object message, final String dir,
                                  final String fileName, final boolean appendCallerInfo){
        LogWriter.writeAt(tag, appendCallerInfo(String.valueOf(message), appendCallerInfo), dir, fileName);
    }

    public static void logToFileAtAlternate(final String tag, final Object message, final String dir,
                                            final String fileName){
        logToFileAtAlternate(tag, message, dir, fileName, false);
    }

    /**
     * Takes the same arguments as logToFileAt but goes through LogWriter.writeAtAlternate instead.
     */
    public static void logToFileAtAlternate(final String tag, final Object message, final String dir,
                                            final String fileName, final boolean appendCallerInfo){
        LogWriter.writeAtAlternate(tag, appendCallerInfo(String.valueOf(message), appendCallerInfo), dir, fileName);
    }


    public static void logToFile(Object message) {
    	logToFile(message, false);
    }

    /**
     * Gated by enabled; writes to LogWriter's default file under the app-wide tag.
     */
    public static void logToFile(Object message, boolean appendCallerInfo) {
        if (enabled) {
            LogWriter.writeToDefaultFile(AppContextHolder.getLogTag(), appendCallerInfo(String.valueOf(message), appendCallerInfo));
        }
    }

    public static void logToFileTagged(String tag, Object message) {
    	logToFileTagged(tag, message, false);
    }

    /**
     * Same as logToFile, but with a tag supplied by the caller.
     */
    public static void logToFileTagged(String tag, Object message, boolean appendCallerInfo) {
        if (enabled) {
        	LogWriter.writeToDefaultFile(tag, appendCallerInfo(String.valueOf(message), appendCallerInfo));
        }
    }

    public static void logToFileUnconditional(String tag, Object message) {
    	logToFileUnconditional(tag, message, false);
    }

    /**
     * The only default-file writer that ignores enabled, so it writes even when logging is
     * switched off.
     */
    public static void logToFileUnconditional(String tag, Object message, boolean appendCallerInfo) {
    	LogWriter.writeToDefaultFile(tag, appendCallerInfo(String.valueOf(message), appendCallerInfo));
    }
}
