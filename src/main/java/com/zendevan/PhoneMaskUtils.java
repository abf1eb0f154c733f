package com.zendevan;

public class PhoneMaskUtils {
    /** A mobile number with its middle four digits hidden: 138****0000. */
    public static String maskPhone(String phone) {
        if (phone == null) {
            return "";
        }
        // Any length other than 11, empty included, comes back unmasked.
        return phone.length() == 11 ? phone.substring(0, 3) + "****" + phone.substring(7) : phone;
    }
}
