/*
 * Builds checked, unmodifiable cookies through a nested Builder. The builder checks each value as
 * it is set: name and value must already be trimmed, and path must start with a slash. Domains are
 * converted to lower-case ASCII with IDN and then screened for forbidden characters. build passes
 * the builder to the constructor, which rejects a missing name, value or domain and copies every
 * field. Calling expiresAt is the only way to make a cookie persistent.
 */
package com.landefen.app.library.http.cookie;

import java.net.IDN;
import java.util.Locale;
import java.util.Objects;

public class ImmutableCookie implements CookieWrapper {
    /**
     * Upper bound that expiresAt clamps to, and the expiry a builder starts with.
     */
    public static final long MAX_DATE = 253402300799999L;
    private final String cookieName;
    private final String cookieValue;
    private final long expiresAtMillis;
    private final String domainName;
    private final String cookiePath;
    private final boolean secureFlag;
    private final boolean httpOnlyFlag;
    private final boolean persistentFlag;
    private final boolean hostOnlyFlag;

    /**
     * Copies the builder's values into final fields, so later changes to the builder do not affect
     * this cookie. Throws IllegalArgumentException when name, value or domain was never set.
     */
    public ImmutableCookie(Builder builder) {
        String name = builder.name;
        String value = builder.value;
        String domain = builder.domain;

        if (name == null) {
            throw new IllegalArgumentException("builder.name == null");
        } else if (value == null) {
            throw new IllegalArgumentException("builder.value == null");
        } else if (domain == null) {
            throw new IllegalArgumentException("builder.domain == null");
        }

        this.cookieName = name;
        this.cookieValue = value;
        this.expiresAtMillis = builder.expiresAtMillis;
        this.domainName = domain;
        // path is not checked here, so it is "/" unless path() set it.
        this.cookiePath = builder.path;
        this.secureFlag = builder.secure;
        this.httpOnlyFlag = builder.httpOnly;
        this.persistentFlag = builder.persistent;
        this.hostOnlyFlag = builder.hostOnly;
    }

    @Override
    public String domain() {
        return domainName;
    }

    @Override
    public long expiresAt() {
        return expiresAtMillis;
    }

    @Override
    public boolean hostOnly() {
        return hostOnlyFlag;
    }

    @Override
    public boolean httpOnly() {
        return httpOnlyFlag;
    }

    @Override
    public String name() {
        return cookieName;
    }

    @Override
    public String path() {
        return cookiePath;
    }

    @Override
    public boolean persistent() {
        return persistentFlag;
    }

    @Override
    public boolean secure() {
        return secureFlag;
    }

    @Override
    public String value() {
        return cookieValue;
    }


    public static final class Builder {
        /**
         * These three stay null until set, and the constructor rejects the cookie if any of them
         * is still null.
         */
        String name,
                value,
                domain;
        /**
         * Without expiresAt() the cookie expires at MAX_DATE and stays non-persistent.
         */
        long expiresAtMillis = MAX_DATE;
        String path = "/";
        boolean secure;
        boolean httpOnly;
        boolean persistent;
        boolean hostOnly;

        /**
         * Rejects names with leading or trailing whitespace instead of trimming them, so " id"
         * throws IllegalArgumentException. A null name throws NullPointerException.
         */
        public Builder name(String name) {
            Objects.requireNonNull(name, "name == null");
            if (!name.trim().equals(name)) {
                throw new IllegalArgumentException("name is not trimmed");
            }
            this.name = name;
            return this;
        }

        public Builder value(String value) {
            Objects.requireNonNull(value, "value == null");
            if (!value.trim().equals(value)) {
                throw new IllegalArgumentException("value is not trimmed");
            }
            this.value = value;
            return this;
        }

        /**
         * Values at or below zero become Long.MIN_VALUE and values above MAX_DATE become MAX_DATE.
         * For example, 0 gives Long.MIN_VALUE. Every call also marks the cookie persistent, even
         * when the time is clamped.
         */
        public Builder expiresAt(long expiresAt) {
            if (expiresAt <= 0) expiresAt = Long.MIN_VALUE;
            if (expiresAt > MAX_DATE) expiresAt = MAX_DATE;
            this.expiresAtMillis = expiresAt;
            this.persistent = true;
            return this;
        }

        public Builder domain(String domain) {
            return setDomain(domain, false);
        }

        /**
         * Same as domain() but marks the cookie host-only, which also affects its identity.
         */
        public Builder hostOnlyDomain(String domain) {
            return setDomain(domain, true);
        }

        /**
         * The domain is stored in canonical form, so "Example.COM" becomes "example.com". hostOnly
         * is overwritten on each call, so whichever of domain or hostOnlyDomain was called last
         * decides it.
         */
        private Builder setDomain(String domain, boolean hostOnly) {
            if (domain == null) throw new IllegalArgumentException("domain == null");
            String canonicalDomain = canonicalizeDomain(domain);
            if (canonicalDomain == null) {
                throw new IllegalArgumentException("unexpected domain: " + domain);
            }
            this.domain = canonicalDomain;
            this.hostOnly = hostOnly;
            return this;
        }

        /**
         * A null path throws NullPointerException from startsWith. "api" is rejected and "/api" is
         * accepted.
         */
        public Builder path(String path) {
            if (!path.startsWith("/")) {
                throw new IllegalArgumentException("path must start with '/'");
            }
            this.path = path;
            return this;
        }

        /**
         * secure and httpOnly can only be switched on, because no builder method clears them.
         */
        public Builder secure() {
            this.secure = true;
            return this;
        }

        public Builder httpOnly() {
            this.httpOnly = true;
            return this;
        }


        /**
         * Each call creates a new cookie, so one builder can produce several cookies.
         */
        public CookieWrapper build() {
            return new ImmutableCookie(this);
        }


        /**
         * Returns the lower-case ASCII form of the given host, or null if it is
         * empty or contains invalid characters.
         */
        public String canonicalizeDomain(String input) {
            // IDN.toASCII throws IllegalArgumentException for input it cannot convert. That
            // exception is caught and reported as null, the same way as the other rejections.
            try {
                String canonicalDomain = IDN.toASCII(input).toLowerCase(Locale.US);
                // Empty input converts to an empty string, which is rejected here.
                if (canonicalDomain.isEmpty()) return null;
                if (containsInvalidChar(canonicalDomain)) return null;
                return canonicalDomain;
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        /**
         * Runs after the IDN conversion, so any character still outside printable ASCII at this
         * point fails the check.
         */
        private boolean containsInvalidChar(String canonicalDomain) {
            for (int i = 0; i < canonicalDomain.length(); i++) {
                char c = canonicalDomain.charAt(i);

                // Control characters and non-ASCII characters are not allowed in a host.
                if (c <= 0x1f || c >= 0x7f) {
                    return true;
                }
                // Characters forbidden in a host.
                if (" #%/:?@[\\]".indexOf(c) != -1) {
                    return true;
                }
            }
            return false;
        }
    }
}
