package com.landefen.app.support.store;

import android.app.Application;
import android.os.Build;

import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The process the app runs in and the per-day folder its log files go to.
 */
public class LogFileStore {
    private static final String MAIN_PROCESS = "com.arti.world";

    /**
     * The current process name: Application.getProcessName() on API 28+, else /proc/self/cmdline.
     */
    public static String getProcessName() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        try (FileInputStream in = new FileInputStream("/proc/self/cmdline")) {
            // cmdline holds the name, a NUL and then the arguments, so only the bytes up to the
            // first NUL are kept. A name longer than 256 bytes is cut short.
            byte[] buffer = new byte[256];
            int length = in.read(buffer);
            int end = 0;
            // On an empty file read returns -1, the loop does not run, and the name is "".
            while (end < length && buffer[end] != 0) {
                end++;
            }
            return new String(buffer, 0, end).trim();
        } catch (Exception e) {
            // An unreadable file gives "", which never equals MAIN_PROCESS.
            return "";
        }
    }

    /**
     * True in the app's main process, whose name is the package name.
     */
    public static boolean shouldInitialize() {
        return MAIN_PROCESS.equals(getProcessName());
    }

    /**
     * The per-day folder name, such as 2024-05-01.
     */
    public static String currentDirName() {
        // Uses the device's time zone, so the folder changes at local midnight.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }
}
