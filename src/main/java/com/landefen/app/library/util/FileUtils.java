/*
 * Reads a whole file into memory, answering null instead of throwing, and reports a file's size,
 * throwing when the path is not a regular file.
 */
package com.landefen.app.library.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * File reads.
 */
public final class FileUtils {
    private FileUtils() {
    }

    /** The file's bytes, or null when it cannot be read. */
    public static byte[] getFileBytes(String path) {
        // A null path gives null without touching the file system.
        return path == null ? null : readFileToBytes(new File(path));
    }

    public static byte[] readFileToBytes(File file) {
        try {
            // The whole file is read at once; an IOException such as a missing file gives null.
            return file == null ? null : Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return null;
        }
    }

    public static long getFileSize(File file) throws IOException {
        if (file == null || !file.isFile()) {
            // Null, a directory or a missing path all throw; a null file shows as "null" in the
            // message.
            throw new IOException("not a file: " + file);
        }
        return file.length();
    }
}
