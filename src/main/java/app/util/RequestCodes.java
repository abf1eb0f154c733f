/*
 * Request codes for opening the system settings screen and for the permission request.
 */
package app.util;

public class RequestCodes {
    /**
     * 请求系统权限设置界面的CODE
     */
    public static final int REQUEST_CODE_SETTING = 0x4E22;

    /**
     * 请求应用权限时的CODE
     */
    public static final int REQUEST_CODE_PERMISSION = 0x4E20;
}
