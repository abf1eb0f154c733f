package com.landefen.app.library.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date formatting.
 */
public final class DateUtils {
    private DateUtils() {
    }

    /** The time in millis as text in the pattern, in the default time zone. */
    public static String format(long timeMillis, String pattern) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timeMillis));
    }
}
