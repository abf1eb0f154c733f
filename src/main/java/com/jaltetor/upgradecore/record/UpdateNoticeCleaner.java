package com.jaltetor.upgradecore.record;

import android.content.SharedPreferences;

/**
 * Drops the notice records of every version but the one recorded last.
 */
public class UpdateNoticeCleaner {

    public static void clearNotice() {
        SharedPreferences prefs = UpdateNoticeRecorder.prefs();
        String last = prefs.getString(UpdateNoticeRecorder.KEY_LAST, null);
        SharedPreferences.Editor editor = prefs.edit();
        // Removals go through the editor, not the map. With no last version recorded, every key
        // except KEY_LAST is dropped.
        for (String key : prefs.getAll().keySet()) {
            if (!key.equals(UpdateNoticeRecorder.KEY_LAST) && !key.equals(last)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }
}
