package com.landefen.app.library.http;

/**
 * What a service method returns: one request, run blocking with execute() or asynchronously with
 * enqueue(). A service method may also declare a class implementing Call, with a public no-arg
 * constructor, as its return type.
 */
public interface Call<T> {

    /**
     * Gets the request before execute or enqueue; ProxyCall returns itself.
     */
    Call<T> initialize(ApiRequest request);

    /** Sends the request and converts the body; an IOException or ConvertException is thrown. */
    T execute() throws Exception;

    /** Sends the request on a worker; the result or the error reaches the callback on the main thread. */
    void enqueue(Callback<T> callback);

    interface Callback<T> {
        void onResponse(T response);

        void onFailure(Throwable error);
    }
}
