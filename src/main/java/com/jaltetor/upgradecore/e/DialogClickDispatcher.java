/*
 * Forwards update-dialog clicks to one registered callback held only through a weak reference.
 * Each notify method does nothing when no callback is set or it has been garbage collected, so the
 * registrant must keep its own strong reference.
 */
package com.jaltetor.upgradecore.e;

import com.jaltetor.commonlib.bean.UpgradeResponse;
import com.jaltetor.commonlib.interfacz.IUpgradeDialogClickCallback;

import java.lang.ref.WeakReference;

public class DialogClickDispatcher {
    private static WeakReference<IUpgradeDialogClickCallback> callback;

    public static void setCallback(IUpgradeDialogClickCallback cb) {
        // Replaces any earlier callback. Passing null makes every later notification a no-op.
        callback = new WeakReference<>(cb);
    }

    public static void notifyConfirmUpdate(UpgradeResponse response) {
        if (hasCallback()) {
            callback.get().clickConfirmUpdate(response);
        }
    }

    public static void notifyIgnoreVersion(UpgradeResponse response) {
        if (hasCallback()) {
            callback.get().clickIgnoreThisVersion(response);
        }
    }

    public static void notifyDialogClose() {
        if (hasCallback()) {
            callback.get().clickDialogClose();
        }
    }

    private static boolean hasCallback() {
        return callback != null && callback.get() != null;
    }

}
