/*
 * Runs SDK tasks on one fixed thread pool, created at the first execute call and shared from then
 * on.
 */
package com.galdetix.fasth5.internal.thread;

import com.galdetix.fasth5.core.config.SdkConfig;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background threads of the SDK (disk and network work), as many as SdkConfig.getThreadCount().
 */
public final class TaskRunner {
    private static volatile ExecutorService executor;

    private TaskRunner() {
    }

    public static void execute(Runnable task) {
        if (executor == null) {
            synchronized (TaskRunner.class) {
                if (executor == null) {
                    // The thread count is read once, when the pool is made, so later config
                    // changes don't resize the pool. Daemon threads don't keep the process alive.
                    executor = Executors.newFixedThreadPool(SdkConfig.getInstance().getThreadCount(), runnable -> {
                        Thread thread = new Thread(runnable, "fasth5-task");
                        thread.setDaemon(true);
                        return thread;
                    });
                }
            }
        }
        executor.execute(task);
    }
}
