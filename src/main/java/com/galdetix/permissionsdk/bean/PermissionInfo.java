package com.galdetix.permissionsdk.bean;

import app.ui.config.PermissionDialogContent;

/**
 * A group of runtime permissions requested together, with the contents of its warning and
 * setting dialogs.
 */
public class PermissionInfo {
    /**
     * 权限组名
     */
    public String permissionName;

    /**
     * 权限列表
     */
    public String[] permissions;

    /**
     * 是否必须权限
     */
    public boolean necessary;

    /**
     * 拒绝后是否展示警告和设置弹框
     */
    public boolean showDialog;

    /**
     * 请求来源
     */
    public String source;

    /**
     * 警告弹框内容
     */
    public PermissionDialogContent warningContent;

    /**
     * 设置弹框内容
     */
    public PermissionDialogContent settingContent;

    /**
     * This returns the array itself, so a change made by the caller also shows in this object.
     */
    public String[] getPermissions() {
        return permissions;
    }
}
