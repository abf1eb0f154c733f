/*
 * Builds a Uri for a file: from API 24 a FileProvider content Uri whose authority is the package
 * name plus ".share_file", earlier a plain file Uri.
 */
package com.landefen.app.library.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

public class FileUriUtils {
    public static final String AUTHORITY_SUFFIX = ".share_file";

    private static String getShareAuthority(Context ctx) {
        if (ctx == null) {
            return "";
        }

        return ctx.getPackageName() + AUTHORITY_SUFFIX;
    }

    public static Uri getUri(Context ctx, File file) {
        if (ctx == null || file == null) {
            return null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(ctx, getShareAuthority(ctx), file);
        }

        return Uri.fromFile(file);
    }

    /**
     * Unlike the File overload, this catches exceptions, such as a null path or getUriForFile
     * rejecting the file, and returns null.
     */
    public static Uri getUri(Context ctx, String filePath) {
        try {
            return getUri(ctx, new File(filePath));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
