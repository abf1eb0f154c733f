package com.galdetix.permissionsdk.bean;

import android.graphics.drawable.Drawable;

/**
 * One permission described in the privacy dialog.
 */
public class PermissionItem {
    public String name;

    public String description;

    /**
     * bindPermissions keeps the icon from the item layout when this is null.
     */
    public Drawable icon;
}
