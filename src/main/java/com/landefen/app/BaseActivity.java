package com.landefen.app;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

/**
 * Base of the app's activities.
 */
public class BaseActivity extends FragmentActivity {

    /**
     * Set when ActivityMonitor finishes this activity because too many instances of its class
     * are alive, so the finish can be told apart from one the user asked for.
     */
    private boolean autoFinished;

    public void setAutoFinished(boolean autoFinished) {
        this.autoFinished = autoFinished;
    }

    public boolean isAutoFinished() {
        return autoFinished;
    }

    public View findViewByResId(int id) {
        return findViewById(id);
    }

    /**
     * Does nothing when no view with this id is in the current layout, so callers need not check
     * for null.
     */
    public void setOnClickListenerById(int id, View.OnClickListener listener) {
        View view = findViewById(id);
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }
}
