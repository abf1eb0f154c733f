/*
 * Fetches one resource over the shared OkHttp client, hashes the whole body with MD5 and compares
 * the hash with the expected value before handing the resource to CacheStore. One instance serves
 * all callers. download either runs inline or re-enters itself on a TaskRunner thread with async
 * cleared. A bad status, an empty body, a hash mismatch, a failed save or an exception each end in
 * onFailure; a saved resource goes to onSuccess.
 */
package com.galdetix.fasth5.internal.net;

import com.galdetix.fasth5.core.WebSource;
import com.galdetix.fasth5.core.cache.CacheStore;
import com.galdetix.fasth5.core.util.Logger;
import com.galdetix.fasth5.internal.thread.TaskRunner;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads one H5 resource, checks it against its md5 and stores it in CacheStore.
 */
public final class Downloader {
    private static final Downloader INSTANCE = new Downloader();

    private Downloader() {
    }

    public static Downloader getInstance() {
        return INSTANCE;
    }

    /**
     * @param async     run on a TaskRunner thread instead of the calling one
     * @param overwrite replace a cached copy of the same md5
     */
    public void download(String md5, String url, DownloadCallback callback, boolean async, boolean overwrite) {
        if (async) {
            // The nested call passes async false, so the pool thread does the work instead of
            // queueing again.
            TaskRunner.execute(() -> download(md5, url, callback, false, overwrite));
            return;
        }
        try (Response response = HttpClient.shared().newCall(new Request.Builder().url(url).build()).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                Logger.error("Downloader", "HTTP " + response.code() + " " + url);
                callback.onFailure();
                return;
            }
            // The whole body is held in memory because the same bytes feed the hash, the cache
            // write and the stream handed back.
            byte[] bytes = body.bytes();
            // hex gives lower-case digits; equalsIgnoreCase lets an upper-case expected md5 match
            // as well.
            String actual = hex(MessageDigest.getInstance("MD5").digest(bytes));
            if (!actual.equalsIgnoreCase(md5)) {
                Logger.error("Downloader", "md5 mismatch " + url + ": " + actual + " != " + md5);
                callback.onFailure();
                return;
            }
            WebSource source = new WebSource();
            source.setMd5(md5);
            source.setInputStream(new ByteArrayInputStream(bytes));
            source.setByteCount(bytes.length);
            MediaType type = body.contentType();
            if (type != null) {
                // Only type and subtype are kept, so text/html; charset=utf-8 becomes text/html,
                // with UTF-8 stored as the encoding.
                source.setMimeType(type.type() + "/" + type.subtype());
                source.setEncoding(type.charset() == null ? null : type.charset().name());
            }
            if (CacheStore.save(md5, source, overwrite)) {
                // A new stream starts the caller at the first byte, whatever the save read from
                // the first one.
                source.setInputStream(new ByteArrayInputStream(bytes));
                callback.onSuccess(source);
            } else {
                callback.onFailure();
            }
        } catch (Exception e) {
            Logger.error("Downloader", "download failed " + url + ": " + e);
            callback.onFailure();
        }
    }

    private static String hex(byte[] digest) {
        StringBuilder hex = new StringBuilder(32);
        for (byte b : digest) {
            // Masking with 0xff turns a negative byte such as -1 into 255, printed as ff rather
            // than a sign-extended value.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
