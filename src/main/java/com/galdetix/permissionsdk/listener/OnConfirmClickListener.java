package com.galdetix.permissionsdk.listener;

import android.view.View;

/**
 * Button clicks of a permission or privacy dialog.
 */
public interface OnConfirmClickListener {

    /**
     * The view is the button that was clicked.
     */
    void onPositiveClick(View view);

    void onNegativeClick(View view);
}
