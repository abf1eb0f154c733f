package com.galdetix.fasth5.core.cache;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * The stream of a resource on its way into the cache, with the url it belongs to.
 */
public class CacheInputStream extends FilterInputStream {
    /**
     * The url these bytes belong to, set once at construction.
     */
    public final String url;

    public CacheInputStream(InputStream in, String url) {
        super(in);
        this.url = url;
    }
}
