/*
 * Wraps android.util.Log: every level method prints only when isLoggable() is true, that is in
 * debug mode, in a test version or with the stored print flag on. It then passes the same tag and
 * text to LogWriter's default file when isWritable() is true as well. The two flags are read once
 * from MmkvUtils and cached in static fields, and the setters update cache and stored value
 * together. setModes supplies the debug and test overrides, which turn printing and writing on
 * regardless of the stored flags, while logBox pretty-prints JSON to logcat with no gate of its
 * own.
 */
package com.landefen.app.library.util;

import android.text.TextUtils;
import android.util.Log;

import com.landefen.app.support.log.LogWriter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p> 对{@link Log}打印进行封装
 */
public class Logger {
    /**
     * Storage keys under which MmkvUtils keeps the print and write switches; both read as false
     * when absent.
     */
    private static final String LOG_PRINT_ENABLE_KEY = "log_print_enable";
    private static final String LOG_WRITE_ENABLE_KEY = "log_write_enable";
    /**
     * Tag for untagged calls; tagged calls append the caller tag in brackets, so tag "Net" logs as
     * draw2345[Net].
     */
    private static final String DEFAULT_TAG = "draw2345";
    /**
     * Null means the stored flag has not been read yet; the first check loads it and later checks
     * use the cached value.
     */
    private static Boolean writeEnabled;
    private static Boolean printEnabled;
    /**
     * Set through setModes; when either is true, every level method prints and writes whatever the
     * stored flags say.
     */
    private static boolean debugMode = false;
    private static boolean testVersion = false;

    /**
     * A null message is dropped before both logcat and the file; the file receives the same tag
     * and text as logcat.
     */
    public static void logDebug(String log) {
        if (isLoggable()) {
            if (log != null) {
                Log.d(DEFAULT_TAG, log);
                writeLog(DEFAULT_TAG, log);
            }
        }
    }

    public static void logDebugTagged(String tag, String log) {
        if (isLoggable()) {
            if (log != null) {
                Log.d(DEFAULT_TAG + "[" + tag + "]", log);
                writeLog(DEFAULT_TAG + "[" + tag + "]", log);
            }
        }
    }

    public static void logError(String log) {
        if (isLoggable()) {
            if (log != null) {
                Log.e(DEFAULT_TAG, log);
                writeLog(DEFAULT_TAG, log);
            }
        }
    }

    public static void logErrorTagged(String tag, String log) {
        if (isLoggable()) {
            if (log != null) {
                Log.e(DEFAULT_TAG + "[" + tag + "]", log);
                writeLog(DEFAULT_TAG + "[" + tag + "]", log);
            }
        }
    }

    /**
     * Logcat gets the full stack trace of tr, but the file line only gets the message with
     * tr.getMessage() appended after ",throwable:".
     */
    public static void logErrorWithThrowable(String tag, String log, Throwable tr) {
        if (isLoggable()) {
            if (log != null) {
                Log.e(DEFAULT_TAG + "[" + tag + "]", log, tr);
                writeLog(DEFAULT_TAG + "[" + tag + "]", log + ",throwable:" + tr.getMessage());
            }
        }
    }

    public static void logInfo(String log) {
        if (isLoggable()) {
            if (log != null) {
                Log.i(DEFAULT_TAG, log);
                writeLog(DEFAULT_TAG, log);
            }
        }
    }

    public static void logInfoTagged(String tag, String log) {
        if (isLoggable()) {
            if (log != null) {
                Log.i(DEFAULT_TAG + "[" + tag + "]", log);
                writeLog(DEFAULT_TAG + "[" + tag + "]", log);
            }
        }
    }

    /**
     * The values are static and not persisted, so they have to be set again in each process before
     * the overrides apply.
     */
    public static void setModes(boolean debug, boolean test) {
        debugMode = debug;
        testVersion = test;
    }

    public static boolean isPrintEnabled() {
        if (null == printEnabled) {
            printEnabled = MmkvUtils.getDefaultBoolean(LOG_PRINT_ENABLE_KEY, false);
        }
        return printEnabled;
    }

    private static boolean isWriteEnabled() {
        if (null == writeEnabled) {
            writeEnabled = MmkvUtils.getDefaultBoolean(LOG_WRITE_ENABLE_KEY, false);
        }
        return writeEnabled;
    }

    /**
     * Every level method checks this before anything else, so a message reaches the file only when
     * it is also loggable: with the write flag on, printing off and no override, nothing is
     * written.
     */
    public static boolean isLoggable() {
        return debugMode || testVersion || isPrintEnabled();
    }

    public static boolean isWritable() {
        return debugMode || testVersion || isWriteEnabled();
    }

    /**
     * Updates the cache first so the change applies at once without another read, and persists it
     * so the next process loads the same value.
     */
    public static void setPrintEnabled(boolean enabled) {
        printEnabled = enabled;
        MmkvUtils.putDefaultBoolean(LOG_PRINT_ENABLE_KEY, enabled);
    }

    public static void setWriteEnabled(boolean enabled) {
        writeEnabled = enabled;
        MmkvUtils.putDefaultBoolean(LOG_WRITE_ENABLE_KEY, enabled);
    }

    public static void logVerbose(String log) {
        if (isLoggable()) {
            if (log != null) {
                Log.v(DEFAULT_TAG, log);
                writeLog(DEFAULT_TAG, log);
            }
        }
    }

    public static void logVerboseTagged(String tag, String log) {
        if (isLoggable()) {
            if (log != null) {
                Log.v(DEFAULT_TAG + "[" + tag + "]", log);
                writeLog(DEFAULT_TAG + "[" + tag + "]", log);
            }
        }
    }

    public static void logWarn(String log) {
        if (isLoggable()) {
            if (log != null) {
                Log.w(DEFAULT_TAG, log);
                writeLog(DEFAULT_TAG, log);
            }
        }
    }

    public static void logWarnTagged(String tag, String log) {
        if (isLoggable()) {
            if (log != null) {
                Log.w(DEFAULT_TAG + "[" + tag + "]", log);
                writeLog(DEFAULT_TAG + "[" + tag + "]", log);
            }
        }
    }

    /**
     * Called only after a message has passed isLoggable, so writing needs both checks to pass.
     */
    private static void writeLog(String tag, String log) {
        if (isWritable()) {
            LogWriter.writeToDefaultFile(tag, log);
        }

    }

    /**
     * Info level under the tag draw2345[PerfLog], so it follows the same print and write checks.
     */
    public static void logPerf(String content) {
        logInfoTagged("PerfLog", content);
    }

    /**
     * 打印大日志, 包括json
     *
     * @param message 日志
     */
    public static void logBox(String tag, String message, String headString) {
        try {
            String messageString;
            // Text starting with { or [ is parsed as a JSON object or array and re-serialized with
            // four-space indentation; other text is logged as it is, and invalid JSON throws into
            // the catch.
            if (message.startsWith("{")) {
                JSONObject jsonObject = new JSONObject(message);
                messageString = jsonObject.toString(4);
            } else if (message.startsWith("[")) {
                JSONArray jsonArray = new JSONArray(message);
                messageString = jsonArray.toString(4);
            } else {
                messageString = message;
            }
            // A fixed header line opens the block, each content line gets a fixed prefix, and a
            // fixed footer line closes it.
            Log.i(tag, "\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
            String separator = System.getProperty("line.separator");
            // A non-empty headString becomes the first content line; the combined text is split on
            // the system line separator so each line is a separate Log.i call.
            String[] lines = (!TextUtils.isEmpty(headString) ? headString + separator + messageString : messageString).split(separator);
            for (String line : lines) {
                Log.i(tag, "\u2551 " + line);
            }
            Log.i(tag, "\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");

        } catch (Exception e) {
            // On failure, such as invalid JSON, the raw message goes to logErrorTagged, which
            // unlike the rest of logBox is subject to isLoggable and the file write.
            e.printStackTrace();
            logErrorTagged(tag, message);
        }


    }
}
