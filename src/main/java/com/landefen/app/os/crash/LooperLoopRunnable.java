/*
 * Keeps the main thread processing messages by calling Looper.loop() again after every throwable.
 * Each catch prints the trace. It schedules a process exit 100 ms later only when no handler
 * claimed the throwable and CrashInterceptor classifies it as ignorable.
 */
package com.landefen.app.os.crash;

import android.os.Looper;

import com.landefen.app.thread.ThreadUtils;

final class LooperLoopRunnable implements Runnable {
    static final LooperLoopRunnable INSTANCE = new LooperLoopRunnable();

    private LooperLoopRunnable() {
        // do nothing
    }

    @Override
    public final void run() {
        while (true) {
            // 这里是一个死循环
            // 每当出现异常时，这个循环捕捉异常后会继续下一个循环，目的是保证Looper的消息循环一直都在工作
            try {
                Looper.loop();
            } catch (Throwable e) {
                e.printStackTrace();
                if ((CrashInterceptor.handler == null || !CrashInterceptor.handler.onHandleException(e))
                        && CrashInterceptor.isIgnorableCrash(e)) {
                    ThreadUtils.postDelayedOnMain(() -> {
                        System.exit(0);
                    }, 100L);
                }
            }
        }
    }
}
