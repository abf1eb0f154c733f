/*
 * Gives a file's length in bytes, or 0 for null, missing or directory paths.
 */
package com.zendevan.library1.util;

import java.io.File;

public class FileUtils {
    public static long getFileSize(File file) {
        return file != null && file.isFile() ? file.length() : 0;
    }
}
