package com.zendevan.library1.util;

import android.graphics.Bitmap;

public class ImageUtils {
    /** The bitmap's size in bytes. */
    public static long getBitmapsize(Bitmap bitmap) {
        // Counts the whole allocation, which can exceed the pixels in use when the bitmap was
        // reused.
        return bitmap == null ? 0 : bitmap.getAllocationByteCount();
    }
}
