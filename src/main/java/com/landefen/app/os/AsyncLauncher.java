/*
 * Runs start-up work on a background thread through ThreadUtils: first EnvSwitcher set-up, then an
 * attempt to stop the runtime's finalizer watchdog daemon through reflection. The watchdog is
 * reached through hidden runtime classes, so every step is guarded and a failure only prints a
 * stack trace.
 */
package com.landefen.app.os;

import com.landefen.app.thread.ThreadUtils;
import com.galdetix.env.EnvSwitcher;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class AsyncLauncher {
    private static final String TAG = "Magician.MALike";
    private static final Object LOCK = new Object();
    public static void launchAsync() {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                // Holding the class lock serialises EnvSwitcher.init with other code that locks
                // AsyncLauncher.class, including the static synchronized warmUp.
                synchronized (AsyncLauncher.class) {
                    Thread.currentThread().setName("app-async-launcher");
                    EnvSwitcher.init(ActivityMonitor.getContext());
                }
                // Runs outside the lock, so the watchdog step does not hold up other callers
                // synchronized on the class.
                runBackgroundTasks();
            }
        });
    }

    /**
     * Reads the daemon's singleton INSTANCE, then first tries to clear the thread field inherited
     * from its parent class. Only if that throws does it call the parent's stop method instead.
     */
    private static void stopFinalizerWatchdog() {
        try {
            Class watchdogClass = Class.forName("java.lang.Daemons$FinalizerWatchdogDaemon");
            Field instanceField = watchdogClass.getDeclaredField("INSTANCE");
            instanceField.setAccessible(true);
            Object daemon = instanceField.get(null);
            try {
                Class daemonParent = watchdogClass.getSuperclass();
                // With no parent class, neither field nor method can be found, so the method gives
                // up.
                if (daemonParent == null) return;
                Field threadField = daemonParent.getDeclaredField("thread");
                threadField.setAccessible(true);
                threadField.set(daemon, null);
            } catch (Throwable ignored) {
                ignored.printStackTrace();
                try {
                    Class daemonParent = watchdogClass.getSuperclass();
                    if (daemonParent == null) return;
                    Method m = daemonParent.getDeclaredMethod("stop");
                    m.setAccessible(true);
                    m.invoke(daemon);
                } catch (Throwable ignored1) {
                    ignored1.printStackTrace();
                }
            }
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
    }

    private static void runBackgroundTasks() {
        stopFinalizerWatchdog();
    }

    public static synchronized void warmUp() {

    }
}
