/*
 * Checks, through reflection on AppOpsManager, whether an app-op is in MODE_ALLOWED for the
 * calling app's own uid and package. The op is named by the AppOpsManager field that holds its
 * code, such as the string constants below. isOpAllowed reads the op's int code from that static
 * field, then invokes checkOpNoThrow with the code, the uid and the package name. A null context,
 * an empty op name, an API level below 18 or any throwable during the lookup all give true.
 */
package com.galdetix.epermission.log;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * Check whether an op called enabled on specified package
 * 
 * For example:
 * 1、OP_SYSTEM_ALERT_WINDOW
 * 2、OP_REQUEST_INSTALL_PACKAGES
 */
public class AppOpsUtil
{

	/**
	 * 通过方法获取的弹框权限状态
	 * 具体实现参考 {@link AppOpsManager#checkOpNoThrow(int, int, String)}
	 */
	public static final String CHECK_OP_NO_THROW = "checkOpNoThrow";

	/**
	 * 通过 AppOpsManager 获取的允许安装未知来源应用权限
	 * 具体实现参考 {@link AppOpsManager#OP_REQUEST_INSTALL_PACKAGES}
	 */
	public static final String OP_REQUEST_INSTALL_PACKAGES = "OP_REQUEST_INSTALL_PACKAGES";
	/**
	 * 通过 AppOpsManager 获取的Window权限
	 * 具体实现参考 {@link AppOpsManager#OP_SYSTEM_ALERT_WINDOW}
	 */
	public static final String OP_SYSTEM_ALERT_WINDOW = "OP_SYSTEM_ALERT_WINDOW";
	/**
	 * 通过 AppOpsManager 获取的通知权限
	 * 具体实现参考 {@link AppOpsManager#OP_POST_NOTIFICATION}
	 */
	public static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";
	/**
	 * 通过 AppOpsManager 获取的通知监听权限
	 * 具体实现参考 {@link AppOpsManager#OP_ACCESS_NOTIFICATIONS}
	 */
	public static final String OP_ACCESS_NOTIFICATIONS = "OP_ACCESS_NOTIFICATIONS";
	/**
	 * 通过 AppOpsManager 获取的修改系统全局设置权限
	 * 具体实现参考 {@link AppOpsManager#OP_WRITE_SETTINGS}
	 */
	public static final String OP_WRITE_SETTINGS = "OP_WRITE_SETTINGS";

	/**
	 * Like the constants above, each value is exactly an AppOpsManager field name, because
	 * isOpAllowed resolves it with getDeclaredField.
	 */
	public static final String OP_CAMERA = "OP_CAMERA";

	public static final String OP_COARSE_LOCATION = "OP_COARSE_LOCATION";

	public static final String OP_FINE_LOCATION = "OP_FINE_LOCATION";

	public static final String OP_READ_PHONE_STATE = "OP_READ_PHONE_STATE";

	public static final String OP_READ_EXTERNAL_STORAGE = "OP_READ_EXTERNAL_STORAGE";

	public static final String OP_WRITE_EXTERNAL_STORAGE = "OP_WRITE_EXTERNAL_STORAGE";

	private static final int RETRY_COUNT = 4;

	/**
	 * 无法检查时（参数无效、系统版本过低或反射失败）视为允许
	 */
	@SuppressLint("NewApi")
	public static boolean isOpAllowed(Context context, String op){
		boolean isAllowed = true;
		// JELLY_BEAN_MR2 is API 18; below it, and for a null context or empty op, the check is
		// skipped and true is returned.
		if (context != null && !TextUtils.isEmpty(op) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			try {
				// uid stays 0 if getApplicationInfo returns null, and the op is then checked
				// against uid 0 with this package name.
				int uid = 0;
				ApplicationInfo applicationInfo = context.getApplicationInfo();
				if (applicationInfo != null)
				{
					uid = applicationInfo.uid;
				}
				AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
				Method method = AppOpsManager.class.getMethod(CHECK_OP_NO_THROW, int.class, int.class, String.class);
				// The field is static, so the object passed to get is ignored; an op name with no
				// matching field throws here, and the catch leaves isAllowed true.
				int opCode = (int) AppOpsManager.class.getDeclaredField(op).get(Integer.class);

				// Only MODE_ALLOWED counts as allowed; every other mode the call returns,
				// including MODE_DEFAULT, makes the result false.
				if ((int) method.invoke(ops, opCode, uid, context.getPackageName()) != AppOpsManager.MODE_ALLOWED)
				{
					isAllowed = false;
				}
			} catch (Throwable ignored){
			}
		}
		return isAllowed;
	}
}
