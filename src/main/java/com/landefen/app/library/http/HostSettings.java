package com.landefen.app.library.http;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The setting "app.hosts" ("host=http://127.0.0.1:8080,other.host=...") points a host that the code
 * names at another server, for runs and tests. Unset, every URL stays as the code names it.
 */
public final class HostSettings {
    private HostSettings() {
    }

    /** The URL with its scheme, host and port replaced when the setting names its host. */
    public static HttpUrl resolve(HttpUrl url) {
        // Read on every call, so a change to the property applies to the next request.
        String setting = System.getProperty("app.hosts", "");
        for (String entry : setting.split(",")) {
            int eq = entry.indexOf('=');
            // An entry with no '=' or with a target HttpUrl cannot parse is skipped; the first
            // entry naming the host wins.
            HttpUrl target = eq < 0 ? null : HttpUrl.parse(entry.substring(eq + 1).trim());
            if (target != null && entry.substring(0, eq).trim().equalsIgnoreCase(url.host())) {
                return url.newBuilder().scheme(target.scheme()).host(target.host()).port(target.port()).build();
            }
        }
        return url;
    }

    /** An OkHttp interceptor that applies the setting to every request. */
    public static Interceptor interceptor() {
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                HttpUrl url = resolve(request.url());
                // The original request object goes on unchanged when no entry matched.
                return chain.proceed(url == request.url() ? request : request.newBuilder().url(url).build());
            }
        };
    }
}
