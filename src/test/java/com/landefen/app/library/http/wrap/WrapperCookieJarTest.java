/*
 * Checks WrapperCookieJar's cookie rules using OkHttp cookies: a new cookie with the same name and
 * path replaces the stored one, an already expired cookie removes its stored match, host-only
 * cookies go only to their own host while domain cookies also reach subdomains, and cookies
 * without an expiry stay session cookies.
 */
package com.landefen.app.library.http.wrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class WrapperCookieJarTest {
    /**
     * HOST sets the cookies, and SUB, a subdomain of it, tells host-only cookies from domain
     * cookies.
     */
    private static final HttpUrl HOST = HttpUrl.get("http://example.test/a");
    private static final HttpUrl SUB = HttpUrl.get("http://www.example.test/a");

    @Test
    public void aCookieReplacesTheOneWithTheSameIdentityAndExpiredOnesAreDropped() {
        WrapperCookieJar jar = new WrapperCookieJar();
        jar.saveFromResponse(HOST, Arrays.asList(
                Cookie.parse(HOST, "sid=1; Path=/"),
                Cookie.parse(HOST, "old=1; Path=/; Max-Age=60")));
        jar.saveFromResponse(HOST, Collections.singletonList(Cookie.parse(HOST, "sid=2; Path=/")));
        // sid=2 has replaced sid=1 while old=1 stays. names sorts the result, so the order the jar
        // returns does not matter.
        assertEquals("[old=1, sid=2]", names(jar.loadForRequest(HOST)));

        // Max-Age=0 makes the cookie already expired, which drops the stored old=1.
        jar.saveFromResponse(HOST, Collections.singletonList(Cookie.parse(HOST, "old=1; Path=/; Max-Age=0")));
        assertEquals("[sid=2]", names(jar.loadForRequest(HOST)));
    }

    @Test
    public void hostOnlyCookiesStayOnTheirHostAndSessionCookiesStaySessionCookies() {
        WrapperCookieJar jar = new WrapperCookieJar();
        jar.saveFromResponse(HOST, Arrays.asList(
                Cookie.parse(HOST, "host=1; Path=/"),
                Cookie.parse(HOST, "domain=1; Path=/; Domain=example.test")));
        assertEquals("[domain=1]", names(jar.loadForRequest(SUB)));
        List<Cookie> atHost = jar.loadForRequest(HOST);
        assertEquals(2, atHost.size());
        for (Cookie cookie : atHost) {
            // Neither cookie has Max-Age or Expires, so both remain non-persistent after being
            // stored.
            assertTrue(!cookie.persistent());
        }
    }

    /**
     * Turns each cookie into name=value and sorts the list, giving a stable string such as
     * "[old=1, sid=2]".
     */
    private static String names(List<Cookie> cookies) {
        List<String> names = new java.util.ArrayList<>();
        for (Cookie cookie : cookies) {
            names.add(cookie.name() + "=" + cookie.value());
        }
        Collections.sort(names);
        return names.toString();
    }
}
