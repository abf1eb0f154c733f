/*
 * A TextView styled as a rounded "capsule" button, whose background and text color are picked from
 * a fixed set of numeric styles or from XML color and border attributes. The constructor reads the
 * attributes. setStyle builds a StateListDrawable through DrawableUtils' selector builder and sets
 * it as the background. The corner radius is half the measured height, so onMeasure reapplies the
 * current style whenever the height changes. The nested AnimHelper, created lazily per button,
 * runs a scale animation on the button.
 */
package com.landefen.app.library.ui.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;

import com.landefen.app.library.util.DrawableUtils;
import com.landefen.app.library.util.DrawableUtils.SelectorDrawableBuilder;
import com.smart.library.R;

import java.lang.ref.WeakReference;

/**
 * <p> 系统的 button 封装到一个组件里面去</p>
 */
@SuppressLint("AppCompatCustomView")
public class CapsuleButton extends TextView {

    /**
     * Solid fill color from the normalColor attribute; defaults to Color.BLACK. The default branch
     * of setStyle treats that default as "no solid fill configured".
     */
    @ColorInt
    private int normalColor;
    @ColorInt
    private int pressedColor;
    /**
     * From the disableColor attribute; falls back to normalColor when absent, so a disabled button
     * looks the same as a normal one unless this attribute is set.
     */
    private int disableColor;
    /**
     * Border color and width are used only by the default branch of setStyle, and only when no
     * solid colors are configured.
     */
    private int borderColor;
    /**
     * Border width in pixels, as returned by TypedArray.getDimension; the constructor raises any
     * value between 0 and 1 up to 1.
     */
    private float borderWidth;

    /**
     * Value that disables reapplying a style on re-measure. Style codes are not contiguous: 108 to
     * 110 sit between 107 and 111, and 112 to 114 follow. Any code not matched by a case falls
     * into the attribute-driven default branch.
     */
    private static final int STYLE_NONE = 0;
    public static final int STYLE_OUTLINE_BLUE = 101;
    public static final int STYLE_SOLID_BLUE = 102;
    public static final int STYLE_OUTLINE_ORANGE = 103;
    public static final int STYLE_RANKING = 104;
    public static final int STYLE_OUTLINE_GREY = 105;
    public static final int STYLE_TASK_DIALOG = 106;
    public static final int STYLE_TASK_DIALOG_DOWNLOAD = 107;
    public static final int STYLE_OUTLINE_DIVIDER = 111;
    public static final int STYLE_BLUE_GRADIENT = 112;//蓝色渐变
    public static final int STYLE_BLUE_GRADIENT_REVERSED = 113;//蓝色渐变反转
    public static final int STYLE_YELLOW_GRADIENT = 114;//黄色渐变
    public static final int STYLE_BANNER_BLUE = 108;//banner 蓝色按钮
    public static final int STYLE_BANNER_ORANGE = 109;//banner 橙按钮
    public static final int STYLE_TASK_GRADIENT = 110;//任务中心专属按钮风格


    /**
     * Current style code, set by the constructor from XML and overwritten by every setStyle call.
     */
    protected int capsuleStyle;
    /**
     * Corner radius in pixels, kept at half the last measured height. It is 0 until the first
     * measure with a non-zero height, so a style set earlier gets square corners until onMeasure
     * reapplies it.
     */
    private float radius;
    /**
     * Kept for the color lookups in setStyle and setEnabled.
     */
    private Context context;
    /**
     * Created on first use by getAnimHelper and kept for the life of the button.
     */
    private AnimHelper animHelper;

    /**
     * Delegates through the two- and three-argument constructors, so attributes are null and every
     * attribute falls back to its default.
     */
    public CapsuleButton(Context context) {
        this(context, null);
    }


    /**
     * Rebuilds the background with the current radius. This is skipped only for STYLE_NONE (0);
     * the constructor's fallback of Integer.MIN_VALUE is not 0, so a button without a style
     * attribute still goes through setStyle's default branch.
     */
    private void reapplyStyle() {
        if (capsuleStyle != STYLE_NONE) {
            setStyle(capsuleStyle);
        }
    }

    /**
     * Returns the same helper on every call, so cancelAnimation and isAnimating act on the
     * animation started through an earlier call.
     */
    public AnimHelper getAnimHelper() {
        if (this.animHelper == null) {
            this.animHelper = new AnimHelper(this);
        }
        return this.animHelper;
    }

    /**
     * Starts at 0, so the first measure that yields a non-zero height always triggers a restyle; a
     * measured height of 0 never does.
     */
    int lastHeight;//上一次高度
    /**
     * Only a height change triggers work, because setStyle allocates a new drawable. Example: the
     * height goes from 0 to 96 px, so radius becomes 48 and the style is rebuilt. A second measure
     * at 96 does nothing.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = getMeasuredHeight();
        if (lastHeight != height) {
            lastHeight = height;
            radius = height / 2f;
            reapplyStyle();
        }
    }

    /**
     * The state-list background reacts to the enabled flag on its own. Only STYLE_OUTLINE_BLUE
     * also switches its text color, matching the enabled check that setStyle makes for that style.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (capsuleStyle == STYLE_OUTLINE_BLUE) {
            int textColor = enabled ? R.color.color_new_blue : R.color.gray80;
            super.setTextColor(ContextCompat.getColor(context, textColor));
        }
    }

    /**
     * Records the style, builds a new selector drawable and a text color resource for it, then
     * applies both. A case that leaves the drawable null keeps the current background, and a text
     * color of -1 keeps the current text color.
     */
    public void setStyle(int style) {
        capsuleStyle = style;
        SelectorDrawableBuilder builder = new SelectorDrawableBuilder();
        StateListDrawable drawable = null;
        // -1 stands for "leave the text color alone"; every case that wants a color replaces it
        // with a color resource id.
        int textColor = -1;
        // Shared by the outline styles and the default border branch as their transparent entries.
        int transparent = ContextCompat.getColor(context, android.R.color.transparent);

        switch (this.capsuleStyle) {
            // A 1 dp outline with four stroke colors and no solid fill; the third entry is the
            // only one that differs from the rest.
            case STYLE_OUTLINE_GREY:
                int[] greyStrokeColors = new int[]{
                        ContextCompat.getColor(context, R.color.color_eeeeee),
                        ContextCompat.getColor(context, R.color.color_eeeeee),
                        ContextCompat.getColor(context, R.color.pressed_ripple),
                        ContextCompat.getColor(context, R.color.color_eeeeee)
                };

                drawable = builder
                        .setStrokeWidthDip(1)
                        .setRadius(radius)
                        .setStrokeColors(greyStrokeColors)
                        .build();
                textColor = R.color.color_text1;
                break;
            case STYLE_TASK_DIALOG:
                drawable = builder
                        .setRadius(radius)
                        .setSolidColors(
                                ContextCompat.getColor(context, R.color.color_taskdialog_btn),
                                ContextCompat.getColor(context, R.color.color_taskdialog_btn_pre),
                                ContextCompat.getColor(context, R.color.main_divide_color))
                        .build();
                textColor = android.R.color.white;
                break;
            // Passes two solid colors, where the other solid styles pass three.
            case STYLE_TASK_DIALOG_DOWNLOAD:
                drawable = builder
                        .setRadius(radius)
                        .setSolidColors(
                                ContextCompat.getColor(context, R.color.color_taskdialog_btn),
                                ContextCompat.getColor(context, R.color.color_try_download_pressed))
                        .build();
                textColor = android.R.color.white;
                break;
            // Six stroke colors, interleaving the border color, transparent, a pressed color and
            // the divider color. The text color chosen below is kept in sync by setEnabled.
            case STYLE_OUTLINE_BLUE:
                int blueBorderColor = ContextCompat.getColor(context, R.color.color_blue_border);

                int[] blueStrokeColors = new int[]{
                        blueBorderColor,
                        transparent,
                        blueBorderColor,
                        ContextCompat.getColor(context, R.color.color_blue_pressed),
                        ContextCompat.getColor(context, R.color.main_divide_color),
                        transparent
                };
                drawable = builder
                        .setStrokeWidthDip(1)
                        .setRadius(radius)
                        .setStrokeColors(blueStrokeColors)
                        .build();
                // Read from isEnabled() when the style is applied, so a later setEnabled call must
                // update it; setEnabled does that for this style.
                textColor = isEnabled() ? R.color.color_new_blue : R.color.gray80;
                break;
            case STYLE_SOLID_BLUE:
                int blueColor = ContextCompat.getColor(context, R.color.color_new_blue);

                drawable = builder
                        .setRadius(radius)
                        .setSolidColors(
                                blueColor,
                                ContextCompat.getColor(context, R.color.btn_diagnostic_pressed),
                                ContextCompat.getColor(context, R.color.main_divide_color))
                        .build();
                textColor = android.R.color.white;
                break;
            case STYLE_OUTLINE_ORANGE:
                int orangeBorderColor = ContextCompat.getColor(context, R.color.color_orange_border);

                int[] orangeStrokeColors = new int[]{
                        orangeBorderColor,
                        transparent,
                        orangeBorderColor,
                        ContextCompat.getColor(context, R.color.color_orange_pressed),
                };
                drawable = builder
                        .setStrokeWidthDip(1)
                        .setRadius(radius)
                        .setStrokeColors(orangeStrokeColors)
                        .build();
                textColor = R.color.color_new_orange;
                break;

            case STYLE_RANKING:
                drawable = builder
                        .setRadius(radius)
                        .setSolidColors(
                                ContextCompat.getColor(context, R.color.ranking_down_color),
                                ContextCompat.getColor(context, R.color.recover_pressed),
                                ContextCompat.getColor(context, R.color.main_divide_color))
                        .build();
                textColor = android.R.color.white;
                break;
            // A white solid fill with a tinted color in the second position. The blue text color
            // is chosen from isEnabled() at the time the style is applied or reapplied after a
            // height change.
            case STYLE_BANNER_BLUE:
                int[] bannerBlueColors = new int[]{
                        ContextCompat.getColor(context, R.color.white),
                        ContextCompat.getColor(context, R.color.color_banner_blue_pressed),
                        ContextCompat.getColor(context, R.color.white),

                };
                drawable = builder
                        .setRadius(radius)
                        .setSolidColors(bannerBlueColors)
                        .build();
                textColor = isEnabled() ? R.color.color_new_blue : R.color.gray80;
                break;
            case STYLE_BANNER_ORANGE:
                int[] bannerOrangeColors = new int[]{
                        ContextCompat.getColor(context, R.color.white),
                        ContextCompat.getColor(context, R.color.color_banner_orange_pressed),
                        ContextCompat.getColor(context, R.color.white),
                };
                drawable = builder
                        .setRadius(radius)
                        .setSolidColors(bannerOrangeColors)
                        .build();
                textColor = R.color.color_new_orange;
                break;
            // Five gradient colors: a normal start/end pair, a press start/end pair and the
            // divider color, handed to the builder in that order.
            case STYLE_TASK_GRADIENT:
                //任务中心专属按钮风格
                int[] taskGradientColors = new int[]{
                        ContextCompat.getColor(context, R.color.color_task_btn_bg_normal_start),
                        ContextCompat.getColor(context, R.color.color_task_btn_bg_normal_end),
                        ContextCompat.getColor(context, R.color.color_task_btn_bg_press_start),
                        ContextCompat.getColor(context, R.color.color_task_btn_bg_press_end),
                        ContextCompat.getColor(context, R.color.main_divide_color),
                };
                drawable = builder
                        .setRadius(radius)
                        .setGradientColors(taskGradientColors)
                        .build();
                textColor = R.color.white;
                break;
            // Same six-entry layout as STYLE_OUTLINE_BLUE, with the divider color as the border
            // and the ripple color in the fourth position.
            case STYLE_OUTLINE_DIVIDER:
                //分割线风格
                int[] dividerStrokeColors = new int[]{
                        ContextCompat.getColor(context, R.color.main_divide_color),
                        transparent,
                        ContextCompat.getColor(context, R.color.main_divide_color),
                        ContextCompat.getColor(context, R.color.pressed_ripple),
                        ContextCompat.getColor(context, R.color.main_divide_color),
                        transparent
                };


                drawable = builder
                        .setStrokeWidthDip(1)
                        .setRadius(radius)
                        .setStrokeColors(dividerStrokeColors)
                        .build();
                textColor = R.color.color_text5;
                break;
            case STYLE_BLUE_GRADIENT:
                // Repeats the normal start/end pair where STYLE_TASK_GRADIENT lists its press
                // colors, so the same gradient appears in both positions.
                int[] blueGradientColors = new int[]{
                        ContextCompat.getColor(context, R.color.color_blue_btn_bg_normal_start),
                        ContextCompat.getColor(context, R.color.color_blue_btn_bg_normal_end),
                        ContextCompat.getColor(context, R.color.color_blue_btn_bg_normal_start),
                        ContextCompat.getColor(context, R.color.color_blue_btn_bg_normal_end),
                        ContextCompat.getColor(context, R.color.main_divide_color),
                };
                drawable = builder
                        .setRadius(radius)
                        .setGradientColors(blueGradientColors)
                        .build();
                textColor = R.color.white;
                break;
            case STYLE_BLUE_GRADIENT_REVERSED:
                // Same entries as STYLE_BLUE_GRADIENT with start and end swapped in each pair,
                // reversing the gradient direction.
                int[] reversedBlueGradientColors = new int[]{
                        ContextCompat.getColor(context, R.color.color_blue_btn_bg_normal_end),
                        ContextCompat.getColor(context, R.color.color_blue_btn_bg_normal_start),
                        ContextCompat.getColor(context, R.color.color_blue_btn_bg_normal_end),
                        ContextCompat.getColor(context, R.color.color_blue_btn_bg_normal_start),
                        ContextCompat.getColor(context, R.color.main_divide_color),
                };
                drawable = builder
                        .setRadius(radius)
                        .setGradientColors(reversedBlueGradientColors)
                        .build();
                textColor = R.color.white;
                break;
            case STYLE_YELLOW_GRADIENT:
                // Same layout as the blue gradient, using the yellow pair and red text.
                int[] yellowGradientColors = new int[]{
                        ContextCompat.getColor(context, R.color.color_yellow_btn_bg_normal_start),
                        ContextCompat.getColor(context, R.color.color_yellow_btn_bg_normal_end),
                        ContextCompat.getColor(context, R.color.color_yellow_btn_bg_normal_start),
                        ContextCompat.getColor(context, R.color.color_yellow_btn_bg_normal_end),
                        ContextCompat.getColor(context, R.color.main_divide_color),
                };
                drawable = builder
                        .setRadius(radius)
                        .setGradientColors(yellowGradientColors)
                        .build();
                textColor = R.color.color_red_d33a29;
                break;
            default:
                // Attribute-driven background. A solid fill is used when either solid attribute
                // differs from its default; for example, setting only pressedColor still fills the
                // normal state with black. Otherwise a border is drawn only if both a color and a
                // width were given. When neither applies, the drawable stays null and the existing
                // background is kept.
                if (normalColor != Color.BLACK || this.pressedColor != Color.TRANSPARENT) {
                    drawable = builder
                            .setRadius(radius)
                            .setSolidColors(normalColor, pressedColor, disableColor)
                            .build();
                } else if (borderColor != Color.TRANSPARENT && borderWidth != 0) {
                    // The width is truncated to whole pixels, e.g. 2.75 px becomes a 2 px stroke;
                    // the constructor's clamp keeps any positive width at 1 px or more.
                    drawable = builder
                            .setRadius(radius)
                            .setStrokeWidthPx(Float.valueOf(borderWidth).intValue())
                            .setStrokeColors(borderColor, transparent)
                            .build();
                }
                // The default branch never changes the text color, so XML textColor stays in
                // effect.
                textColor = -1;
                break;
        }

        // The background is replaced only when a drawable was built.
        if (drawable != null) {
            DrawableUtils.setViewBackground(this, drawable);
        }
        // The color resource id is resolved here, so each case above stores a resource id, never a
        // resolved color.
        if (textColor != -1) {
            super.setTextColor(ContextCompat.getColor(context, textColor));
        }
    }

    public CapsuleButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads the CapsuleButtonAttr attributes into fields but builds no drawable. The first measure
     * with a non-zero height calls setStyle through reapplyStyle.
     */
    public CapsuleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CapsuleButtonAttr);
        normalColor = typedArray.getColor(R.styleable.CapsuleButtonAttr_normalColor, Color.BLACK);
        pressedColor = typedArray.getColor(R.styleable.CapsuleButtonAttr_pressedColor, Color.TRANSPARENT);
        // Defaulting to normalColor means the disabled state repeats the normal fill unless
        // disableColor is given.
        disableColor = typedArray.getColor(R.styleable.CapsuleButtonAttr_disableColor, normalColor);/*禁用色默认用正常色*/
        borderColor = typedArray.getColor(R.styleable.CapsuleButtonAttr_borderColor, Color.TRANSPARENT);
        borderWidth = typedArray.getDimension(R.styleable.CapsuleButtonAttr_borderWidth3, 0);
        // A border thinner than one pixel is raised to 1 px so it does not vanish when truncated
        // to int in setStyle.
        if (borderWidth > 0 && borderWidth < 1) {
            borderWidth = 1;
        }
        // The style code is read with getColor, which returns the attribute's integer value; when
        // the attribute is absent it is Integer.MIN_VALUE, which matches no case and is not
        // STYLE_NONE.
        capsuleStyle = typedArray.getColor(R.styleable.CapsuleButtonAttr_capsuleStyle, Integer.MIN_VALUE);
        // The TypedArray must be recycled after the last read; all fields are assigned above this
        // line.
        typedArray.recycle();
        // Text is always centered, regardless of any gravity given in XML, because this call comes
        // after super's attribute handling.
        super.setGravity(Gravity.CENTER);
    }

    /*动画帮助类*/
    public static class AnimHelper {
        /**
         * A weak reference, so the helper does not keep the button reachable; every method checks
         * that the button still exists before touching it.
         */
        private WeakReference<CapsuleButton> buttonRef;
        /**
         * The most recent set started by startAnimation, or null if none was ever started.
         */
        private AnimatorSet animatorSet;

        public AnimHelper(CapsuleButton attachedCapsuleButton) {
            this.buttonRef = new WeakReference<>(attachedCapsuleButton);
        }

        /**
         * Stops the current set and resets both scales to 1, so a cancelled pulse does not leave
         * the button shrunk. Nothing happens before the first start, and the reset is skipped once
         * the button has been collected.
         */
        public void cancelAnimation() {
            if (animatorSet != null) {
                animatorSet.cancel();
                if (buttonRef != null && buttonRef.get() != null) {
                    CapsuleButton capsuleButton = buttonRef.get();
                    capsuleButton.setScaleX(1.0f);
                    capsuleButton.setScaleY(1.0f);
                }
            }
        }

        /**
         * False before the first start, after cancelAnimation, and after a finite animation ends.
         */
        public boolean isAnimating() {
            return animatorSet != null && animatorSet.isRunning();
        }

        /**
         * Parameters for one scale animation: duration per run in milliseconds, the repeat count
         * as given to ObjectAnimator (-1 means repeat forever), and the keyframe values for each
         * axis.
         */
        public static class AnimationData {
            public AnimationData(long duration, int repeatCount, float[] scaleXValues, float[] scaleYValues) {
                this.duration = duration;
                this.repeatCount = repeatCount;
                this.scaleXValues = scaleXValues;
                this.scaleYValues = scaleYValues;
            }

            public long duration;
            public int repeatCount;
            public float[] scaleXValues;
            public float[] scaleYValues;
        }

        /**
         * An endless pulse: each 600 ms cycle goes from full size down to 95% and back, linearly.
         * X and Y share one array, so the shrink is uniform, and since every cycle starts and ends
         * at 1, restarts do not jump.
         */
        public void startPulse() {
            float[] p = {1f, 0.95f, 1f};
            startAnimation(new AnimationData(600, -1, p, p));
        }

        /**
         * Replaces any running animation with a new AnimatorSet that scales X and Y together using
         * the given data. Null data or a collected button makes this a no-op.
         */
        public void startAnimation(AnimationData animationData) {
            if (animationData == null) {
                return;
            }

            if (buttonRef == null || buttonRef.get() == null) {
                return;
            }

            try {
                CapsuleButton capsuleButton = buttonRef.get();
                // Cancelling first resets the scale to 1 and stops the old set, so two sets never
                // drive the same properties at once.
                cancelAnimation();
                animatorSet = new AnimatorSet();
                ObjectAnimator scaleX = ObjectAnimator.ofFloat(capsuleButton, "scaleX", animationData.scaleXValues);
                ObjectAnimator scaleY = ObjectAnimator.ofFloat(capsuleButton, "scaleY", animationData.scaleYValues);
                // The repeat count goes on each ObjectAnimator, because the AnimatorSet itself has
                // no repeat setting.
                scaleX.setRepeatCount(animationData.repeatCount);
                scaleY.setRepeatCount(animationData.repeatCount);
                // The interpolator and duration set on the AnimatorSet are passed to both child
                // animators, so X and Y stay in lockstep.
                animatorSet.setInterpolator(new LinearInterpolator());
                animatorSet.setDuration(animationData.duration);
                animatorSet.playTogether(scaleX, scaleY);
                // Any exception thrown while the set is built or started is caught and ignored, so
                // this method never throws. In that case animatorSet may hold a set that was never
                // started, and isAnimating reports false.
                animatorSet.start();
            } catch (Exception e){
                //忽略动画启动时的异常
            }

        }
    }
}
