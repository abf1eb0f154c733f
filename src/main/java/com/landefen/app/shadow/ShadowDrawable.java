/*
 * Paints a rounded rectangle or a circle with a blurred drop shadow, for use as a view background.
 * The static apply helpers build an instance through Builder, switch the view to a software layer
 * and set it as the background. The software layer is needed because a Paint shadow layer on
 * shapes is not drawn under hardware acceleration on many API levels. setBounds insets the shape
 * by the shadow radius and shifts it against the offset, so the blur fits inside the view. draw
 * then paints a shadow pass and a fill pass over that rectangle, using either a solid color or a
 * horizontal gradient.
 */
package com.landefen.app.shadow;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

public class ShadowDrawable extends Drawable {

    public static void applyShadow(View view, int shapeRadius, int shadowColor, int shadowRadius, int offsetX, int offsetY) {
        ShadowDrawable drawable = new Builder().shapeRadius(shapeRadius).shadowColor(shadowColor)
                .shadowRadius(shadowRadius).offsetX(offsetX).offsetY(offsetY).build();
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        ViewCompat.setBackground(view, drawable);
    }

    public static void applyShadowWithBgColor(View view, int bgColor, int shapeRadius, int shadowColor, int shadowRadius, int offsetX, int offsetY) {
        ShadowDrawable drawable = new Builder().bgColor(bgColor).shapeRadius(shapeRadius)
                .shadowColor(shadowColor).shadowRadius(shadowRadius).offsetX(offsetX).offsetY(offsetY).build();
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        ViewCompat.setBackground(view, drawable);
    }

    public static void applyShadowWithShape(View view, int shape, int bgColor, int shapeRadius, int shadowColor,
                                            int shadowRadius, int offsetX, int offsetY) {
        ShadowDrawable drawable = new Builder().shape(shape).bgColor(bgColor).shapeRadius(shapeRadius)
                .shadowColor(shadowColor).shadowRadius(shadowRadius).offsetX(offsetX).offsetY(offsetY).build();
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        ViewCompat.setBackground(view, drawable);
    }

    /**
     * Takes any drawable, but still forces a software layer the same way the shadow helpers do.
     */
    public static void setViewBackground(View view, Drawable drawable) {
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        ViewCompat.setBackground(view, drawable);
    }

    /**
     * One color in the array gives a solid fill; two or more give a left-to-right gradient. The
     * array is kept by reference, not copied.
     */
    public static void applyShadowWithGradient(View view, int[] bgColor, int shapeRadius, int shadowColor, int shadowRadius, int offsetX, int offsetY) {
        ShadowDrawable drawable = new Builder().bgColors(bgColor).shapeRadius(shapeRadius)
                .shadowColor(shadowColor).shadowRadius(shadowRadius).offsetX(offsetX).offsetY(offsetY).build();
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        ViewCompat.setBackground(view, drawable);
    }

    /**
     * draw() tests only for SHAPE_RECT, so any other shape value draws a circle.
     */
    public static final int SHAPE_RECT = 0x01;
    public static final int SHAPE_CIRCLE = 0x02;
    private int[] bgColors;
    /**
     * The shape rectangle after insetting, rebuilt on every setBounds call.
     */
    private RectF bounds;
    private Paint shadowPaint;
    private Paint fillPaint;

    private int shape;
    private int shapeRadius;
    private int shadowRadius;
    private int offsetX;
    private int offsetY;

    private ShadowDrawable(int shape, int[] bgColors, int shapeRadius, int shadowColor, int shadowRadius, int offsetX, int offsetY) {
        this.shape = shape;
        this.bgColors = bgColors;
        this.shapeRadius = shapeRadius;
        this.shadowRadius = shadowRadius;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        shadowPaint = new Paint();
        // The shadow pass paints a transparent color, so only its shadow layer shows; the fill is
        // drawn over it in a second pass.
        shadowPaint.setColor(Color.TRANSPARENT);
        shadowPaint.setAntiAlias(true);
        shadowPaint.setShadowLayer(shadowRadius, offsetX, offsetY, shadowColor);
        shadowPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // The fill is chosen on each draw. A gradient takes the same y for both endpoints, so it
        // stays horizontal whatever that y is. An empty array reaches the gradient branch, and
        // LinearGradient needs at least two colors.
        if (bgColors != null) {
            if (bgColors.length == 1) {
                fillPaint.setColor(bgColors[0]);
            } else {
                fillPaint.setShader(new LinearGradient(bounds.left, bounds.height() / 2,
                        bounds.right, bounds.height() / 2, bgColors, null, Shader.TileMode.CLAMP));
            }
        }
        // The shadow comes first so the fill covers the shadow beneath the shape and leaves only
        // the blur around it.
        if (shape == SHAPE_RECT) {
            canvas.drawRoundRect(bounds, shapeRadius, shapeRadius, shadowPaint);
            canvas.drawRoundRect(bounds, shapeRadius, shapeRadius, fillPaint);
        } else {
            // The circle radius is half the shorter side: bounds of 100x60 give a radius of 30
            // around the center.
            canvas.drawCircle(bounds.centerX(), bounds.centerY(), Math.min(bounds.width(), bounds.height()) / 2, shadowPaint);
            canvas.drawCircle(bounds.centerX(), bounds.centerY(), Math.min(bounds.width(), bounds.height()) / 2, fillPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Only the shadow paint takes the alpha; the fill keeps its own color.
        shadowPaint.setAlpha(alpha);
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        // For a 200x100 view with shadowRadius 18, offsetX 0 and offsetY 4, the shape becomes (18,
        // 14, 182, 78). The shadow, shifted down by 4 to end at 82, then blurs 18 more to reach
        // the bottom edge at 100.
        super.setBounds(left, top, right, bottom);
        // Shrink by the shadow radius and shift against the shadow offset
        bounds = new RectF(left + shadowRadius - offsetX,
                top + shadowRadius - offsetY,
                right - shadowRadius - offsetX,
                bottom - shadowRadius - offsetY);
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        // As with setAlpha, the color filter only affects the shadow paint.
        shadowPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the corners and the shadow area let the content behind
        // show through.
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Defaults are a rectangle with corner radius 12, a single transparent fill color, shadow
     * radius 18 and no offset.
     */
    public static class Builder {
        private int shape = SHAPE_RECT;
        private int[] bgColors = new int[1];
        private int shapeRadius = 12;
        private int shadowColor = Color.parseColor("#4d000000");
        private int shadowRadius = 18;
        private int offsetX = 0;
        private int offsetY = 0;

        {
            bgColors[0] = Color.TRANSPARENT;
        }

        public ShadowDrawable build() {
            // The builder's bgColors array is passed by reference, so drawables built from one
            // builder share it.
            return new ShadowDrawable(shape, bgColors, shapeRadius, shadowColor, shadowRadius, offsetX, offsetY);
        }

        public Builder bgColor(int bgColor) {
            // Writes slot 0 of whatever array is current. After bgColors(new int[]{red, blue}), a
            // call to bgColor(green) changes the caller's array to {green, blue}, and the result
            // is still a gradient.
            bgColors[0] = bgColor;
            return this;
        }

        public Builder bgColors(int[] bgColors) {
            this.bgColors = bgColors;
            return this;
        }

        public Builder offsetX(int offsetX) {
            this.offsetX = offsetX;
            return this;
        }

        public Builder offsetY(int offsetY) {
            this.offsetY = offsetY;
            return this;
        }

        public Builder shadowColor(int shadowColor) {
            this.shadowColor = shadowColor;
            return this;
        }

        public Builder shadowRadius(int shadowRadius) {
            this.shadowRadius = shadowRadius;
            return this;
        }

        public Builder shape(int shape) {
            this.shape = shape;
            return this;
        }

        public Builder shapeRadius(int shapeRadius) {
            this.shapeRadius = shapeRadius;
            return this;
        }
    }
}
