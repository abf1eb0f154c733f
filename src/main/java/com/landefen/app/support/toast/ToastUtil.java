/*
 * Shows toasts by posting the work to the main thread through ThreadUtils.executeOnMain; it drops
 * empty text and does nothing when AppContextHolder has no context. On API 25 only, it uses
 * reflection to swap the toast's internal handler for SafeHandler, which swallows exceptions
 * thrown while dispatching. The reflected fields are looked up once in the static initializer. If
 * the swap fails on API 25, the toast is not shown.
 */
package com.landefen.app.support.toast;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.landefen.app.library.util.AppContextHolder;
import com.landefen.app.thread.ThreadUtils;

import java.lang.reflect.Field;

/**
 * Toast util
 */
public class ToastUtil {

    // Wraps the toast's handler so that exceptions thrown while handling its messages are swallowed
    private static class SafeHandler extends Handler {

    	private Handler wrapped;

    	/**
    	 * The no-arg Handler constructor binds to the creating thread's Looper; hookHandler runs
    	 * inside the main-thread tasks below, so that is the main Looper.
    	 */
    	private SafeHandler(Handler impl) {
    		wrapped = impl;
    	}

    	/**
    	 * Handler.dispatchMessage either runs a posted Runnable or calls handleMessage, which
    	 * forwards to the original handler; a Throwable from either is dropped here.
    	 */
    	@Override
    	public void dispatchMessage(Message msg) {
    		try {
                super.dispatchMessage(msg);
            } catch (Throwable ignored) {
            }
    	}

    	@Override
    	public void handleMessage(Message msg) {
    		wrapped.handleMessage(msg);
    	}
    }

    private static Field toastTnField;
    private static Field toastHandlerField;

    private static boolean hookHandler(Toast toast) {
	    if (toast != null && toastTnField != null && toastHandlerField != null) {
	        try {
	    		// The TN object's current handler is read and replaced in place, so the toast
	    		// still uses it through the wrapper.
	    		Object tn = toastTnField.get(toast);
	    		Handler preHandler = (Handler) toastHandlerField.get(tn);
	    		toastHandlerField.set(tn, new SafeHandler(preHandler));
	    		return true;
	    	} catch (Throwable ignored) {
	    	}
	    }
	    // Reached when the toast is null, a field lookup failed, or reflection threw.
	    return false;
    }

    // On API 25 the safe handler is hooked in; the toast is shown only if that succeeds
    public static boolean hookIfNeeded(Toast toast) {
        if (toast == null) {
            return false;
        }
        // Other API levels return true and show the toast unwrapped; on API 25, a failed hook
        // returns false and the caller skips show.
        if (Build.VERSION_CODES.N_MR1 == Build.VERSION.SDK_INT) {
            return hookHandler(toast);
        }
        return true;
    }

    static {
        // Cache Field, try hook when needed
        if (Build.VERSION_CODES.N_MR1 == Build.VERSION.SDK_INT) {
            try {
                // On failure, the fields stay null, so hookHandler returns false.
                toastTnField = Toast.class.getDeclaredField("mTN");
                toastTnField.setAccessible(true);
                toastHandlerField = toastTnField.getType().getDeclaredField("mHandler");
                toastHandlerField.setAccessible(true);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Center display
     */
    public static void showCenter(String msg) {
        showToastWithGravity(msg, Toast.LENGTH_SHORT, Gravity.CENTER);
    }


    /**
     * The resource id is resolved with the app context; with no context, the call does nothing.
     */
    public static void showLong(int msgId) {
        if (AppContextHolder.getContext() != null) {
            showLong(AppContextHolder.getContext().getString(msgId));
        }
    }

    public static void showLong(String msg) {
        showToast(msg, Toast.LENGTH_LONG);
    }

    public static void showShort(int msgId) {
        if (AppContextHolder.getContext() != null) {
            showShort(AppContextHolder.getContext().getString(msgId));
        }
    }

    public static void showShort(String msg) {
        showToast(msg, Toast.LENGTH_SHORT);
    }

    private static void showToast(final String msg, final int duration) {
        // Null or empty text is dropped before anything is posted to the main thread.
        if (TextUtils.isEmpty(msg) || AppContextHolder.getContext() == null) {
            return;
        }

        ThreadUtils.executeOnMain(new Runnable() {
            @Override
            public void run() {
                // Any failure while creating or showing the toast is printed and otherwise
                // ignored.
                try {
                    Toast toast =  Toast.makeText(AppContextHolder.getContext(), msg, duration);
                    if (ToastUtil.hookIfNeeded(toast)) {
                        toast.show();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }


    private static void showToastWithGravity(final String msg, final int duration, final int gravity) {
        if (TextUtils.isEmpty(msg) || AppContextHolder.getContext() == null) {
            return;
        }

        ThreadUtils.executeOnMain(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast toast =  Toast.makeText(AppContextHolder.getContext(), msg, duration);
                    toast.setGravity(gravity, 0, 0);
                    if (ToastUtil.hookIfNeeded(toast)) {
                        toast.show();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
