/*
 * Stand-in for the operator one-tap login SDK's manager (not to be had here): told when a one-tap
 * login finished; one-tap login is switched off in this app.
 */
package com.zendevan.fastverify;

import android.util.Log;

public class c_2 {
    private static final c_2 INSTANCE = new c_2();

    public static c_2 a() {
        return INSTANCE;
    }

    /** The one-tap login finished. */
    public void e() {
        Log.i("FastVerifyStandIn", "one-tap login finished");
    }
}
