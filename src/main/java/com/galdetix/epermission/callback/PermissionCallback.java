package com.galdetix.epermission.callback;

import java.util.List;

/**
 * Result of a permission check or request: granted, or denied.
 */
public interface PermissionCallback {

    /**
     * Either list may be null; PermissionRequestBase passes null for both.
     */
    void onGranted(List<String> grantList, List<String> autoGrantList);

    void onDenied(List<String> deniedList);
}
