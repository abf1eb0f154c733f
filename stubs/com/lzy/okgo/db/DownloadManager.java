/*
 * Stand-in for okgo's download task table (okgo 3.0.4 is not served here): the list of download
 * tasks, kept in memory for the process.
 */
package com.lzy.okgo.db;

import com.lzy.okgo.model.Progress;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DownloadManager {
    private static final DownloadManager INSTANCE = new DownloadManager();
    private final Map<String, Progress> tasks = new LinkedHashMap<>();

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    public synchronized List<Progress> getAll() {
        return new ArrayList<>(tasks.values());
    }

    /** Adds the task, or replaces the one with the same tag. */
    public synchronized void replace(Progress progress) {
        tasks.put(progress.tag, progress);
    }

    public synchronized void delete(String tag) {
        tasks.remove(tag);
    }
}
