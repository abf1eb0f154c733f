/*
 * Request callback: onSuccess gets the result, and onError carries no details.
 */
package com.landefen.app.flash;

public interface IRequestCallBack<T> {

    void onSuccess(T t);

    void onError();
}
