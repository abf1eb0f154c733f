/*
 * Checks CapsuleButton's styles, which give a state-list background and a text colour per state,
 * its pulse animation helper, and the 500 ms window of DrawableUtils.isFastClick for one view.
 */
package com.landefen.app.library.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.landefen.app.library.util.AppContextHolder;
import com.landefen.app.library.util.DrawableUtils;
import com.smart.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CapsuleButtonTest {
    @Test
    public void aStyleGivesAStateBackgroundAndItsTextColour() {
        Application app = RuntimeEnvironment.getApplication();
        AppContextHolder.init(app);
        CapsuleButton button = new CapsuleButton(app);
        button.setStyle(CapsuleButton.STYLE_OUTLINE_BLUE);
        // the capsule's radius is half its measured height
        button.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        // The outline style yields a StateListDrawable, so the background follows the view's
        // state.
        assertTrue(button.getBackground() instanceof StateListDrawable);
        // When disabled, the outline style uses gray80 as its text colour.
        button.setEnabled(false);
        assertEquals(ContextCompat.getColor(app, R.color.gray80), button.getCurrentTextColor());
        // Switching the style replaces the background, again with a state list.
        button.setStyle(CapsuleButton.STYLE_BLUE_GRADIENT);
        assertTrue(button.getBackground() instanceof StateListDrawable);

        // startPulse marks the helper as animating at once. cancelAnimation clears that and leaves
        // scaleX at 1, so a cancelled pulse leaves no scaling behind.
        button.getAnimHelper().startPulse();
        assertTrue(button.getAnimHelper().isAnimating());
        button.getAnimHelper().cancelAnimation();
        assertFalse(button.getAnimHelper().isAnimating());
        assertEquals(1f, button.getScaleX(), 0);
    }

    @Test
    public void clicksWithin500msOfTheLastAcceptedOneAreFast() throws InterruptedException {
        View view = new View(RuntimeEnvironment.getApplication());
        // The first click on a fresh view is accepted. One 5 ms later is fast, and one more than
        // 500 ms after the accepted click is accepted again.
        assertFalse(DrawableUtils.isFastClick(view));
        Thread.sleep(5);
        assertTrue(DrawableUtils.isFastClick(view));
        Thread.sleep(520);
        assertFalse(DrawableUtils.isFastClick(view));
    }
}
