/*
 * Stand-in for the captcha service's callback (the maker's wrapper around an outside captcha
 * service that cannot be had here).
 */
package com.zendevan.captcha;

public interface CaptchaCallback {
    /** Passed: validate is the token the server checks with the captcha id. */
    void onSuccess(String validate, boolean exitAfterSuccess);

    void onValidateFailed();

    void onRequestFailed();
}
