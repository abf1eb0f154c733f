package com.valnelix.downloads;

/**
 * A notifier that also keeps the last row delivered for its download.
 */
public abstract class ProgressNotifier implements DownloadNotifier {
    /**
     * Null until the first update and again after reset; volatile so other threads see the latest
     * row.
     */
    private volatile DownloadInfo downloadInfo;

    public void reset() {
        downloadInfo = null;
    }

    public void update(DownloadInfo downloadInfo) {
        this.downloadInfo = downloadInfo;
    }

    public DownloadInfo getDownloadInfo() {
        return downloadInfo;
    }
}
