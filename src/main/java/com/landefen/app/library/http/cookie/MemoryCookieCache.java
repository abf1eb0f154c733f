/*
 * Keeps cookies in memory in a HashSet keyed by CookieIdentity. Adding a cookie therefore replaces
 * any stored cookie with the same name, domain, path, secure and hostOnly. Iteration unwraps the
 * identities and supports remove, which WrapperCookieJar uses to drop expired cookies.
 */
package com.landefen.app.library.http.cookie;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Cookie cache that keeps cookies in memory.
 */

public class MemoryCookieCache implements CookieCache {
    private Set<CookieIdentity> cookies = new HashSet<>();

    /**
     * Removing first is required because HashSet.addAll keeps an existing equal element. Without
     * it the old cookie's value and expiry would stay.
     */
    private void replaceCookies(Collection<CookieIdentity> newCookies) {
        cookies.removeAll(newCookies);
        cookies.addAll(newCookies);
    }

    @Override
    public void addAll(Collection<CookieWrapper> cookies) {
        replaceCookies(CookieIdentity.wrapAll(cookies));
    }

    @Override
    public void clear() {
        cookies.clear();
    }

    @Override
    public Iterator<CookieWrapper> iterator() {
        return new CookieIterator();
    }

    private class CookieIterator implements Iterator<CookieWrapper> {
        /**
         * Iterates the live set, so remove deletes the cookie from this cache.
         */
        private Iterator<CookieIdentity> delegate = cookies.iterator();

        public CookieIterator() {
        }

        @Override
        public boolean hasNext() {
            return delegate.hasNext();
        }

        @Override
        public CookieWrapper next() {
            return delegate.next().getCookie();
        }

        @Override
        public void remove() {
            delegate.remove();
        }
    }
}
