/*
 * Maps data-binding layout ids and view tags to binding classes for a single layout,
 * activity_flash. getDataBinder checks the root view's tag before it builds
 * ActivityFlashBindingImpl, and getLayoutId maps that tag back to the layout id.
 */
package com.landefen.app;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.landefen.app.databinding.ActivityFlashBindingImpl;

/**
 * The app's binding mapper, as the Android build generates it: activity_flash is its only layout.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    private static final String ACTIVITY_FLASH_TAG = "layout/activity_flash_0";

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        if (layoutId == R.layout.activity_flash) {
            Object tag = view.getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            // The tag must match exactly; a tagged root from any other layout variant throws here
            // instead of being bound.
            if (ACTIVITY_FLASH_TAG.equals(tag)) {
                return new ActivityFlashBindingImpl(component, view);
            }
            throw new IllegalArgumentException("The tag for activity_flash is invalid. Received: " + tag);
        }
        // Null tells the caller that this mapper does not know the layout id.
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // Roots made of several views are not mapped here; every layout id yields null.
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        return ACTIVITY_FLASH_TAG.equals(tag) ? R.layout.activity_flash : 0;
    }

    @Override
    public String convertBrIdToString(int localId) {
        // Binding id 0 is the "_all" id, and no other id has a name.
        return localId == 0 ? "_all" : null;
    }
}
