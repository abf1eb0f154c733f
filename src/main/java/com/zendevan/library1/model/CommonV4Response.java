package com.zendevan.library1.model;

/**
 * The passport server's reply envelope: code 200 is success, message explains a failure and data
 * holds the payload.
 */
public class CommonV4Response<T> {
    public int code;
    public String message;
    public T data;

    /**
     * Only 200 counts; any other code, including other 2xx codes, is a failure.
     */
    public boolean isSuccess() {
        return code == 200;
    }
}
