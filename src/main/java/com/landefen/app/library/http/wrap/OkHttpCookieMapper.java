/*
 * Translates cookies in both directions between OkHttp's Cookie and this library's CookieWrapper,
 * copying name, value, path, domain, expiry and flags field by field. The list methods map each
 * element in order and return an empty list for null input. WrapperCookieJar uses the wrapper
 * direction to store response cookies and the Cookie direction to rebuild them for requests.
 */
package com.landefen.app.library.http.wrap;

import com.landefen.app.library.http.cookie.CookieMapper;
import com.landefen.app.library.http.cookie.CookieWrapper;
import com.landefen.app.library.http.cookie.ImmutableCookie;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;

public class OkHttpCookieMapper implements CookieMapper<Cookie> {
    @Override
    public Cookie transform(CookieWrapper wrapper) {
        Cookie.Builder builder = new Cookie.Builder();
        if (wrapper != null) {
            builder.name(wrapper.name())
                    .value(wrapper.value())
                    .path(wrapper.path());
            // Choosing hostOnlyDomain keeps the host-only flag, which is part of a cookie's
            // identity in the cache.
            if (wrapper.hostOnly()) {
                builder.hostOnlyDomain(wrapper.domain());
            } else {
                builder.domain(wrapper.domain());
            }
            // Expiry is copied only for persistent cookies, so a session cookie keeps the
            // builder's default and stays non-persistent.
            if (wrapper.persistent()) {
                builder.expiresAt(wrapper.expiresAt());
            }

            if (wrapper.httpOnly()) {
                builder.httpOnly();
            }

            if (wrapper.secure()) {
                builder.secure();
            }
        }

        return builder.build();
    }

    @Override
    public CookieWrapper transform2Wrapper(Cookie cookie) {
        ImmutableCookie.Builder builder = new ImmutableCookie.Builder();
        // A null cookie skips every setter, so build then fails in the ImmutableCookie constructor
        // with IllegalArgumentException for the missing name.
        if (cookie != null) {
            builder.name(cookie.name())
                    .value(cookie.value())
                    .path(cookie.path());
            // The same host-only and persistent branches as in transform, so a round trip keeps
            // both flags and therefore the cookie's identity.
            if (cookie.hostOnly()) {
                builder.hostOnlyDomain(cookie.domain());
            } else {
                builder.domain(cookie.domain());
            }
            if (cookie.persistent()) {
                // Expiry values at or below zero become Long.MIN_VALUE in the builder, and
                // WrapperCookieJar then treats them as expired.
                builder.expiresAt(cookie.expiresAt());
            }

            if (cookie.httpOnly()) {
                builder.httpOnly();
            }

            if (cookie.secure()) {
                builder.secure();
            }
        }

        return builder.build();
    }

    @Override
    public List<CookieWrapper> transform2WrapperList(List<Cookie> cookies) {
        List<CookieWrapper> list = new ArrayList<>();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                list.add(transform2Wrapper(cookie));
            }
        }

        return list;
    }

    @Override
    public List<Cookie> transformList(List<CookieWrapper> wrapper) {
        List<Cookie> list = new ArrayList<>();
        if (wrapper != null) {
            for (CookieWrapper cookie : wrapper) {
                list.add(transform(cookie));
            }
        }

        return list;
    }
}
