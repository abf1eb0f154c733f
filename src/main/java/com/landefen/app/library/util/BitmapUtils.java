package com.landefen.app.library.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static helpers that convert between Bitmap, Drawable, byte arrays, Base64 strings and files.
 * Failures are printed and turned into an empty string, null or zero instead of being thrown.
 */
public class BitmapUtils {


    /**
     * BitmapToBase64
     *
     * @param bitmap
     *            bitmap
     * @return Base64 encoded string for the given bitmap
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return "";
        }

        String base64 = "";
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // PNG is lossless, so the quality argument 100 has no effect on the output. Any bitmap
            // config is encoded, and alpha is kept.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            baos.flush();
            // Flag 0 is Base64.DEFAULT, which inserts line breaks into long output. Decoders on
            // the other end must accept wrapped text.
            base64 = Base64.encodeToString(baos.toByteArray(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                baos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // This returns "" both for a null bitmap and for a failed encode, so callers cannot tell
        // the two cases apart.
        return base64;
    }

    /**
     * Converts Bitmap to PNG byte array
     *
     * @param bitmap input bitmap to convert.
     * @return Byte array for the given bitmap
     */
    public static byte[] bitmapToPngBytes(Bitmap bitmap) {
        // This returns null, not an empty array, so getByteSize can report 0 for a null bitmap.
        if (bitmap == null) {
            return null;
        }

        byte[] result = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            baos.flush();
            result = baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                baos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * BytesToBase64
     *
     * @param bytes
     *            byte array
     * @return Base64 encoded string for the given byte array
     */
    public static String bytesToBase64(byte[] bytes) {
        String base64 = "";
        try {
            // Null and zero-length input both give "" rather than an encoded empty string.
            if (bytes != null && bytes.length > 0) {
                base64 = Base64.encodeToString(bytes, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return base64;
    }

    /**
     * BytesToBitmap
     *
     * @param bytes
     *            byte array
     * @return Bitmap for the given byte array
     */
    public static Bitmap bytesToBitmap(byte[] bytes) {
        Bitmap bitmap = null;
        try {
            // Empty input is skipped. decodeByteArray itself returns null for bytes that are not a
            // decodable image, so null covers both cases.
            if (bytes != null && bytes.length > 0) {
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * DrawableToBase64
     *
     * @param drawable
     *            drawable
     * @return Base64 encoded string for the given drawable
     */
    public static String drawableToBase64(Drawable drawable) {
        // A null drawable gives "", matching bitmapToBase64 for a null bitmap.
        if (drawable == null) {
            return "";
        } else {
            return bitmapToBase64(drawableToBitmap(drawable));
        }
    }

    /**
     * ResourceToBitmap
     *
     * @param context context
     * @param resId id
     * @return Bitmap for the given resource id
     */
    public static Bitmap resourceToBitmap(Context context, int resId) {
        // If the resource cannot be loaded as a drawable, drawableToBitmap receives null and the
        // result is null.
        return drawableToBitmap(ContextCompat.getDrawable(context, resId));
    }

    /**
     * DrawableToBitmap
     *
     * @param drawable
     *            drawable
     * @return Bitmap for the given drawable
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }

        Bitmap bitmap = null;
        try {
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The bounds must match the bitmap, or the drawable draws at whatever bounds it
            // already had.
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * FileToBase64
     *
     * @param filePath
     *            file path
     * @return Base64 encoded string for the given file
     */
    public static String fileToBase64(String filePath) {
        // A null or empty path gives "" without touching the file system.
        if (TextUtils.isEmpty(filePath)) {
            return "";
        }

        byte[] bytes = null;
        try {
            bytes = FileUtils.getFileBytes(filePath);
            InputStream is = new FileInputStream(filePath);
            is.read(bytes);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bytes == null ? "" : Base64.encodeToString(bytes, 0);
    }

    /**
     * FileToBitmap
     *
     * @param file file to convert.
     * @return bitmap Bitmap for the given file
     */
    public static Bitmap fileToBitmap(File file) {
        Bitmap bitmap = null;
        try {
            // Read errors and undecodable contents both end as null.
            bitmap = bytesToBitmap(FileUtils.readFileToBytes(file));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * PathToBitmap
     *
     * @param path
     *            path
     * @return Bitmap for the given file path
     */
    public static Bitmap pathToBitmap(String path) {
        // The path is wrapped as-is. A missing file surfaces as null from fileToBitmap.
        return fileToBitmap(new File(path));
    }

    /**
     * Gets the size of the bitmap as PNG bytes
     * returned by the bitmapToPngBytes(Bitmap) method.
     * @param bitmap bitmap
     * @return Size of the bitmap
     */
    public static long getBitmapSize(Bitmap bitmap) {
        try {
            return getByteSize(bitmapToPngBytes(bitmap));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Gets the file size
     * @param file file
     * @return Size of the file
     */
    public static long getFileSize(File file) {
        try {
            return FileUtils.getFileSize(file);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Gets the file size
     * @param filePath input file path
     * @return Size of the file
     */
    public static long getFileSizeByPath(String filePath) {
        return getFileSize(new File(filePath));
    }

    /**
     * Length of the byte array, or zero if it is null.
     * @param byteArray byte array
     * @return Length of the byte array
     */
    public static long getByteSize(byte[] byteArray) {
        // A null array counts as 0 bytes.
        return null == byteArray ? 0 : byteArray.length;
    }


    /**
     * Base64ToBitmap
     *
     * @param base64
     *            base64
     * @return bitmap with base64
     */
    public static Bitmap decodeBase64ToBitmap(String base64) {
        // Null or empty input gives null before any decoding is tried.
        if (TextUtils.isEmpty(base64)) {
            return null;
        }

        Bitmap bitmap = null;
        try {
            // A string that is not valid Base64 makes decode throw IllegalArgumentException, which
            // is caught here, so the result is null.
            byte[] bytes = Base64.decode(base64, 0);
            if (bytes != null && bytes.length > 0) {
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

}
