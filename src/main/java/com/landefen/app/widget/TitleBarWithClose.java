package com.landefen.app.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.landefen.app.R;

/**
 * Title bar of the H5 container: back on the left, the title in the middle, and a close button that
 * appears once the page has navigated and closes the hosting activity.
 */
public class TitleBarWithClose extends FrameLayout {

    private TextView titleView;
    private View backView;
    private View closeView;

    public TitleBarWithClose(Context context) {
        this(context, null);
    }

    public TitleBarWithClose(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attached to this bar, so the findViewById calls below find the layout's views.
        LayoutInflater.from(context).inflate(R.layout.layout_title_bar_with_close, this, true);
        titleView = findViewById(R.id.tv_title_bar_title);
        backView = findViewById(R.id.tv_title_bar_back);
        closeView = findViewById(R.id.tv_title_bar_close);
        closeView.setOnClickListener(v -> {
            // When the view's context is not itself an Activity, the close button does nothing.
            if (getContext() instanceof Activity) {
                ((Activity) getContext()).finish();
            }
        });
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Nothing in this class hides the button again; its starting visibility comes from the layout.
     */
    public void showCloseButton() {
        closeView.setVisibility(VISIBLE);
    }

    /**
     * The listener goes on the back view.
     */
    public void setOnTitleClickListener(View.OnClickListener listener) {
        backView.setOnClickListener(listener);
    }
}
