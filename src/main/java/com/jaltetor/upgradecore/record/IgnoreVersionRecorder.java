package com.jaltetor.upgradecore.record;

import android.text.TextUtils;

import com.jaltetor.commonlib.utils.SPUtil;

/**
 * The user versions the user chose to ignore: an automatic check does not prompt for them again.
 */
public class IgnoreVersionRecorder {
    private static final String KEY_PREFIX = "ignore_version_";

    public static void recordIgnoredVersion(String userVersion, boolean ignored) {
        if (!TextUtils.isEmpty(userVersion)) {
            // Stored as 1 or 0, where 0 lifts the ignore. An empty version is never recorded and
            // never counts as ignored.
            SPUtil.setValue(KEY_PREFIX + userVersion, ignored ? 1 : 0);
        }
    }

    public static boolean isIgnored(String userVersion) {
        return !TextUtils.isEmpty(userVersion) && SPUtil.getValue(KEY_PREFIX + userVersion, 0) == 1;
    }
}
