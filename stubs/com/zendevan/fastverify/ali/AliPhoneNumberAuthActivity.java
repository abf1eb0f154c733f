/*
 * Stand-in for the operator one-tap login page (Aliyun number authentication, not to be had here).
 * One-tap login is switched off in this app; the page only keeps track of its live instance.
 */
package com.zendevan.fastverify.ali;

import android.app.Activity;
import android.os.Bundle;

import java.lang.ref.WeakReference;

public class AliPhoneNumberAuthActivity extends Activity {
    private static WeakReference<Activity> live = new WeakReference<>(null);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        live = new WeakReference<>(this);
    }

    /** The open one-tap page, or null. */
    public static Activity current() {
        return live.get();
    }

    /** Closes the one-tap page. */
    public static void finishCurrent() {
        Activity activity = live.get();
        if (activity != null) {
            activity.finish();
        }
    }
}
