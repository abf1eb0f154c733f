package com.galdetix.fasth5.core.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class StreamUtil {
    private StreamUtil() {
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it; trim drops surrounding white space (the
     * line break after an md5 value).
     */
    public static String readString(InputStream in, boolean trim) throws IOException {
        // The try-with-resources closes the caller's stream too, also when a read throws.
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // Decoding once at the end keeps a multi-byte UTF-8 character that is split across two
            // reads intact.
            String text = new String(out.toByteArray(), StandardCharsets.UTF_8);
            return trim ? text.trim() : text;
        }
    }
}
