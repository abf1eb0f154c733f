package com.galdetix.epermission;

/**
 * Whether the user agreed to the privacy dialog, in this process.
 */
public class PrivacyState {
    /**
     * Volatile, so a value set on one thread is seen on the others.
     */
    private static volatile boolean agreed;

    public static void setAgreed(boolean value) {
        agreed = value;
    }

    public static boolean isAgreed() {
        return agreed;
    }
}
