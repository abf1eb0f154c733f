/*
 * Stand-in for the captcha service's per-page settings (the maker's wrapper around an outside
 * captcha service that cannot be had here).
 */
package com.zendevan.captcha;

public class CaptchaConfig {
    final String key;
    int backStack;

    private CaptchaConfig(String key) {
        this.key = key;
    }

    /** The settings of the captcha shown for the page (key). */
    public static CaptchaConfig create(String key) {
        return new CaptchaConfig(key);
    }

    public CaptchaConfig setBackStack(int backStack) {
        this.backStack = backStack;
        return this;
    }
}
