package com.landefen.app.library.util;

/**
 * Phone number display.
 */
public final class PhoneUtil {
    private PhoneUtil() {
    }

    /** Hides the middle of an 11-digit number: 13812345678 -> 138****5678; other text stays. */
    public static String encodePhone(String phone) {
        if (phone == null || !phone.matches("\\d{11}")) {
            return phone;
        }
        // Keeps the first 3 and last 4 digits; positions 3 to 6 become stars.
        return phone.substring(0, 3) + "****" + phone.substring(7);
    }
}
