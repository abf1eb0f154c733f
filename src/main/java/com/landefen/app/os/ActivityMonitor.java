/*
 * Tracks activity and fragment lifecycles in the main process: a bounded page history, the live
 * and started activity lists, the resumed activity, and a per-class cap on live instances. init
 * registers one Application callback. Its onActivityCreated binds a recursive fragment callback to
 * that activity's PageRecord, fills and stores the record on a worker thread, and 1.5 s later
 * enforces the per-class cap. onActivityDestroyed marks the record and unwinds the stacks and
 * lists. setApplication must run before init, because registration reads the static application
 * field directly.
 */
package com.landefen.app.os;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.landefen.app.BaseActivity;
import com.landefen.app.library.ui.fragment.BaseFragment;
import com.landefen.app.library.util.DateUtils;
import com.landefen.app.support.log.AppLogger;
import com.landefen.app.support.store.LogFileStore;
import com.landefen.app.thread.ThreadUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity生命周期监控，记录页面及Fragment的状态
 */
public class ActivityMonitor {

    private static final String TAG = "MRuntime";
    public static final int INVALID_ID = -1;
    /**
     * Size from which each new activity triggers eviction of the oldest destroyed record.
     */
    private static final int MAX_RECORDS = 50;
    /**
     * Most BaseActivity instances of one class kept alive; creating one more finishes the oldest.
     */
    private static final int MAX_ACTIVITY_STACK = 8;

    public static boolean isDebug = false;
    public static boolean isLogging;

    /**
     * Set by setApplication; getContext and getApplication fill it with a bare Application only
     * when it is still null.
     */
    private static Application application;
    private static ActivityMonitor instance;
    /**
     * Activities between onStart and onStop, in start order, so the last element is the most
     * recently started one still visible.
     */
    private List<Activity> startedActivities = new ArrayList<>();
    /**
     * Page history keyed by activity hashCode. Insertion order lets eviction meet the oldest entry
     * first. It is read and written under a lock on the map itself.
     */
    private LinkedHashMap<Integer, PageRecord> records = new LinkedHashMap<>();
    /**
     * Per activity class, tracked BaseActivity instances with the oldest at the head.
     */
    private final HashMap<Class<?>, ArrayDeque<Activity>> activityStacks = new HashMap<>();
    /**
     * Every activity created and not yet destroyed, in creation order; activityCount moves in step
     * with it.
     */
    private final List<Activity> activities = new ArrayList<>();
    /**
     * Set on resume and cleared on pause, so it is null between one activity pausing and the next
     * resuming.
     */
    private Activity currentActivity;
    private int activityCount;
    /**
     * Main-looper handler, so delayed stack tracking runs on the UI thread with the lifecycle
     * callbacks and needs no lock on activityStacks.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Both accessors return the same cached instance; once a bare Application is substituted, only
     * setApplication replaces it.
     */
    @SuppressLint("CONTEXT_LEAK")
    public static Context getContext() {
        if (application == null) {
            application = new Application();
        }
        return application;
    }

    public static Application getApplication() {
        if (application == null) {
            application = new Application();
        }
        return application;
    }

    /**
     * Opens a private preferences file named by key on the context from getContext.
     */
    public static SharedPreferences getPreferences(String key) {
        return getContext().getSharedPreferences(key, Context.MODE_PRIVATE);
    }

    public static void setApplication(Application application) {
        ActivityMonitor.application = application;
    }

    public static SharedPreferences getDefaultPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    /**
     * Every activity event in the process passes through this single callback instance; all its
     * handlers run on the main thread.
     */
    private void registerLifecycleCallbacks() {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            // Example: eight live instances of class X are tracked. A ninth is created, and 1.5 s
            // later the head is removed, flagged as auto-finished if it is a BaseActivity, and
            // finished. Only then is the new one appended, so the count stays at eight.
            private void trackActivityStack(final Activity activity) {
                ArrayDeque<Activity> activityStack = activityStacks.get(activity.getClass());
                if (activityStack == null) {
                    activityStack = new ArrayDeque<>();
                    activityStacks.put(activity.getClass(), activityStack);
                }
                if (activityStack.size() == MAX_ACTIVITY_STACK) {
                    final Activity lastActivity = activityStack.removeFirst();
                    if (lastActivity instanceof BaseActivity) {
                        ((BaseActivity) lastActivity).setAutoFinished(true);
                    }
                    lastActivity.finish();
                }
                // An activity finishing or destroyed during the 1.5 s delay is not appended, so
                // the stack never holds an activity that onActivityDestroyed has already passed
                // over.
                if (activity instanceof BaseActivity) {
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        activityStack.addLast(activity);
                    }
                }
            }

            @Override
            public void onActivityCreated(final Activity activity, Bundle savedInstanceState) {
                AppLogger.debug(TAG, "onActivityCreated:" + activity.getClass().getName());
                final PageRecord record = new PageRecord();
                if (activity instanceof FragmentActivity) {
                    registerFragmentCallbacks((FragmentActivity) activity, record);
                }

                // The record is filled on another thread; the map is used only under its own lock,
                // and an activity destroyed before its record is put is marked destroyed here.
                ThreadUtils.execute(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (records) {
                            // From 50 records on, only the oldest destroyed record is evicted; if
                            // none is destroyed, nothing is removed and the map grows past 50 until
                            // one is.
                            if (records.size() >= MAX_RECORDS) {
                                // Breaking right after the removal keeps the loop from advancing
                                // an iterator over a map that has just been modified.
                                for (Map.Entry<Integer, PageRecord> entry : records.entrySet()) {
                                    if (entry.getValue().destroyed) {
                                        records.remove(entry.getKey());
                                        break;
                                    }
                                }
                            }
                            record.name = activity.getClass().getName();
                            // The same timestamp format is used in onActivityDestroyed, so create
                            // and destroy times compare as strings.
                            record.createTime = DateUtils.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
                            if (activity.isDestroyed()) {
                                record.destroyed = true;
                                record.destroyTime = record.createTime;
                            }
                            // The key is activity.hashCode(), the same key that
                            // onActivityDestroyed looks up.
                            records.put(activity.hashCode(), record);
                        }
                    }
                });
                // The cap is applied 1.5 s after creation, not at once, so the new activity is
                // already showing when an older one is finished.
                mainHandler.postDelayed(() -> trackActivityStack(activity), 1500);
                activities.add(activity);
                activityCount++;
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                AppLogger.debug(TAG, "onActivityDestroyed:" + activity.getClass().getName());
                synchronized (records) {
                    PageRecord record = records.get(activity.hashCode());
                    if (record != null) {
                        record.destroyed = true;
                        record.destroyTime = DateUtils.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
                    }
                }
                // The instance is removed from its class stack, and an emptied stack is dropped
                // from the map, so the map holds only classes with live tracked instances.
                ArrayDeque<Activity> activityStack = activityStacks.get(activity.getClass());
                if (activityStack != null && !activityStack.isEmpty()) {
                    activityStack.remove(activity);
                    if (activityStack.isEmpty()) {
                        activityStacks.remove(activity.getClass());
                    }
                }
                activities.remove(activity);
                activityCount--;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                AppLogger.debug(TAG, "onActivityPaused:" + activity.getClass().getName());
                // The field is cleared on every pause without checking which activity paused. It
                // relies on each pause coming before the next resume.
                currentActivity = null;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                AppLogger.debug(TAG, "onActivityResumed:" + activity.getClass().getName());
                currentActivity = activity;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                AppLogger.debug(TAG, "onActivityStarted:" + activity.getClass().getName());
                // Added at start and removed at stop, so the list holds only activities that are
                // at least partly visible.
                startedActivities.add(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                AppLogger.debug(TAG, "onActivityStopped:" + activity.getClass().getName());
                startedActivities.remove(activity);
            }
        });
    }

    /**
     * Passing true makes the callback recursive, so child fragments are recorded in the same map.
     * Entries are keyed by the hashCode of the fragment class name, so two live fragments of one
     * class share a single entry, and the later pre-attach overwrites the earlier one.
     */
    private void registerFragmentCallbacks(@NonNull final FragmentActivity activity, @NonNull final PageRecord record) {
        if (activity == null || record == null) {
            return;
        }
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            // Only BaseFragment reports user visibility; any other fragment is recorded with an
            // empty string. The value is refreshed only on start, resume, pause and stop.
            private String visibilityOf(Fragment f) {
                if (f instanceof BaseFragment) {
                    return ((BaseFragment) f).isUserVisible() ? "VISIBLE" : "INVISIBLE";
                }
                return "";
            }

            @Override
            public void onFragmentActivityCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
                super.onFragmentActivityCreated(fm, f, savedInstanceState);
                String name = f.getClass().getName();
                AppLogger.debug(TAG, "onFragmentActivityCreated:" + name);
                // Each state callback only updates an entry created at pre-attach. Fragments seen
                // without a pre-attach, or already detached, are skipped because the lookup
                // returns null.
                PageRecord.FragmentRecord fragmentRecord = record.fragments.get(name.hashCode());
                if (fragmentRecord != null) {
                    fragmentRecord.state = "onFragmentActivityCreated";
                }
            }

            @Override
            public void onFragmentAttached(FragmentManager fm, Fragment f, Context context) {
                super.onFragmentAttached(fm, f, context);
                String name = f.getClass().getName();
                AppLogger.debug(TAG, "onFragmentAttached:" + name);
                PageRecord.FragmentRecord fragmentRecord = record.fragments.get(name.hashCode());
                if (fragmentRecord != null) {
                    fragmentRecord.state = "onFragmentAttached";
                }
            }

            @Override
            public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
                super.onFragmentCreated(fm, f, savedInstanceState);
                String name = f.getClass().getName();
                AppLogger.debug(TAG, "onFragmentCreated:" + name);
                PageRecord.FragmentRecord fragmentRecord = record.fragments.get(name.hashCode());
                if (fragmentRecord != null) {
                    fragmentRecord.state = "onFragmentCreated";
                }
            }

            @Override
            public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
                super.onFragmentDestroyed(fm, f);
                String name = f.getClass().getName();
                AppLogger.debug(TAG, "onFragmentDestroyed:" + name);
                PageRecord.FragmentRecord fragmentRecord = record.fragments.get(name.hashCode());
                if (fragmentRecord != null) {
                    fragmentRecord.state = "onFragmentDestroyed";
                }
            }

            @Override
            public void onFragmentDetached(FragmentManager fm, Fragment f) {
                super.onFragmentDetached(fm, f);
                String name = f.getClass().getName();
                AppLogger.debug(TAG, "onFragmentDetached:" + name);
                try {
                    // Detaching removes the entry, so the map reflects only fragments currently
                    // attached to the activity.
                    record.fragments.remove(name.hashCode());
                } catch (Throwable throwable) {
                    //ignore
                }
            }

            @Override
            public void onFragmentPaused(FragmentManager fm, Fragment f) {
                super.onFragmentPaused(fm, f);
                String name = f.getClass().getName();
                AppLogger.debug(TAG, "onFragmentPaused:" + name);
                PageRecord.FragmentRecord fragmentRecord = record.fragments.get(name.hashCode());
                if (fragmentRecord != null) {
                    fragmentRecord.state = "onFragmentPaused";
                    fragmentRecord.visibility = visibilityOf(f);
                }
            }

            @Override
            public void onFragmentPreAttached(FragmentManager fm, Fragment f, Context context) {
                super.onFragmentPreAttached(fm, f, context);
                String name = f.getClass().getName();
                AppLogger.debug(TAG, "onFragmentPreAttached:" + name);
                // The map is created lazily here. The other callbacks read record.fragments
                // without a null check and rely on pre-attach having run first.
                if (record.fragments == null) {
                    record.fragments = new ArrayMap<>(1);
                }
                PageRecord.FragmentRecord fragmentRecord = new PageRecord.FragmentRecord();
                fragmentRecord.className = name;
                fragmentRecord.tag = f.getTag();
                fragmentRecord.state = "onFragmentPreAttached";
                try {
                    record.fragments.put(name.hashCode(), fragmentRecord);
                } catch (Throwable throwable) {
                    //ignore
                }
            }

            @Override
            public void onFragmentResumed(FragmentManager fm, Fragment f) {
                super.onFragmentResumed(fm, f);
                String name = f.getClass().getName();
                AppLogger.debug(TAG, "onFragmentResumed:" + name);
                PageRecord.FragmentRecord fragmentRecord = record.fragments.get(name.hashCode());
                if (fragmentRecord != null) {
                    fragmentRecord.state = "onFragmentResumed";
                    fragmentRecord.visibility = visibilityOf(f);
                }
            }

            @Override
            public void onFragmentSaveInstanceState(FragmentManager fm, Fragment f, Bundle outState) {
                super.onFragmentSaveInstanceState(fm, f, outState);
                String name = f.getClass().getName();
                PageRecord.FragmentRecord fragmentRecord = record.fragments.get(name.hashCode());
                if (fragmentRecord != null) {
                    fragmentRecord.state = "onFragmentSaveInstanceState";
                }
            }

            @Override
            public void onFragmentStarted(FragmentManager fm, Fragment f) {
                super.onFragmentStarted(fm, f);
                String name = f.getClass().getName();
                AppLogger.debug(TAG, "onFragmentStarted:" + name);
                PageRecord.FragmentRecord fragmentRecord = record.fragments.get(name.hashCode());
                if (fragmentRecord != null) {
                    fragmentRecord.state = "onFragmentStarted";
                    fragmentRecord.visibility = visibilityOf(f);
                }
            }

            @Override
            public void onFragmentStopped(FragmentManager fm, Fragment f) {
                super.onFragmentStopped(fm, f);
                String name = f.getClass().getName();
                AppLogger.debug(TAG, "onFragmentStopped:" + name);
                PageRecord.FragmentRecord fragmentRecord = record.fragments.get(name.hashCode());
                if (fragmentRecord != null) {
                    fragmentRecord.state = "onFragmentStopped";
                    fragmentRecord.visibility = visibilityOf(f);
                }
            }

            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                super.onFragmentViewCreated(fm, f, v, savedInstanceState);
                String name = f.getClass().getName();
                AppLogger.debug(TAG, "onFragmentViewCreated:" + name);
                PageRecord.FragmentRecord fragmentRecord = record.fragments.get(name.hashCode());
                if (fragmentRecord != null) {
                    fragmentRecord.state = "onFragmentViewCreated";
                }
            }

            @Override
            public void onFragmentViewDestroyed(FragmentManager fm, Fragment f) {
                super.onFragmentViewDestroyed(fm, f);
                String name = f.getClass().getName();
                AppLogger.debug(TAG, "onFragmentViewDestroyed:" + name);
                PageRecord.FragmentRecord fragmentRecord = record.fragments.get(name.hashCode());
                if (fragmentRecord != null) {
                    fragmentRecord.state = "onFragmentViewDestroyed";
                }
            }
        }, true);
    }

    /**
     * Double-checked locking: the lock is taken only while no instance exists, and the second
     * check stops two racing threads from each creating one.
     */
    public static ActivityMonitor getInstance() {
        if (instance == null) {
            synchronized (ActivityMonitor.class) {
                if (instance == null) {
                    instance = new ActivityMonitor();
                }
            }
        }
        return instance;
    }

    /**
     * This is the live map, not a copy. Callers that iterate it should hold its lock, as the
     * callbacks do, since a worker thread may insert or evict at any time.
     */
    public LinkedHashMap<Integer, PageRecord> getRecords() {
        return records;
    }

    public List<Activity> getActivities() {
        return activities;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public List<Activity> getStartedActivities() {
        return startedActivities;
    }

    /**
     * Returns the simple class name of the last started activity not yet stopped, or an empty
     * string when none is started.
     */
    public String getTopActivityName() {
        if (startedActivities.size() > 0) {
            Activity topActivity = startedActivities.get(startedActivities.size() - 1);
            if (topActivity != null) {
                return topActivity.getClass().getSimpleName();
            }
        }
        return "";
    }

    /**
     * True when no created activity remains undestroyed. It is based on the activities list, not
     * activityCount.
     */
    public boolean isEmpty() {
        return getActivities().size() <= 0;
    }

    /**
     * Callbacks are registered only when the current process name equals the app's package name.
     * In any other process, every list here stays empty.
     */
    public void init() {
        final String APP_PROCESS = "com.arti.world";
        final String processName = LogFileStore.getProcessName();
        // 只在主进程中注册生命周期监听
        if (APP_PROCESS.equals(processName)) {
            registerLifecycleCallbacks();
        }
    }

}
