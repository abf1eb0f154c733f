package com.valnelix.downloads;

/**
 * One download as the client reads it: status is a DownloadManagerClient.FILTER_* flag and reason
 * the code derived from the stored status.
 */
public class DownloadInfo {
    public String uri;
    public String hint;
    public String dataPath;
    public String mimeType;
    public int status;
    public int reason;
    public int retryLimit;
    public int numFailed;
    /**
     * -1 while the length is not known, as the provider and the task store it.
     */
    public long totalBytes;
    public long currentBytes;
    /**
     * 0 when the download is not running, since every end of a task writes 0.
     */
    public long bytesPerSec;
    public long firstModified;
    public long lastModified;

    @Override
    public String toString() {
        return "DownloadInfo{uri=" + uri + ", status=" + DownloadManagerClient.statusToString(status)
                + ", reason=" + DownloadManagerClient.pauseReasonToString(reason) + ", bytes=" + currentBytes + "/"
                + totalBytes + ", bytesPerSec=" + bytesPerSec + ", numFailed=" + numFailed + "/" + retryLimit
                + ", dataPath=" + dataPath + ", hint=" + hint + ", mimeType=" + mimeType + "}";
    }
}
