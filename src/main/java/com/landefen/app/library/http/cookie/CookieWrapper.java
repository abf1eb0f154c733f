/*
 * Read-only view of a cookie's attributes, used by the cache, the mapper and the cookie jar.
 */
package com.landefen.app.library.http.cookie;

public interface CookieWrapper {
    String domain();

    long expiresAt();

    boolean hostOnly();

    boolean httpOnly();

    String name();

    String path();

    boolean persistent();

    boolean secure();

    String value();
}
