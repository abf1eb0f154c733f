/*
 * Receives the digits SmsPresenter found in an incoming SMS.
 */
package com.zendevan.module.sms;

public interface SmsCodeCallback {
    void onSmsCode(String code);
}
