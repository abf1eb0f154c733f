/*
 * Plain null and non-null tests on any object.
 */
package com.landefen.app.library.util;

/**
 * Null checks.
 */
public final class NullChecks {
    private NullChecks() {
    }

    public static boolean isNull(Object value) {
        return value == null;
    }

    public static boolean isNotNull(Object value) {
        return value != null;
    }
}
