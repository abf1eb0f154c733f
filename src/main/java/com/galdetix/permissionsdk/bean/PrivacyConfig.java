package com.galdetix.permissionsdk.bean;

import app.ui.config.PermissionDialogConfig;

/**
 * Configuration of the privacy dialog and of its second-chance (warning) dialog.
 */
public class PrivacyConfig {
    /**
     * 隐私弹框配置
     */
    public PermissionDialogConfig privacyUIConfig;

    /**
     * 隐私挽留弹框配置
     */
    public PermissionDialogConfig privacyWarningUIConfig;

    /**
     * 升级用户是否展示
     */
    public boolean userFromUpdateShow;

    /**
     * 是否强制展示
     */
    public boolean forceShow;
}
