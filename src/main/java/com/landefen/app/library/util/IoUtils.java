/*
 * Holds a close helper that skips null and swallows the IOException from close().
 */
package com.landefen.app.library.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stream helpers.
 */
public final class IoUtils {
    private IoUtils() {
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                // Only IOException is caught; a runtime exception thrown by close() still reaches
                // the caller.
                closeable.close();
            } catch (IOException ignored) {
                // nothing to do
            }
        }
    }
}
