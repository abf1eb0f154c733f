/*
 * Draws a horizontal bar in three parts from left to right within the padding: the reached part,
 * the percentage text just after it, and the unreached rest. The setters clamp max and progress
 * and call invalidate(), so each change is drawn on the next onDraw pass. onDraw derives every
 * position from the current width, padding, progress and max, so nothing is cached between frames.
 */
package com.landefen.app.library.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal progress bar: the reached part drawn with a drawable (or a colour), the rest in the
 * unreached colour, and optionally the percentage as text at the end of the reached part.
 */
public class NumberProgressBar extends View {
    public static final int TEXT_VISIBLE = 0;
    public static final int TEXT_INVISIBLE = 1;

    /**
     * One paint is shared by the bars and the text, so onDraw sets its colour before every draw
     * call.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int max = 100;
    private int progress;
    private int reachedColor = Color.rgb(66, 145, 241);
    private int unreachedColor = Color.rgb(204, 204, 204);
    private Drawable reachedDrawable;
    private boolean textVisible = true;

    public NumberProgressBar(Context context) {
        this(context, null);
    }

    /**
     * The text size is 10 scaled pixels, so it follows the user's font scale as well as the screen
     * density.
     */
    public NumberProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setMax(int max) {
        // Max is kept at 1 or more, so the divisions by max in onDraw never divide by zero.
        this.max = Math.max(1, max);
        invalidate();
    }

    public int getMax() {
        return max;
    }

    public void setProgress(int progress) {
        // Progress is clamped into 0..max against the max set at the time of the call.
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    /** TEXT_VISIBLE or TEXT_INVISIBLE. */
    public void setProgressTextVisibility(int visibility) {
        textVisible = visibility == TEXT_VISIBLE;
        invalidate();
    }

    public void setGradientDrawable(Drawable drawable) {
        reachedDrawable = drawable;
        invalidate();
    }

    public void setUnreachedBarColor(int color) {
        unreachedColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int top = getPaddingTop();
        int bottom = getHeight() - getPaddingBottom();
        // The percentage uses integer division and rounds down, e.g. progress 37 of max 200 gives
        // 3700 / 200 = 18%.
        String text = textVisible ? progress * 100 / max + "%" : "";
        float textWidth = textVisible ? paint.measureText(text) : 0;
        // The reached part scales only the width left after the text, so the text always fits
        // after it, e.g. width 300, text 30 px, progress 50 of 100 gives paddingLeft + 135.
        int reachedEnd = getPaddingLeft() + (int) ((width - textWidth) * progress / max);
        if (reachedDrawable != null) {
            // With a drawable set, it is stretched over the reached bounds and the reached colour
            // is not used for the bar.
            reachedDrawable.setBounds(getPaddingLeft(), top, reachedEnd, bottom);
            reachedDrawable.draw(canvas);
        } else {
            paint.setColor(reachedColor);
            canvas.drawRect(getPaddingLeft(), top, reachedEnd, bottom, paint);
        }
        if (textVisible) {
            // The text is always drawn in the reached colour, even when a drawable paints the bar.
            paint.setColor(reachedColor);
            // The text starts exactly at the reached end; ascent is negative, so subtracting half
            // of descent plus ascent centres the glyphs vertically between top and bottom.
            canvas.drawText(text, reachedEnd, (top + bottom) / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        }
        paint.setColor(unreachedColor);
        // The unreached part starts after the space kept for the text, which is 0 when the text is
        // hidden.
        canvas.drawRect(reachedEnd + textWidth, top, getWidth() - getPaddingRight(), bottom, paint);
    }
}
