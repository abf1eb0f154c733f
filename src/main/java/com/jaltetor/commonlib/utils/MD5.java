/*
 * Computes a file's MD5 by streaming it through MessageDigest in 8 KB chunks, so a large file is
 * never held in memory whole.
 */
package com.jaltetor.commonlib.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5 {

    /** The file's MD5 in lower-case hex, or null when it cannot be read. */
    public static String getFileMd5(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x still gives two digits for a negative byte, because Formatter prints a
                // Byte's bits as unsigned; for example, -1 prints as ff.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // Any failure, whether an unreadable file or a missing algorithm, gives null, just as
            // a missing file does.
            return null;
        }
    }
}
