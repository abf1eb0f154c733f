package com.zendevan.library1.util;

import android.text.TextUtils;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return TextUtils.isEmpty(s);
    }

    /** Like isEmpty, and shows the message when the string is empty. */
    public static boolean isEmpty(String s, String toastMsg) {
        // A null toastMsg shows nothing, yet empty still returns true.
        if (TextUtils.isEmpty(s)) {
            ToastUtils.showLongToast(toastMsg);
            return true;
        }
        return false;
    }
}
