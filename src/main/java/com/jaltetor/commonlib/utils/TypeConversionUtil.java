package com.jaltetor.commonlib.utils;

public class TypeConversionUtil {

    /** The number, or 0 for null or anything that is not one. */
    public static int parseInt(String value) {
        try {
            // Null throws before the parse and is caught too. An out-of-range number like
            // "3000000000" also gives 0.
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
