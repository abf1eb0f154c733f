/*
 * Builds rounded rectangle backgrounds as GradientDrawables (solid, stroked or linear gradient)
 * and combines them into StateListDrawables with pressed, disabled and default entries, either as
 * two fixed button styles or through the configurable SelectorDrawableBuilder. Colors and dp sizes
 * are resolved through the context held by AppContextHolder, so it must hold a context before
 * those calls. The rest are view helpers: a per-view click debounce kept in a view tag,
 * scroll-to-top calls that follow a smooth scroll with a delayed jump, and a background setter
 * chosen by API level.
 */
package com.landefen.app.library.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ScrollView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.smart.library.R;

public class DrawableUtils {

    private static final String TAG = "DrawableUtils";

    private static long lastClickTime;

    /**
     * Resolves a color resource against the context held by AppContextHolder, so no view or
     * activity is needed at the call site.
     */
    @ColorInt
    public static int getColor(@ColorRes int resId) {
        Context context = AppContextHolder.getContext();
        return ContextCompat.getColor(context, resId);
    }

    /**
     * Corner radii, when given, follow GradientDrawable's format of eight pixel values, an x/y
     * pair for each corner starting top-left and going clockwise; null keeps square corners.
     */
    public static Drawable createSolidDrawable(@Nullable float[] radius, @ColorInt int solidColor) {
        GradientDrawable dr = new GradientDrawable();
        dr.setShape(GradientDrawable.RECTANGLE);
        if (radius != null) {
            dr.setCornerRadii(radius);
        }
        dr.setColor(solidColor);
        return dr;
    }

    /**
     * The gradient runs linearly from startColor at the bottom-left corner to endColor at the
     * top-right corner.
     */
    public static Drawable createGradientDrawable(@Nullable float[] radius, @ColorInt int startColor, @ColorInt int endColor) {
        GradientDrawable dr = new GradientDrawable();
        dr.setShape(GradientDrawable.RECTANGLE);
        if (radius != null) {
            dr.setCornerRadii(radius);
        }
        dr.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        dr.setOrientation(GradientDrawable.Orientation.BL_TR);
        dr.setColors(new int[]{startColor, endColor});
        return dr;
    }

    /**
     * strokeWidth is in pixels and draws the border in strokeColor, while solidColor fills the
     * inside; a transparent fill gives an outline only.
     */
    public static Drawable createStrokeDrawable(@Nullable float[] radius, int strokeWidth, @ColorInt int strokeColor, @ColorInt int solidColor) {
        GradientDrawable dr = new GradientDrawable();
        dr.setShape(GradientDrawable.RECTANGLE);
        if (radius != null) {
            dr.setCornerRadii(radius);
        }
        dr.setStroke(strokeWidth, strokeColor);
        dr.setColor(solidColor);
        return dr;
    }

    public static Drawable createButtonBackground() {
        // 20dp is converted to pixels, and the same value fills all eight radius slots so every
        // corner gets the same rounding.
        float radius = DensityUtil.dip2px(AppContextHolder.getContext(), 20f);
        float radiusArray[] = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
        Drawable normal = DrawableUtils.createSolidDrawable(radiusArray, DrawableUtils.getColor(R.color.main_blue));
        Drawable pressed = DrawableUtils.createSolidDrawable(radiusArray, DrawableUtils.getColor(R.color.btn_diagnostic_pressed));
        Drawable disabled = DrawableUtils.createSolidDrawable(radiusArray, DrawableUtils.getColor(R.color.grey_stroke));
        // A StateListDrawable uses the first entry whose states match, so pressed is checked
        // before disabled, and the empty state set, which matches everything, has to be added last
        // or it would hide the others.
        StateListDrawable result = new StateListDrawable();
        result.addState(new int[]{android.R.attr.state_pressed}, pressed);
        result.addState(new int[]{-android.R.attr.state_enabled}, disabled);
        result.addState(new int[]{}, normal);
        return result;
    }

    /**
     * Outline version of the button: a 1dp main_blue border on a transparent fill, the pressed
     * state adds a fill color, and the disabled state greys the border; entries are added in the
     * same order as createButtonBackground.
     */
    public static Drawable createBorderButtonBackground() {
        float radius = DensityUtil.dip2px(AppContextHolder.getContext(), 20f);
        int strokeWidth = DensityUtil.dip2px(AppContextHolder.getContext(), 1f);
        int strokeColor = DrawableUtils.getColor(R.color.main_blue);
        int transparent = DrawableUtils.getColor(android.R.color.transparent);

        float radiusArray[] = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};

        Drawable normal = DrawableUtils.createStrokeDrawable(radiusArray, strokeWidth, strokeColor, transparent);

        Drawable pressed = DrawableUtils.createStrokeDrawable(radiusArray
                , strokeWidth
                , strokeColor
                , DrawableUtils.getColor(R.color.color_btn_with_border_pressed));

        Drawable disabled = DrawableUtils.createStrokeDrawable(radiusArray
                , strokeWidth
                , DrawableUtils.getColor(R.color.grey_stroke)
                , transparent);

        StateListDrawable result = new StateListDrawable();
        result.addState(new int[]{android.R.attr.state_pressed}, pressed);
        result.addState(new int[]{-android.R.attr.state_enabled}, disabled);
        result.addState(new int[]{}, normal);
        return result;
    }

    /**
     * 屏蔽500ms内多次点击
     *
     * @param view 被点击的 view
     * @return if true 快速点击, false 可以正常点击
     */
    public static boolean isFastClick(@NonNull View view) {
        if (view == null) {
            return false;
        }
        // The last accepted click time is stored on the view itself under this tag key, so each
        // view is debounced independently.
        int tagKey = R.id.last_click_time;
        Object tag = view.getTag(tagKey);

        if (!(tag instanceof Long)) { // 此处也避免了 tag == null
            // 首次点击, 记录点击时间
            view.setTag(tagKey, System.currentTimeMillis());
            return false;
        }
        long now = System.currentTimeMillis();
        long preClickTag = (Long) tag;
        long deltaTime = now - preClickTag;
        // A zero or negative delta, as when the clock moves back or two calls land in the same
        // millisecond, counts as a normal click.
        boolean fastClick = 0 < deltaTime && deltaTime < 500;
        // Fast clicks leave the stored time alone, so the 500 ms window runs from the last
        // accepted click: a click at 1000 is stored, 1300 and 1450 are fast, and 1600 is accepted
        // and becomes the new reference.
        if (!fastClick) { // 正常点击的时候, 更新 tag;
            view.setTag(tagKey, now);
        }
        return fastClick;
    }

    /**
     * Starts a smooth scroll to the first item, then after 100 ms jumps there directly if the
     * first visible position is still above zero, for when the smooth scroll has not reached the
     * top. The no-argument Handler binds to the calling thread's Looper, so this must run on a
     * Looper thread such as the main thread.
     */
    public static void scrollListToTop(final AbsListView scrollListView) {
        if (scrollListView == null) {
            return;
        }
        scrollListView.smoothScrollToPosition(0);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (scrollListView.getFirstVisiblePosition() > 0) {
                    scrollListView.setSelection(0);
                }
            }
        }, 100);
    }

    /**
     * Same pattern as scrollListToTop; the delayed jump only applies with a LinearLayoutManager or
     * a subclass of it, and other layout managers get just the smooth scroll.
     */
    public static void scrollRecyclerToTop(final RecyclerView scrollRecyclerView) {
        if (scrollRecyclerView == null) {
            return;
        }
        scrollRecyclerView.smoothScrollToPosition(0);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                RecyclerView.LayoutManager layoutManager = scrollRecyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager &&
                        ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition() > 0) {
                    scrollRecyclerView.scrollToPosition(0);
                }
            }
        }, 100);
    }

    /**
     * ScrollView variant of the same pattern, using the vertical scroll offset as the check; its
     * Handler also needs a Looper thread.
     */
    public static void scrollViewToTop(final ScrollView view) {
        if (view == null) {
            return;
        }
        // Scrolls the content to zero, and the delayed check uses the same target.
        view.smoothScrollTo(0, 0);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (view.getScrollY() > 0) {
                    view.scrollTo(0, 0);
                }
            }
        }, 100);
    }

    public static void setViewBackground(@NonNull View view, Drawable drawable) {
        // setBackground exists from API 16; older versions use setBackgroundDrawable, which does
        // the same job.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Collects radius, colors and stroke width through chained setters and turns them into a
     * StateListDrawable; setters that get unusable input keep the previous value.
     */
    public static class SelectorDrawableBuilder {
        /**
         * A radius of 0 doubles as "not set", so building with radius 0 gives null rather than
         * square corners.
         */
        private static final float DEFAULT_RADIUS = 0f;
        /**
         * -1 marks a stroke width that was never set, which turns off the stroke branch of build.
         */
        private static final int DEFAULT_STROKE_WIDTH = -1;

        private float radius = DEFAULT_RADIUS;
        private int[] strokeColors;
        private int strokeWidth = DEFAULT_STROKE_WIDTH;
        private int[] solidColors;
        private int[] gradientColors;

        /**
         * Chooses one style by priority: solid colors if set, otherwise strokes when both colors
         * and width are set, otherwise gradient colors. Returns null when the radius is unset or
         * no style yields a drawable; the radius is used as pixels for all eight corner values.
         */
        public StateListDrawable build() {
            // 没有radius不构造
            if (radius == DEFAULT_RADIUS) {
                return null;
            }
            float[] radiusArray = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
            Drawable normal;
            Drawable pressed;
            Drawable disabled;

            // solidColors is read as normal, pressed, disabled in that order; missing entries
            // leave that state out and extra entries are ignored.
            if (solidColors != null) {
                normal = createSolidDrawable(radiusArray, solidColors[0]);
                int length = solidColors.length;

                if (length > 1) {
                    pressed = createSolidDrawable(radiusArray, solidColors[1]);
                } else {
                    pressed = null;
                }

                if (length > 2) {
                    disabled = createSolidDrawable(radiusArray, solidColors[2]);
                } else {
                    disabled = null;
                }

            } else {
                // strokeColors holds (border, fill) pairs per state: indexes 0-1 normal, 2-3
                // pressed, 4-5 disabled. The setter only accepts a non-empty even length, so index
                // 1 always exists; with four values you get normal and pressed but no disabled
                // entry.
                if (strokeColors != null && strokeWidth != DEFAULT_STROKE_WIDTH) {
                    int length = strokeColors.length;
                    normal = createStrokeDrawable(radiusArray, strokeWidth, strokeColors[0], strokeColors[1]);
                    if (length > 3) {
                        pressed = createStrokeDrawable(radiusArray, strokeWidth, strokeColors[2], strokeColors[3]);
                    } else {
                        pressed = null;
                    }
                    if (length > 5) {
                        disabled = createStrokeDrawable(radiusArray, strokeWidth, strokeColors[4], strokeColors[5]);
                    } else {
                        disabled = null;
                    }
                } else {

                    // Gradients need start/end pairs for normal (0-1) and pressed (2-3); a fifth
                    // value, if present, becomes a solid disabled fill.
                    if (gradientColors == null || gradientColors.length < 4) {
                        normal = null;
                        pressed = null;
                        disabled = null;
                    } else {
                        normal = createGradientDrawable(radiusArray, gradientColors[0], gradientColors[1]);
                        pressed = createGradientDrawable(radiusArray, gradientColors[2], gradientColors[3]);
                        if (gradientColors.length >= 5) {
                            disabled = createSolidDrawable(radiusArray, gradientColors[4]);
                        } else {
                            disabled = null;
                        }
                    }
                }
            }

            // Reached with all three null in the gradient branch without gradient colors, for
            // example when only a radius was set.
            if (normal == null && pressed == null && disabled == null) {
                return null;
            }

            // Entries are added pressed, disabled, then the catch-all normal state last, since the
            // first matching entry wins.
            StateListDrawable result = new StateListDrawable();
            if (pressed != null) {
                result.addState(new int[]{android.R.attr.state_pressed}, pressed);
            }
            if (disabled != null) {
                result.addState(new int[]{-android.R.attr.state_enabled}, disabled);
            }
            if (normal != null) {
                result.addState(new int[]{}, normal);
            }
            return result;
        }

        /**
         * Accepts only a non-empty, even-length list of (border, fill) pairs; anything else is
         * ignored and the earlier value stays.
         */
        public SelectorDrawableBuilder setStrokeColors(@ColorInt int... strokeColors) {
            if (strokeColors != null && strokeColors.length > 0 && strokeColors.length % 2 == 0) {
                this.strokeColors = strokeColors;
            }
            return this;
        }

        /**
         * Fewer than four values are ignored, since build needs both a normal and a pressed
         * gradient.
         */
        public SelectorDrawableBuilder setGradientColors(@ColorInt int... gradientColors) {
            if (gradientColors != null && gradientColors.length >= 4) {
                this.gradientColors = gradientColors;
            }
            return this;
        }

        /**
         * Taken as pixels, not dp; 0 makes build return null.
         */
        public SelectorDrawableBuilder setRadius(float radius) {
            this.radius = radius;
            return this;
        }

        /**
         * An empty or null list is ignored, keeping any earlier solid colors.
         */
        public SelectorDrawableBuilder setSolidColors(@ColorInt int... solidColors) {
            if (solidColors != null && solidColors.length > 0) {
                this.solidColors = solidColors;
            }
            return this;
        }
        /**
         * 尽量使用{@link #setStrokeWidthPx(int width)}, 无可奈何时再用这个方法
         */
        public SelectorDrawableBuilder setStrokeWidthDip(int width) {
            // Converts dp to pixels with the context from AppContextHolder, so that holder must
            // already have a context.
            this.strokeWidth = DensityUtil.dip2px(AppContextHolder.getContext(), width);
            return this;
        }

        public SelectorDrawableBuilder setStrokeWidthPx(int width) {
            this.strokeWidth = width;
            return this;
        }
    }
}
