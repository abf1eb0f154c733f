/*
 * Draws a filled circle, with a fixed 20dp maximum radius, at the middle of its bounds while the
 * host is pressed. A state set that contains state_pressed sets the pressed flag and starts a 50
 * ms linear animator. The animator drives radiusRatio from 0 to 1 through setRadiusRatio, and each
 * step invalidates, so draw grows the circle. Releasing clears the flag, but the circle still
 * draws until the animator's end callback clears animating. The paint colour is read through
 * ActivityMonitor's context, which must be available before construction.
 */
package com.landefen.app.widget.drawable;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

import androidx.annotation.IntRange;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.landefen.app.R;
import com.landefen.app.library.util.DensityUtil;
import com.landefen.app.os.ActivityMonitor;

public class PressedRippleDrawable extends Drawable {
    /**
     * Computed once when the class loads and used as maxRadius for any bounds, so the circle size
     * does not follow the view size.
     */
    private static final float DEFAULT_RADIUS = DensityUtil.dip2px(20.0F);
    /**
     * Must match the setRadiusRatio setter, which the animator reaches by this name; renaming
     * either one stops the animation from changing the field.
     */
    private static final String PROPERTY_NAME = "radiusRatio";
    private static final int ANIMATION_DURATION = 50;
    private Paint paint;
    private ObjectAnimator animator;
    private boolean animationEnabled;
    private boolean pressed;
    /**
     * True from the animator's start callback to its end callback, which lets draw keep painting
     * after release until the growth finishes.
     */
    private boolean animating;
    private float centerX;
    private float centerY;
    private float radiusRatio;
    private float maxRadius;

    public PressedRippleDrawable() {
        setup();
    }

    @SuppressLint("NewApi")
    private void setup() {
        animationEnabled = true;
        animator = ObjectAnimator.ofFloat(this, PROPERTY_NAME, 0.0f, 1.0f);
        animator.setDuration(ANIMATION_DURATION);
        animator.setInterpolator(new LinearInterpolator());
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setDither(true);
        paint.setAntiAlias(true);

        paint.setColor(ContextCompat.getColor(ActivityMonitor.getContext(), R.color.pressed_ripple));
    }

    /**
     * Kept from shrinking because only the animator calls it, by name. Equal values cause no
     * redraw. At 25 ms of the 50 ms run the ratio is 0.5, which gives a 10dp radius.
     */
    @Keep
    private void setRadiusRatio(float radiusRatio) {
        if (this.radiusRatio != radiusRatio) {
            this.radiusRatio = radiusRatio;
            invalidateSelf();
        }
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // Nothing is painted when the host is neither pressed nor animating, so a released,
        // finished ripple disappears even though radiusRatio keeps its last value.
        if (pressed || animating) {
            canvas.drawCircle(centerX, centerY, maxRadius * radiusRatio, paint);
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected boolean onStateChange(int[] stateSet) {
        boolean pressed = false;

        // Pressed becomes true if state_pressed appears anywhere in the set; an empty set counts
        // as released.
        for (int state : stateSet) {
            if (state == android.R.attr.state_pressed) {
                pressed = true;
            }
        }

        if (pressed) {
            this.pressed = true;
            if (animationEnabled) {
                animator.start();
            } else {
                radiusRatio = 1.0f;
                invalidateSelf();
            }
        } else {
            this.pressed = false;
            invalidateSelf();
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
        maxRadius = DEFAULT_RADIUS;
    }
}
