/*
 * Receives a logout request's result, or its failure code and message.
 */
package com.zendevan.callback;

public interface UserLoginOutRequestCallBack {
    void onFail(int code, String message);

    void onResult(boolean success);
}
