/*
 * Converts cookies between an HTTP library's cookie type T and CookieWrapper, one at a time or as
 * lists.
 */
package com.landefen.app.library.http.cookie;

import java.util.List;

public interface CookieMapper<T> {
    T transform(CookieWrapper wrapper);
    CookieWrapper transform2Wrapper(T cookie);
    List<CookieWrapper> transform2WrapperList(List<T> cookies);

    List<T> transformList(List<CookieWrapper> wrapper);
}
