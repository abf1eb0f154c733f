/*
 * Stand-in for okserver's OkDownload (okserver 2.0.5 is not served here): restores the task list
 * and removes every task, with its file when asked.
 */
package com.lzy.okserver;

import com.lzy.okgo.db.DownloadManager;
import com.lzy.okgo.model.Progress;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OkDownload {
    private static final OkDownload INSTANCE = new OkDownload();
    private final List<Progress> tasks = new ArrayList<>();

    public static OkDownload getInstance() {
        return INSTANCE;
    }

    /** Takes the stored tasks into the download queue. */
    public static void restore(List<Progress> progressList) {
        // Only keeps the list, whereas okserver builds and returns a task per entry.
        synchronized (INSTANCE) {
            INSTANCE.tasks.addAll(progressList);
        }
    }

    public synchronized void removeAll(boolean isDeleteFile) {
        for (Progress progress : tasks) {
            DownloadManager.getInstance().delete(progress.tag);
            if (isDeleteFile && progress.filePath != null) {
                new File(progress.filePath).delete();
            }
        }
        tasks.clear();
    }
}
