/*
 * Wraps a cookie so that hash-based collections treat two cookies as one entry when name, domain,
 * path, secure and hostOnly match. Value and expiry are ignored. MemoryCookieCache relies on this
 * so that a newer cookie replaces a stored one with the same identity.
 */
package com.landefen.app.library.http.cookie;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class CookieIdentity {
    private CookieWrapper cookie;

    CookieIdentity(CookieWrapper cookie) {
        this.cookie = cookie;
    }

    /**
     * Keeps the input order and size, and gives each cookie its own wrapper.
     */
    static List<CookieIdentity> wrapAll(Collection<CookieWrapper> cookies) {
        List<CookieIdentity> identities = new ArrayList<>(cookies.size());
        for (CookieWrapper cookie : cookies) {
            identities.add(new CookieIdentity(cookie));
        }
        return identities;
    }

    CookieWrapper getCookie() {
        return cookie;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof CookieIdentity)) {
            return false;
        }

        CookieIdentity that = (CookieIdentity) other;
        // All five fields must agree, so two cookies that differ only in value or expiry count as
        // the same identity.
        return that.cookie.name().equals(cookie.name())
                && that.cookie.domain().equals(cookie.domain())
                && that.cookie.path().equals(cookie.path())
                && that.cookie.secure() == cookie.secure()
                && that.cookie.hostOnly() == cookie.hostOnly();
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal identities share a hash. Each
        // boolean adds 0 when true and 1 when false.
        int hash = 17;
        hash = 31 * hash + cookie.name().hashCode();
        hash = 31 * hash + cookie.domain().hashCode();
        hash = 31 * hash + cookie.path().hashCode();
        hash = 31 * hash + (cookie.secure() ? 0 : 1);
        hash = 31 * hash + (cookie.hostOnly() ? 0 : 1);
        return hash;
    }
}
