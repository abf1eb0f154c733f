/*
 * Generic server reply with getters only: a numeric code, a message and a data payload whose type
 * is T.
 */
package com.landefen.app.library.http.bean;

/**
 * The server's common answer: {"code": .., "message": .., "data": ..}.
 */
public class Response<T> {
    private int code;
    private String message;
    private T data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
