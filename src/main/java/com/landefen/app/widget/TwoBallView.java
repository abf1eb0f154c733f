/*
 * Draws two dots on one horizontal line and animates them swapping sides around the view's center,
 * or places them from a fraction through setPercent. Each BallState holds one dot's x, color and
 * radius, and both dots share centerY. The AnimatorSet writes into the two states, and the left
 * offset listener's invalidate makes onDraw paint both, smaller dot first so the larger one
 * overlaps it. Centers come from onSizeChanged and onMeasure, and setPercent has no effect while
 * the animation runs.
 */
package com.landefen.app.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.landefen.app.library.util.DensityUtil;

/**
 * 左右两个小圆点跳来跳去.
 */
public class TwoBallView extends View {

    /**
     * Base dot radius, half of a 10dp diameter; the animators and setPercent scale from it.
     */
    private float radius = DEFAULT_RADIUS;

    private float centerX;

    private float centerY;

    /**
     * Largest horizontal offset of each dot from centerX; offsets run from -distance to +distance.
     */
    private float distance = DEFAULT_DISTANCE;

    private Paint paint;

    private BallState leftBall;

    private BallState rightBall;

    private AnimatorSet animatorSet;

    private static final float DEFAULT_RADIUS = DensityUtil.dip2px(10f)/2.0f;

    private static final float DEFAULT_DISTANCE = DensityUtil.dip2px(10f);

    private static final int DEFAULT_DURATION = 1200;

    private static final int DEFAULT_COLOR_LEFT = Color.parseColor("#3088ff");

    private static final int DEFAULT_COLOR_RIGHT = Color.parseColor("#3088ff");

    private long duration = DEFAULT_DURATION;

    public TwoBallView(Context context) {
        this(context, null);
    }

    public TwoBallView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TwoBallView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void createAnimators() {
        // Five keyframes spread evenly over the duration, so each leg takes a quarter of it. With
        // 1200 ms the left dot is at 1.2 radius at 300 ms, just as leftD puts it at the center,
        // and at 0.7 radius at 900 ms.
        ObjectAnimator leftRadius = ObjectAnimator.ofFloat(leftBall, "radius", radius, radius * 1.2f, radius, radius * 0.7f, radius);
        leftRadius.setRepeatCount(ValueAnimator.INFINITE);

        // Offset factor times distance: in one cycle the left dot goes from the left edge through
        // the center to the right edge and back.
        ValueAnimator leftD = ValueAnimator.ofFloat(-1f, 0f, 1f, 0f, -1f);
        leftD.setRepeatCount(ValueAnimator.INFINITE);
        leftD.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = (float) animation.getAnimatedValue();
                float x = centerX + distance * t;
                leftBall.setCenterX(x);
                // Only this listener invalidates; both offset animators run together in one set,
                // so one redraw per frame also shows the right dot's new position.
                invalidate();
            }
        });

        // Mirror of the left radius. At 300 ms the right dot passes the center at 0.7 radius while
        // the left is at 1.2, so onDraw paints the left one in front; at 900 ms it is the other
        // way round.
        ObjectAnimator rightRadius = ObjectAnimator.ofFloat(rightBall, "radius", radius, radius * 0.7f, radius, radius * 1.2f, radius);
        rightRadius.setRepeatCount(ValueAnimator.INFINITE);

        ValueAnimator rightD = ValueAnimator.ofFloat(1f, 0f, -1f, 0f, 1f);
        rightD.setRepeatCount(ValueAnimator.INFINITE);
        rightD.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = (float) animation.getAnimatedValue();
                float x = centerX + distance * t;
                rightBall.setCenterX(x);
            }
        });

        animatorSet = new AnimatorSet();
        animatorSet.playTogether(leftRadius, leftD, rightRadius, rightD);
        // The set starts at 1200 ms, and the linear interpolator keeps the keyframes evenly spaced
        // in time; setDuration replaces the duration later.
        animatorSet.setDuration(DEFAULT_DURATION);
        animatorSet.setInterpolator(new LinearInterpolator());
    }

    private void init(Context context) {
        leftBall = new BallState();
        rightBall = new BallState();

        leftBall.setColor(DEFAULT_COLOR_LEFT);
        rightBall.setColor(DEFAULT_COLOR_RIGHT);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Animators are built once, so animatorSet is non-null from construction on. Radius
        // keyframes are fixed from radius at build time, while the offset listeners read centerX
        // and distance on every frame.
        createAnimators();
    }

    /**
     * Maps a fraction to positions: d = (percent - 0.5) * 2 runs from -1 to 1. At 0.75, d = 0.5,
     * so the left dot sits at centerX - 0.5 distance with 0.6 radius and the right dot at centerX
     * + 0.5 distance with 0.75 radius. At 1 both reach full radius at opposite edges.
     */
    public void setPercent(float percent) {
        // Values outside 0 to 1 are ignored, and so is any call while the animation runs, so the
        // running animation alone drives the dot states.
        if(percent> 1 || percent<0) {
            return;
        }

        if (animatorSet.isRunning()) {
            return;
        }
        float d = (percent - 0.5f) * 2f;
        leftBall.setCenterX(centerX - d * distance);
        rightBall.setCenterX(centerX + d * distance);

        leftBall.setRadius(radius * (0.2f + d * 0.8f));
        rightBall.setRadius(radius * (0.5f + d * 0.5f));

        // At exactly 1 both radii are set to the base radius directly.
        if (percent >= 1) {
            leftBall.setRadius(radius);
            rightBall.setRadius(radius);
        }
        invalidate();
    }

    public void start() {
        // Does nothing while the view is not visible or the set is already running, so repeated
        // calls do not restart the cycle.
        if (getVisibility() != VISIBLE) {
            return;
        }
        if (animatorSet.isRunning()) {
            return;
        }
        if (animatorSet != null) {
            animatorSet.start();
        }
    }

    public void stop() {
        if (animatorSet != null) {
            // end() moves each animator to its last keyframe, which equals its first here, so the
            // dots rest where the cycle starts.
            animatorSet.end();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The smaller dot is drawn first so the larger one covers it where they overlap; when the
        // radii are equal the right dot ends up on top.
        if (leftBall.getRadius() > rightBall.getRadius()){
            paint.setColor(rightBall.getColor());
            canvas.drawCircle(rightBall.getCenterX(), centerY, rightBall.getRadius(), paint);

            paint.setColor(leftBall.getColor());
            canvas.drawCircle(leftBall.getCenterX(), centerY, leftBall.getRadius(), paint);
        }else{
            paint.setColor(leftBall.getColor());
            canvas.drawCircle(leftBall.getCenterX(), centerY, leftBall.getRadius(), paint);

            paint.setColor(rightBall.getColor());
            canvas.drawCircle(rightBall.getCenterX(), centerY, rightBall.getRadius(), paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // getWidth reflects the last layout, so this can still hold the previous size;
        // onSizeChanged sets the center from the new size.
        centerX =  getWidth()/2.0f;
        centerY = getHeight()/2.0f;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX =  w/2.0f;
        centerY = h/2.0f;
    }

    public void setBallColor(int color) {
        leftBall.setColor(color);
        rightBall.setColor(color);
    }

    public void setDuration(long duration) {
        this.duration = duration;
        if (animatorSet != null) {
            animatorSet.setDuration(duration);
        }
    }

    /**
     * Per-dot state written by the animators and setPercent and read by onDraw. The "radius"
     * ObjectAnimators reach setRadius by its name, so renaming that setter breaks the animation.
     */
    public class BallState {
        private float centerX;
        private int color;
        private float radius;

        public float getCenterX() {
            return centerX;
        }

        public int getColor() {
            return color;
        }

        public float getRadius() {
            return radius;
        }

        public void setCenterX(float x) {
            this.centerX = x;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public void setRadius(float r) {
            this.radius = r;
        }
    }

}
