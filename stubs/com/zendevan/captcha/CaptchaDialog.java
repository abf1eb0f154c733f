/*
 * Stand-in for the captcha service's dialog (the maker's wrapper around an outside captcha service
 * that cannot be had here): it shows nothing, and is told when the request it guarded finished.
 */
package com.zendevan.captcha;

import android.util.Log;

public class CaptchaDialog {
    final String key;

    CaptchaDialog(String key) {
        this.key = key;
    }

    public void onRequestFinished() {
        Log.i(CaptchaManager.TAG, "request guarded by captcha " + key + " finished");
        CaptchaManager.getInstance().reset(key);
    }
}
