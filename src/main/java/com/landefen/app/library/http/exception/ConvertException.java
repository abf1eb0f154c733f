/*
 * Checked exception for a failed conversion. It can also carry the raw response text through
 * setResponse.
 */
package com.landefen.app.library.http.exception;

/**
 * Thrown when a response cannot be converted.
 */

public class ConvertException extends Exception {
    public ConvertException(String detailMessage) {
        super(detailMessage);
    }

    public ConvertException(Throwable e) {
        super(e);
    }

    /**
     * Stays null unless setResponse is called, because neither constructor sets it.
     */
    private String mResponse;

    public String getResponse() {
        return mResponse;
    }

    public void setResponse(String response) {
        mResponse = response;
    }
}
