/*
 * Two static helpers over the system clipboard service that fall back quietly when the service is
 * missing. Reading takes only the first item of the primary clip.
 */
package com.landefen.app.library.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Reads and writes the primary clip as text.
 */
public final class ClipboardUtils {
    private ClipboardUtils() {
    }

    /** The clipboard's text, or defaultText when it holds none. */
    public static CharSequence getText(Context context, String defaultText) {
        // Without a clipboard manager, or with an empty clip, the given default is returned.
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = manager == null ? null : manager.getPrimaryClip();
        if (clip != null && clip.getItemCount() > 0) {
            // coerceToText turns a non-text item such as a URI or intent into text, so only a null
            // result falls through to the default.
            CharSequence text = clip.getItemAt(0).coerceToText(context);
            if (text != null) {
                return text;
            }
        }
        return defaultText;
    }

    public static void setText(Context context, String text) {
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (manager != null) {
            // The clip is plain text with the label "text"; without a manager nothing is written
            // and no error is raised.
            manager.setPrimaryClip(ClipData.newPlainText("text", text));
        }
    }
}
