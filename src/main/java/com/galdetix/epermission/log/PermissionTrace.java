/*
 * Defines named trace points for the permission flow, each passing a fixed lower-case event key to
 * reportEvent. reportEvent has an empty body, so every report call here drops both the context and
 * the key. The public Build fields are copied from android.os.Build when the class loads and are
 * not written by any method here.
 */
package com.galdetix.epermission.log;

import android.content.Context;
import android.os.Build;

public class PermissionTrace
{

	/**
	 * Static and non-final, so these hold load-time Build values unless code elsewhere reassigns
	 * them.
	 */
	public static int SDK_INT = Build.VERSION.SDK_INT;
	public static String MODEL = Build.MODEL;
	public static String BRAND = Build.BRAND;
	public static String MANUFACTURER = Build.MANUFACTURER;

	/**
	 * Activity 已停止状态时，模块调用页面销毁代码
	 */
	public static void reportActivityBackDestroy(Context context){
		reportEvent(context, "activitybackdestroy");
	}

	public static void reportActivityNotStop(Context context){
		reportEvent(context, "activitynotstop");
	}

	/**
	 * 系统权限弹框悬浮失败
	 */
	public static void reportCanDrawOverlaysFailed(Context context){
		reportEvent(context, "candrawoverlaysfailed");
	}

	/**
	 * 开始检查是否存在系统安全权限弹框
	 */
	public static void reportCheckPermissionOp(Context context){
		reportEvent(context, "checkpermissionop");
	}

	/**
	 * 系统安全权限弹框检测完成
	 */
	public static void reportCheckPermissionResult(Context context){
		reportEvent(context, "checkpermissionresult");
	}

	/**
	 * 请求权限后超时销毁
	 */
	public static void reportDestroyOverTime(Context context){
		reportEvent(context, "destroyovertime");
	}

	/**
	 * 权限页面 Resume 第二次调用
	 */
	public static void reportOnPermissionResumeTwice(Context context){
		reportEvent(context, "onpermissionresumetwice");
	}

	/**
	 * ROM 安全检测失败或者抛异常
	 */
	public static void reportRomCheckFailed(Context context){
		reportEvent(context, "romcheckfailed");
	}

	/**
	 * 跳转到权限设置失败，进入兜底容错跳转浮窗权限设置
	 */
	public static void reportStartFloatSettingFailed(Context context){
		reportEvent(context, "startfloatsettingfailed");
	}

	/**
	 * 开始跳转权限请求前置弹框页面
	 */
	public static void reportStartPermissionActivity(Context context){
		reportEvent(context, "startpermissionactivity");
	}

	/**
	 * 跳转到前置态权限页面失败
	 */
	public static void reportStartPermissionFailed(Context context){
		reportEvent(context, "startpermissionfailed");
	}

	/**
	 * 跳转到权限设置失败，进入兜底方案
	 */
	public static void reportStartPermissionSettingFailed(Context context){
		reportEvent(context, "startpermissionsettingfailed");
	}

	/**
	 * 系统安全权限弹框检测失败
	 */
	public static void reportStrictCheckFailed(Context context, String errorMsg){
		// The key is "strickcheckfailed_" followed by errorMsg; string concatenation turns a null
		// errorMsg into "strickcheckfailed_null" instead of throwing.
		reportEvent(context, "strickcheckfailed_" + errorMsg);
	}

	/**
	 * Empty body: every report method ends here, and the event key is discarded.
	 */
	public static void reportEvent(Context context, String event)
	{
	}
}
