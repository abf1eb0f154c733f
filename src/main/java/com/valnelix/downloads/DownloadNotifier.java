package com.valnelix.downloads;

/**
 * Receives a download's progress and status on the main thread.
 */
public interface DownloadNotifier {

    void notifyProgress(long currentBytes, long totalBytes, long bytesPerSec);

    /**
     * @param status a DownloadManagerClient.FILTER_* flag
     * @param reason a PAUSED_* / ERROR_* code or an HTTP status, 0 when there is none
     */
    void notifyStatus(int status, int reason);

    /**
     * The file a finished download was written to, when it is not the hint's path.
     */
    void notifyPathChange(String path);
}
