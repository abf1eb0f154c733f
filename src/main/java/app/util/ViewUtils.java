package app.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

/**
 * View helpers of the permission dialogs.
 */
public class ViewUtils {
    private static final int DEFAULT_STROKE_COLOR = 0xFFCCCCCC;

    public static int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel. For example, 1dp at density 2.75 gives 2.75 + 0.5 = 3.25,
        // which is 3px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    @SuppressWarnings("deprecation")
    public static void applyTextAppearance(TextView textView, int styleRes) {
        // Style 0 means none was set, so the view keeps its current look.
        if (textView != null && styleRes != 0) {
            textView.setTextAppearance(textView.getContext(), styleRes);
        }
    }

    /**
     * A rounded button background in bgColor; with a stroke (the negative buttons) it gets a 1dp
     * border in strokeColor, or light grey when none is given. Null without a context.
     */
    public static Drawable createBackground(Context context, int bgColor, int strokeColor, boolean withStroke) {
        if (context == null) {
            return null;
        }
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        // A 20dp corner radius, which is 40px at density 2.
        drawable.setCornerRadius(dpToPx(context, 20f));
        drawable.setColor(bgColor);
        // Without withStroke, a border is drawn only when a colour is given.
        if (withStroke) {
            drawable.setStroke(dpToPx(context, 1f), strokeColor != 0 ? strokeColor : DEFAULT_STROKE_COLOR);
        } else if (strokeColor != 0) {
            drawable.setStroke(dpToPx(context, 1f), strokeColor);
        }
        return drawable;
    }
}
