/*
 * Sends permission-flow analytics events, each a fixed key starting with "epermission_", through
 * the WlbStatistic app client. Everything is gated by the static enabled flag, which stays false
 * until setEnabled(true). reportEvent is the single sink. It drops the event when disabled, when
 * context is null or when the key is empty. Otherwise it logs the key at warn level through
 * PermissionLogger and passes it to the client's onEvent if getAppClient returns one. The
 * runtime-permission variants append the permission name with its "android.permission." prefix
 * removed, and the list variants report each element in turn.
 */
package com.galdetix.epermission.log;

import android.content.Context;
import android.text.TextUtils;

import com.statistic2345.IWlbClient;
import com.statistic2345.WlbStatistic;

import java.util.List;

/**
 * 权限框架流程数据埋点
 */
public class StatisticReporter
{

	/**
	 * Public and read on every call, so setting it directly has the same effect as setEnabled.
	 */
	public static boolean enabled = false;

	public static void setEnabled(boolean value)
	{
		enabled = value;
	}

	public static void reportRequestWindowFailed(Context context){
		reportEvent(context, "epermission_requestWindowFailed");
	}

	public static void reportRequestWindowStart(Context context){
		reportEvent(context, "epermission_requestWindowStart");
	}

	public static void reportRequestWindowSuccess(Context context){
		reportEvent(context, "epermission_requestWindowSuccess");
	}

	public static void reportEvent(Context context, String event)
	{
		// An empty or null event key is dropped here, as is any call while disabled or with a null
		// context.
		if (!enabled || context == null || TextUtils.isEmpty(event))
		{
			return;
		}
		// The warn log comes before the client lookup, so the event is logged (subject to
		// PermissionLogger's own gate) even when no client is returned.
		PermissionLogger.warn(event);
		IWlbClient client = WlbStatistic.getAppClient(context);
		// A null client means the event is silently not sent.
		if (client != null)
			client.onEvent(event);
	}

	public static void reportCheckNotificationFailed(Context context){
		reportEvent(context, "epermission_checkNotificationFailed");
	}

	public static void reportCheckNotificationListenerFailed(Context context){
		reportEvent(context, "epermission_checkNotificationListenerFailed");
	}

	public static void reportCheckNotificationListenerStart(Context context){
		reportEvent(context, "epermission_checkNotificationListenerStart");
	}

	public static void reportCheckNotificationListenerSuccess(Context context){
		reportEvent(context, "epermission_checkNotificationListenerSuccess");
	}

	public static void reportCheckNotificationStart(Context context){
		reportEvent(context, "epermission_checkNotificationStart");
	}

	public static void reportCheckNotificationSuccess(Context context){
		reportEvent(context, "epermission_checkNotificationSuccess");
	}

	public static void reportCheckRuntimeFailed(Context context, String permission){
		// Checked before building the key, so nothing is concatenated while reporting is off.
		if (!enabled)
		{
			return;
		}
		try
		{
			// replaceFirst takes a regex, and each dot in the prefix matches any character.
			// "android.permission.CAMERA" yields "epermission_checkRuntimeFailed_CAMERA", while a
			// name without the prefix is appended whole. A null permission throws
			// NullPointerException, which the catch swallows, so nothing is reported.
			reportEvent(context, "epermission_checkRuntimeFailed_" + permission.replaceFirst("android.permission.", ""));
		} catch (Exception ignored) {}
	}

	public static void reportCheckRuntimeFailedList(Context context, List<String> permissions){
		// A null list is ignored; otherwise each element becomes its own event, so a list of three
		// permissions produces three reportEvent calls.
		if (!enabled || permissions == null)
		{
			return;
		}
		for (String permission : permissions)
		{
			reportCheckRuntimeFailed(context, permission);
		}
	}

	public static void reportCheckRuntimeStart(Context context, String permission){
		if (!enabled)
		{
			return;
		}
		try
		{
			// Same prefix stripping and null handling as reportCheckRuntimeFailed, with the key
			// "epermission_checkRuntimeStart_" plus the stripped name.
			reportEvent(context, "epermission_checkRuntimeStart_" + permission.replaceFirst("android.permission.", ""));
		} catch (Exception ignored) {}
	}

	public static void reportCheckRuntimeSuccess(Context context, String permission){
		if (!enabled)
		{
			return;
		}
		try
		{
			// Same prefix stripping and null handling as reportCheckRuntimeFailed, with the key
			// "epermission_checkRuntimeSuccess_" plus the stripped name.
			reportEvent(context, "epermission_checkRuntimeSuccess_" + permission.replaceFirst("android.permission.", ""));
		} catch (Exception ignored) {}
	}

	public static void reportCheckRuntimeSuccessList(Context context, List<String> permissions){
		// A null list is ignored, as in reportCheckRuntimeFailedList; each element becomes its own
		// success event.
		if (!enabled || permissions == null)
		{
			return;
		}
		for (String permission : permissions)
		{
			reportCheckRuntimeSuccess(context, permission);
		}
	}

	public static void reportCheckWindowFailed(Context context){
		reportEvent(context, "epermission_checkWindowFailed");
	}

	public static void reportCheckWindowStart(Context context){
		reportEvent(context, "epermission_checkWindowStart");
	}

	public static void reportCheckWindowSuccess(Context context){
		reportEvent(context, "epermission_checkWindowSuccess");
	}

	public static void reportRequestNotificationFailed(Context context){
		reportEvent(context, "epermission_requestNotificationFailed");
	}

	public static void reportRequestNotificationListenerFailed(Context context){
		reportEvent(context, "epermission_requestNotificationListenerFailed");
	}

	public static void reportRequestNotificationListenerStart(Context context){
		reportEvent(context, "epermission_requestNotificationListenerStart");
	}

	public static void reportRequestNotificationListenerSuccess(Context context){
		reportEvent(context, "epermission_requestNotificationListenerSuccess");
	}

	public static void reportRequestNotificationStart(Context context){
		reportEvent(context, "epermission_requestNotificationStart");
	}

	public static void reportRequestNotificationSuccess(Context context){
		reportEvent(context, "epermission_requestNotificationSuccess");
	}

	public static void reportRequestRuntimeFailed(Context context, String permission){
		if (!enabled)
		{
			return;
		}
		try
		{
			// Same prefix stripping and null handling as the check variants; a null permission is
			// swallowed by the catch.
			reportEvent(context, "epermission_requestRuntimeFailed_" + permission.replaceFirst("android.permission.", ""));
		} catch (Exception ignored) {}
	}

	public static void reportRequestRuntimeFailedList(Context context, List<String> permissions){
		// permissions must be non-null while enabled, because the loop below dereferences it
		// without a null check.
		if (!enabled)
		{
			return;
		}
		for (String permission : permissions)
		{
			reportRequestRuntimeFailed(context, permission);
		}
	}

	public static void reportRequestRuntimeStart(Context context, String permission){
		if (!enabled)
		{
			return;
		}
		try
		{
			reportEvent(context, "epermission_requestRuntimeStart_" + permission.replaceFirst("android.permission.", ""));
		} catch (Exception ignored) {}
	}

	public static void reportRequestRuntimeStartList(Context context, List<String> permissions){
		// permissions must be non-null while enabled; each element is reported through
		// reportRequestRuntimeStart.
		if (!enabled)
		{
			return;
		}
		for (String permission : permissions)
		{
			reportRequestRuntimeStart(context, permission);
		}
	}

	public static void reportRequestRuntimeSuccess(Context context, String permission){
		if (!enabled)
		{
			return;
		}
		try
		{
			reportEvent(context, "epermission_requestRuntimeSuccess_" + permission.replaceFirst("android.permission.", ""));
		} catch (Exception ignored) {}
	}

	public static void reportRequestRuntimeSuccessList(Context context, List<String> permissions){
		// permissions must be non-null while enabled; each element is reported through
		// reportRequestRuntimeSuccess.
		if (!enabled)
		{
			return;
		}
		for (String permission : permissions)
		{
			reportRequestRuntimeSuccess(context, permission);
		}
	}
}
