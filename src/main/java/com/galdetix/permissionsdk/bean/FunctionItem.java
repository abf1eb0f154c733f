package com.galdetix.permissionsdk.bean;

import android.graphics.drawable.Drawable;

/**
 * One function switch on the function page of the privacy tab dialog; the key names the stored
 * preference.
 */
public class FunctionItem {
    public String key;

    public String title;

    public String description;

    public Drawable icon;

    public boolean defaultChecked;
}
