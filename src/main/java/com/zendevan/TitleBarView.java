/*
 * Builds a horizontal bar in code from three text views: a left button with fixed text, a title
 * that fills the width left over, and a right button that starts empty.
 */
package com.zendevan;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The user center screens' title bar: a back button, the title and a right button. */
public class TitleBarView extends LinearLayout {
    private final TextView btnLeft;
    private final TextView title;
    private final TextView btnRight;

    public TitleBarView(Context context) {
        this(context, null);
    }

    public TitleBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // 12 dp turned into pixels for the current screen, e.g. 24 px at density 2.0, and used on
        // all four sides of each view.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        btnLeft = add("返回", 0, padding);
        title = add("", 1, padding);
        title.setGravity(Gravity.CENTER);
        btnRight = add("", 0, padding);
    }

    private TextView add(String text, int weight, int padding) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(16);
        view.setPadding(padding, padding, padding, padding);
        // Weight 0 gives a wrap-content width; weight 1 gives width 0, so the title takes all the
        // space the two buttons leave and its text stays centred between them.
        addView(view, new LayoutParams(weight == 0 ? LayoutParams.WRAP_CONTENT : 0, LayoutParams.WRAP_CONTENT, weight));
        return view;
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setBtnRightVisibility(int visibility) {
        btnRight.setVisibility(visibility);
    }

    public void setBtnRightText(String text) {
        btnRight.setText(text);
        // Labelling the right button also makes it visible, which undoes an earlier
        // setBtnRightVisibility(GONE); BindPhoneActivity hides it first and then relies on this to
        // show it.
        btnRight.setVisibility(VISIBLE);
    }

    public View getBtnLeft() {
        return btnLeft;
    }

    public View getBtnRight() {
        return btnRight;
    }
}
