/*
 * Receives init's outcome; UserCenterSDK.init reports code 0 with "success".
 */
package com.zendevan;

public interface UcInitCallBack {
    void initResult(int code, String message);

    void permissionRefused();
}
