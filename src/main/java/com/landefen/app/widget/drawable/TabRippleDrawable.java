/*
 * Paints a circle in the main blue colour from the middle of its bounds that grows and fades each
 * time the host is pressed while enabled. onStateChange starts a 250 ms linear animator, created
 * only on Honeycomb and later, which drives radiusRatio from 0 to 1 through setRadiusRatio. Each
 * change invalidates, and draw derives both the radius and the alpha from that one ratio. Between
 * presses the ratio rests at 0 or 1, giving either a zero-radius circle or a fully transparent
 * one.
 */
package com.landefen.app.widget.drawable;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.animation.LinearInterpolator;

import androidx.annotation.IntRange;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.landefen.app.R;
import com.landefen.app.os.ActivityMonitor;

public class TabRippleDrawable extends Drawable {
    private static final int MAX_ALPHA = 128;
    private static final String PROPERTY_NAME = "radiusRatio";
    private static final int ANIMATION_DURATION = 250;
    private Paint paint;
    private ObjectAnimator animator;
    /**
     * Set only when the animator is created; onStateChange checks it, so a null animator on older
     * versions is never started.
     */
    private boolean animatable;
    private float centerX;
    private float centerY;
    private float radiusRatio;
    private float maxRadius;

    public TabRippleDrawable() {
        setup();
    }

    private void setup() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            animatable = true;
            animator = ObjectAnimator.ofFloat(this, PROPERTY_NAME, 0.0f, 1.0f);
            animator.setDuration(ANIMATION_DURATION);
            animator.setInterpolator(new LinearInterpolator());
        }

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setColor(ContextCompat.getColor(ActivityMonitor.getContext(), R.color.main_blue));

        // draw overwrites the paint alpha on every frame, so this value holds only until the first
        // draw.
        setAlpha(0);
    }

    @Keep
    private void setRadiusRatio(float radiusRatio) {
        if (this.radiusRatio != radiusRatio) {
            this.radiusRatio = radiusRatio;
            invalidateSelf();
        }
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // Alpha falls as the circle grows: 128 at ratio 0, 64 at 0.5 and 0 at 1. At ratio 0.5 with
        // a maxRadius of 100, the radius is 50.
        paint.setAlpha((int) ((1.0f - radiusRatio) * MAX_ALPHA));
        canvas.drawCircle(centerX, centerY, maxRadius * radiusRatio, paint);
    }

    @SuppressLint("NewApi")
    @Override
    protected boolean onStateChange(int[] stateSet) {
        boolean pressed = false;
        boolean enabled = false;

        for (int state : stateSet) {
            if (state == android.R.attr.state_pressed) {
                pressed = true;
            }
            if (state == android.R.attr.state_enabled) {
                enabled = true;
            }
        }

        // Both pressed and enabled must be in the state set. A press on a disabled host, or a
        // release, neither starts nor stops the animator.
        if (animatable && pressed && enabled) {
            animator.start();
        }
        return super.onStateChange(stateSet);
    }

    @Override
    public void setAlpha(@IntRange(from = 0, to = 255) int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        centerX = (right - left) / 2.0f;
        centerY = (bottom - top) / 2.0f;
        // maxRadius is the larger half-extent: bounds (0, 0, 200, 80) give a center of (100, 40),
        // and the circle reaches 100, the full width.
        maxRadius = Math.max(centerX, centerY);
    }
}
