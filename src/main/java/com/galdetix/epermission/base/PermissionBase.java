package com.galdetix.epermission.base;

import android.app.Activity;
import android.content.Context;

import com.galdetix.epermission.callback.PermissionCallback;

/**
 * A special permission: how to check it, where its settings are and how to request it.
 *
 * @param <R> the request type
 */
public abstract class PermissionBase<R> {
    protected final Context context;

    /**
     * PermissionRequestBase reads this context and opens settings only when it is an Activity.
     */
    public PermissionBase(Context context) {
        this.context = context;
    }

    public abstract boolean checkPermission();

    public abstract void checkWithCallback(PermissionCallback callback);

    public abstract void openSettings(Activity activity, int requestCode);

    public abstract R createRequest(PermissionCallback callback);
}
