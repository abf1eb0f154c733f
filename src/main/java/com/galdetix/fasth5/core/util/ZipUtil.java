/*
 * Unpacks a zip stream into a folder and deletes file trees, using plain java.io calls. unzip
 * resolves each entry against the canonical target folder before writing it, and stops at the
 * first entry that escapes it, leaving files already written in place. delete walks a tree depth
 * first, so each folder is emptied before it is removed.
 */
package com.galdetix.fasth5.core.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ZipUtil {
    private ZipUtil() {
    }

    /**
     * Unpacks the zip stream into outDir and closes it. An entry that would land outside outDir
     * fails the whole unzip.
     */
    public static boolean unzip(InputStream in, String outDir) {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            File root = new File(outDir).getCanonicalFile();
            byte[] buffer = new byte[8192];
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File file = new File(root, entry.getName()).getCanonicalFile();
                // The added separator keeps a sibling such as out-old from passing as inside out.
                // An entry that resolves to the root itself also fails this test and ends the
                // unzip.
                if (!file.getPath().startsWith(root.getPath() + File.separator)) {
                    Logger.error("ZipUtil", "entry outside the target folder: " + entry.getName());
                    return false;
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // An archive may list a file without listing its folders, so the parent is made
                // here before writing.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    // read returns -1 at the end of the current entry, so this loop copies one
                    // entry and the next getNextEntry moves on.
                    for (int n; (n = zip.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            Logger.error("ZipUtil", "unzip failed: " + e);
            return false;
        }
    }

    /** Deletes a file or a folder with everything in it. */
    public static void delete(String path) {
        delete(new File(path));
    }

    private static void delete(File file) {
        // listFiles is null for a plain file or a missing path, which stops the recursion.
        // Children go first because a folder must be empty before delete can remove it.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
