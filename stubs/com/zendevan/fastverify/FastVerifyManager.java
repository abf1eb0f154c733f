/*
 * Stand-in for the operator one-tap login SDK's manager (not to be had here): told when a one-tap
 * login finished; one-tap login is switched off in this app.
 */
package com.zendevan.fastverify;

import android.util.Log;

public class FastVerifyManager {
    private static final FastVerifyManager INSTANCE = new FastVerifyManager();

    public static FastVerifyManager getInstance() {
        return INSTANCE;
    }

    /** The one-tap login finished. */
    public void onLoginFinished() {
        Log.i("FastVerifyStandIn", "one-tap login finished");
    }
}
