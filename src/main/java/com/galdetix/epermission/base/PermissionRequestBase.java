package com.galdetix.epermission.base;

import android.app.Activity;
import android.content.Context;

import com.galdetix.epermission.callback.PermissionCallback;

/**
 * A running request for a special permission. start() answers at once when the permission is
 * already granted; otherwise it asks, and the caller checks again on its return from settings.
 *
 * @param <C> the checker type
 */
public abstract class PermissionRequestBase<C extends PermissionBase<?>> {
    protected final Context context;
    protected final C checker;
    protected PermissionCallback callback;

    public PermissionRequestBase(C checker) {
        this.checker = checker;
        // Uses the checker's context, so the checker decides whether an activity is available.
        this.context = checker.context;
    }

    public void setCallback(PermissionCallback callback) {
        this.callback = callback;
    }

    /**
     * Without a callback, a granted request, or one that has no activity, ends silently.
     */
    public void start() {
        if (checker.checkPermission()) {
            if (callback != null) {
                // Reports the grant without any lists of permissions.
                callback.onGranted(null, null);
            }
        } else if (context instanceof Activity) {
            requestPermission((Activity) context);
        } else if (callback != null) {
            // Without an activity there is no settings screen to open.
            callback.onDenied(null);
        }
    }

    public abstract void requestPermission(Activity activity);
}
