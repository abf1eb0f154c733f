package com.landefen.app.support.log;

import android.content.Context;

import com.landefen.app.library.util.AppContextHolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes log lines ("time tag: message") to files under the app's private log folder.
 */
public final class LogWriter {
    /** The log folder: files/logs of the app, or the temp folder before the app has a context. */
    public static String logRootDir = defaultRoot();

    /**
     * 512 KB, so one alternating log takes about 1 MB on disk, plus the line that crossed the
     * limit.
     */
    private static final long ALTERNATE_MAX_BYTES = 512 * 1024;

    private LogWriter() {
    }

    /** Writes to dir/fileName, appending or replacing the file. */
    public static synchronized void writeToFile(String tag, String msg, String dir, String fileName, boolean append) {
        File folder = new File(dir);
        // A folder that cannot be made drops the line silently.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return;
        }
        try {
            // one write call, so a reader never finds the file created but still empty
            Files.write(new File(folder, fileName).toPath(), line(tag, msg).getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                    append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException ignored) {
            // a log that cannot be written is dropped
        }
    }

    /** Appends to dir/fileName; a null name means the day's file, log_yyyy-MM-dd.txt. */
    public static void writeAt(String tag, String msg, String dir, String fileName) {
        writeToFile(tag, msg, dir, fileName != null ? fileName : dayFileName(), true);
    }

    /**
     * Appends to dir/fileName while it is under 512 KB; a full file becomes fileName.bak
     * (replacing the older one) and a new file is begun, so two files alternate.
     */
    public static synchronized void writeAtAlternate(String tag, String msg, String dir, String fileName) {
        File file = new File(dir, fileName);
        // A file that does not exist has length 0, so the first write never rolls it.
        if (file.length() >= ALTERNATE_MAX_BYTES) {
            File backup = new File(dir, fileName + ".bak");
            // The older backup goes first, so the rename does not meet an existing file.
            backup.delete();
            file.renameTo(backup);
        }
        // The line that crossed the limit stays in the file that becomes the backup; the next line
        // starts the new file.
        writeToFile(tag, msg, dir, fileName, true);
    }

    /** Appends to the day's file in the log folder. */
    public static void writeToDefaultFile(String tag, String msg) {
        writeAt(tag, msg, logRootDir, null);
    }

    private static String line(String tag, String msg) {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe and dayFileName
        // runs outside the lock. Locale.US keeps the digits ASCII whatever the device language.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        return time + " " + tag + ": " + msg + "\n";
    }

    private static String dayFileName() {
        return "log_" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + ".txt";
    }

    private static String defaultRoot() {
        Context context = AppContextHolder.getContext();
        // Fixed when the class loads: without a context at that moment, logs go to the temp folder
        // until logRootDir is set.
        File base = context != null ? context.getFilesDir() : new File(System.getProperty("java.io.tmpdir"));
        return new File(base, "logs").getPath();
    }
}
