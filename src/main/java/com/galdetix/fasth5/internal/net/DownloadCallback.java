package com.galdetix.fasth5.internal.net;

import com.galdetix.fasth5.core.WebSource;

/**
 * Downloader calls it on the thread that ran the download, which is a TaskRunner thread when async
 * is set.
 */
public interface DownloadCallback {
    void onFailure();

    /** The downloaded resource, once stored in the cache. */
    void onSuccess(WebSource webSource);
}
