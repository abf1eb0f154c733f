/*
 * Contract for a cookie store that can be iterated, filled in bulk and emptied.
 */
package com.landefen.app.library.http.cookie;

import java.util.Collection;

public interface CookieCache extends Iterable<CookieWrapper> {
    void addAll(Collection<CookieWrapper> cookies);
    void clear();
}
