package com.jaltetor.upgradecore.c;

import com.lzy.okgo.model.Progress;

import java.io.File;

/**
 * Callbacks of one download (e.Downloader), on the main thread.
 */
public abstract class DownloadListener {

    public abstract void onFileReady(File file, Progress progress);

    public abstract void onError(Progress progress);

    /** t is the downloaded File. */
    public abstract void onFinish(Object t, Progress progress);

    /**
     * Optional hook. It is called only when the size is known, and only when the whole percent
     * changes.
     */
    public void onProgress(Progress progress) {
    }
}
