/*
 * Shared string key constants; as interface fields they are implicitly public static final, so
 * callers read them without an instance.
 */
package com.landefen.app.library.util;

/**
 * <p> 公共常量
 */
public interface CommonConstants {
    /**
     * 权限隐私是否同意
     */
    String PERMISSION_PRIVACY_SUCCESS = "permission_privacy_success";
    /**
     * 首页数据存储 HomeInfoEntity
     */
    String KEY_HOME_INFO_ENTITY = "key_home_info_entity";

    String KEY_GUIDE_SHOW = "key_guide_show";
}
