package com.zendevan.util;

import android.text.TextUtils;

import com.zendevan.library1.model.ProcessDataV4;

public class ProcessDataUtils {
    /** True when the server asks for no step after login. */
    public static boolean isEmpty(ProcessDataV4 data) {
        // Null data, or data whose isPop and step are both null or empty.
        return data == null || (TextUtils.isEmpty(data.isPop) && TextUtils.isEmpty(data.step));
    }
}
