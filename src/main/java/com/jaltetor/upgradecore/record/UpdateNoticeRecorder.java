package com.jaltetor.upgradecore.record;

import android.content.Context;
import android.content.SharedPreferences;

import com.jaltetor.commonlib.utils.CommonUtil;

/**
 * Records the update notices the user dismissed: the notice type per user version, and which one
 * came last.
 */
public class UpdateNoticeRecorder {
    /**
     * Kept in the same file as the per-version keys. The cleaner skips this key by name.
     */
    static final String KEY_LAST = "last_notice_version";

    public static void recordNotice(String userVersion, int noticeType) {
        if (userVersion == null) {
            return;
        }
        // One edit applies the type and the last version together.
        prefs().edit().putInt(userVersion, noticeType).putString(KEY_LAST, userVersion).apply();
    }

    static SharedPreferences prefs() {
        return CommonUtil.getContext().getSharedPreferences("upgrade_notice", Context.MODE_PRIVATE);
    }
}
