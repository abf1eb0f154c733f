/*
 * Serializable bean for one permission group, with retention and settings texts. isMustPermission
 * treats it as required when the name is STORAGE or the level is MUST_PERMISSION_LEVEL.
 * PermissionHelper's explicit import resolves PermissionInfo to the library bean instead of this
 * class.
 */
package com.landefen.app.permission;

import java.io.Serializable;

public class PermissionInfo implements Serializable {

    public static final int HOPE_PERMISSION_LEVEL = 0;
    public static final int MUST_PERMISSION_LEVEL = 1;

    public static final String NAME_STORAGE = "STORAGE";
    public static final String NAME_PHONESTATE = "PHONESTATE";

    // 权限组名
    public String name;

    // 非必须权限挽留后的次数
    public int retained;

    /**
     * The default of 0 equals HOPE_PERMISSION_LEVEL, so a new instance is optional unless named
     * STORAGE.
     */
    public int level;

    // 挽留标题
    public String retentionTitle;

    // 挽留内容
    public String retentionContent;

    // 挽留文案副标题
    public String retentionSubTitle;

    // 设置标题
    public String settingTitle;

    // 设置内容
    public String settingContent;

    // 设置内容副标题
    public String settingSubTitle;

    // app 名的占位符
    public String appNameHolder;

    public boolean isMustPermission() {
        if (NAME_STORAGE.equals(name)) {
            return true;
        }

        if (level == MUST_PERMISSION_LEVEL) {
            return true;
        }

        return false;
    }

}
