package com.galdetix.epermission.callback;

import com.galdetix.permissionsdk.bean.PermissionInfo;

/**
 * Result of {@code EPermission.requestPermission}: the granted and the denied groups, and whether
 * every necessary group was granted.
 */
public interface RequestCallback {

    /**
     * EPermission passes arrays that are never null but may be empty.
     */
    void onResult(PermissionInfo[] granted, PermissionInfo[] denied, boolean necessaryGranted);
}
