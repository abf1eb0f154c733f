/*
 * Drives a TwoBallView from SmartRefreshLayout's header callbacks. The constructor centres one
 * ball view in the header and gives the header a 60dp minimum height. Dragging feeds the pull
 * fraction to the balls, the refresh animator starts them, and finishing stops them.
 */
package com.landefen.app.widget;

import android.content.Context;

import androidx.annotation.NonNull;

import com.landefen.app.library.util.DensityUtil;
import com.scwang.smart.refresh.layout.api.RefreshHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.simple.SimpleComponent;

/**
 * Pull-to-refresh header showing a TwoBallView: the balls follow the pull, spin while refreshing and
 * stop when the refresh finishes.
 */
public class TwoBallHeader extends SimpleComponent implements RefreshHeader {

    private final TwoBallView ballView;

    public TwoBallHeader(Context context) {
        super(context, null, 0);
        ballView = new TwoBallView(context);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        addView(ballView, params);
        setMinimumHeight(DensityUtil.dip2px(60f));
    }

    public void setColor(int color) {
        ballView.setBallColor(color);
    }

    @Override
    public void onMoving(boolean isDragging, float percent, int offset, int height, int maxDragHeight) {
        // Only a finger drag moves the balls; positions reached while the layout springs back are
        // ignored. Over-pulling gives a percent above 1, so it is clamped, for example 1.4 becomes
        // 1.
        if (isDragging) {
            ballView.setPercent(Math.min(percent, 1f));
        }
    }

    @Override
    public void onStartAnimator(@NonNull RefreshLayout refreshLayout, int height, int maxDragHeight) {
        ballView.start();
    }

    @Override
    public int onFinish(@NonNull RefreshLayout refreshLayout, boolean success) {
        ballView.stop();
        // The value is the delay before the header closes, so 0 lets it close as soon as the balls
        // stop.
        return 0;
    }
}
