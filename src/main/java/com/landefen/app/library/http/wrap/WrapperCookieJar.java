/*
 * Connects OkHttp's cookie handling to a CookieCache. Cookies from each response are converted and
 * stored. Before each request the stored cookies are converted back, expired ones are removed from
 * the cache, and those matching the URL are returned. Both callbacks and clearCookies are
 * synchronized on the jar, so the cache is not read and written at the same time through it.
 */
package com.landefen.app.library.http.wrap;

import com.landefen.app.library.http.cookie.CookieCache;
import com.landefen.app.library.http.cookie.CookieWrapper;
import com.landefen.app.library.http.cookie.MemoryCookieCache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * Cookie store, save and load cookie for every request
 */

public class WrapperCookieJar implements CookieJar {
    private CookieCache cookieCache;
    private OkHttpCookieMapper cookieMapper;

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> result = new ArrayList<>();

        // Expired cookies are removed through the cache's iterator during the scan, so they leave
        // the cache only when a request is made.
        for (Iterator<CookieWrapper> i = cookieCache.iterator(); i.hasNext(); ) {
            Cookie cookie =  cookieMapper.transform(i.next());
            if (isExpired(cookie)) {
                i.remove();
                continue;
            }

            if (cookie.matches(url)) {
                result.add(cookie);
            }
        }

        return result;
    }

    private boolean isExpired(Cookie cookie) {
        // Long.MIN_VALUE expiries from Builder.expiresAt() always count as expired here.
        return cookie.expiresAt() < System.currentTimeMillis();
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        cookieCache.addAll(cookieMapper.transform2WrapperList(cookies));
    }

    /**
     * Without an argument the jar uses a new MemoryCookieCache, so cookies last only as long as
     * this jar.
     */
    public WrapperCookieJar() {
        cookieCache = new MemoryCookieCache();
        cookieMapper = new OkHttpCookieMapper();
    }

    public WrapperCookieJar(CookieCache cookieCache) {
        this.cookieCache = cookieCache;
        this.cookieMapper = new OkHttpCookieMapper();
    }

    public synchronized void clearCookies() {
        cookieCache.clear();
    }
}
