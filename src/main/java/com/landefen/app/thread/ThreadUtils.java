/*
 * Static helpers run tasks on a shared cached thread pool or on the main thread. schedule waits on
 * a single Timer thread and then hands the task to the pool, so the timer thread only dispatches
 * work. Main-thread work goes through a Handler bound to the main looper.
 */
package com.landefen.app.thread;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtils {

    public static final ExecutorService cachedPool = Executors.newCachedThreadPool();
    public static final Executor mainExecutor = new MainThreadExecutor();
    public static final Timer timer = new Timer();

    public static void execute(Runnable task) {
        cachedPool.execute(task);
    }

    public static void schedule(final Runnable runnable, long delay) {
        // The delay is in milliseconds. Since the timer thread only forwards to the pool, a long
        // task does not hold up other scheduled tasks.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                cachedPool.execute(runnable);
            }
        }, delay);
    }

    public static void executeOnMain(Runnable task) {
        mainExecutor.execute(task);
    }

    public static void postDelayedOnMain(Runnable task, long delay) {
        // mainExecutor is always created as a MainThreadExecutor, so this check passes.
        if (mainExecutor instanceof MainThreadExecutor) {
            ((MainThreadExecutor) mainExecutor).postDelayed(task, delay);
        }
    }

    private static class MainThreadExecutor implements Executor {
        private Handler handler = new Handler(Looper.getMainLooper());

        public void postDelayed(@NonNull Runnable command, long delay) {
            // A negative delay is clamped to 0, which posts the task for the next loop turn.
            if (delay < 0) {
                delay = 0;
            }
            if (handler != null) {
                handler.postDelayed(command, delay);
            }
        }

        @Override
        public void execute(@NonNull Runnable command) {
            // Run directly when already on the main thread
            if (Looper.getMainLooper() == Looper.myLooper()) {
                command.run();
            } else {
                handler.post(command);
            }
        }
    }
}
