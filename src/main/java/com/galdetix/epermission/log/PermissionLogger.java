/*
 * Writes debug log lines under the static TAG, but only when shouldLog is true. That happens when
 * debugEnabled is set at runtime, or when the "PermissionLogger" tag was loggable at VERBOSE when
 * the class loaded. Each level method returns the android.util.Log result, or -1 when logging is
 * suppressed or the message is null.
 */
package com.galdetix.epermission.log;

import android.util.Log;

/**
 * 权限框架调试日志
 */
public class PermissionLogger
{

	public static boolean debugEnabled = false;
	/**
	 * Read once at class load, so changing the tag's log level later has no effect until the
	 * process restarts.
	 */
	private static final boolean loggable = isLoggable("PermissionLogger");

	private PermissionLogger()
	{

	}

	/**
	 * 日志 TAG
	 */
	public static String TAG = "EPermission";

	public static int debug(String msg)
	{
		return shouldLog() && null != msg ? Log.d(TAG, msg) : -1;
	}

	public static int error(String msg)
	{
		return shouldLog() && null != msg ? Log.e(TAG, msg) : -1;
	}

	public static int info(String msg)
	{
		return shouldLog() && null != msg ? Log.i(TAG, msg) : -1;
	}

	private static boolean shouldLog()
	{
		return debugEnabled || loggable;
	}

	private static boolean isLoggable(String tag)
	{
		return Log.isLoggable(tag, Log.VERBOSE);
	}

	public static int verbose(String msg)
	{
		return shouldLog() && null != msg ? Log.v(TAG, msg) : -1;
	}

	public static int warn(String msg)
	{
		return shouldLog() && null != msg ? Log.w(TAG, msg) : -1;
	}
}
