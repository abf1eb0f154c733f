/*
 * Checks ColorMatrixApi filtering by rendering ScreenActivity with Robolectric native graphics, so
 * screenshots give real pixel colours. Each test opens the activity, applies a MatrixBean, and
 * reads pixels on one row inside the exempted view, comparing them with the plain and
 * eye-protection panel colours. ColorMatrixApi is static, so tearDown clears listeners and
 * reapplies MATRIX_NONE to keep one test's filter from leaking into the next.
 */
package matrix.core.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.view.View;

import com.veltetor.colormatrix.ColourFilterExample;
import com.veltetor.colormatrix.api.ColorMatrixApi;
import com.veltetor.colormatrix.api.IMatrixInterceptListener;
import com.veltetor.colormatrix.bean.MatrixBean;
import com.veltetor.colormatrix.constant.ColorMatrixConst;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorMatrixManagerTest {
    /**
     * Colour of the panel with no filter.
     */
    private static final int PANEL = Color.rgb(200, 230, 255);
    /**
     * Colour of the same panel under MATRIX_EYE_PROTECTION.
     */
    private static final int PANEL_EYE_PROTECTION = Color.rgb(200, 216, 219);

    @Before
    public void setUp() {
        ColorMatrixApi.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        ColorMatrixApi.clearAllMatrixInterceptListener();
        ColorMatrixApi.applyMatrix(ColorMatrixConst.DefaultData.MATRIX_NONE);
    }

    @Test
    public void valuesOutside0To255AreRefusedAndLeaveTheScreenAlone() {
        // Both ends of 0..255 are accepted; 256 and -2 are not.
        assertTrue(new MatrixBean.MatrixBeanBuilder().setHue(0).setSat(255).setRed(10).build().isValid());
        assertFalse(new MatrixBean.MatrixBeanBuilder().setSat(256).build().isValid());
        assertFalse(new MatrixBean.MatrixBeanBuilder().setBlue(-2).build().isValid());

        ColourFilterExample.ScreenActivity activity = open();
        // Blue 300 makes the whole bean invalid, so applying it leaves the panel unfiltered even
        // though the other values are in range.
        ColorMatrixApi.applyMatrix(new MatrixBean.MatrixBeanBuilder().setHue(128).setSat(128).setLight(128).setBlue(300).build());
        assertEquals(PANEL, leftPanel(activity));
    }

    @Test
    public void neutralMatrixIsIdentityAndClearsTheFilter() {
        MatrixBean none = ColorMatrixConst.DefaultData.MATRIX_NONE;
        assertTrue(none.isMatrixClose());
        assertFalse(ColorMatrixConst.DefaultData.MATRIX_EYE_PROTECTION.isMatrixClose());
        float[] identity = new ColorMatrix().getArray();
        float[] neutral = ColorMatrixManager.toColorMatrix(none).getArray();
        // The neutral bean must map to the identity matrix within 1e-4, which is why applying it
        // clears the filter.
        assertArrayEquals(identity, neutral, 1e-4f);

        ColourFilterExample.ScreenActivity activity = open();
        ColorMatrixApi.applyMatrix(ColorMatrixConst.DefaultData.MATRIX_EYE_PROTECTION);
        assertEquals(PANEL_EYE_PROTECTION, leftPanel(activity));
        ColorMatrixApi.applyMatrix(none);
        assertEquals(PANEL, leftPanel(activity));
    }

    @Test
    public void interceptedViewStaysUnfilteredUntilItsListenerGoes() {
        ColourFilterExample.ScreenActivity activity = open();
        View exempted = activity.exempted;
        // Exempts only the exempted view; every other view is filtered.
        IMatrixInterceptListener listener = view -> view == exempted;
        ColorMatrixApi.registerMatrixInterceptListener(listener);
        ColorMatrixApi.applyMatrix(ColorMatrixConst.DefaultData.MATRIX_EYE_PROTECTION);

        Bitmap shot = ColourFilterExample.screenshot(activity);
        // x 20 lies outside the exempted view and is filtered, while 20 px left of its right edge
        // it keeps the plain colour.
        assertEquals(PANEL_EYE_PROTECTION, shot.getPixel(20, panelY(activity)));
        assertEquals(PANEL, shot.getPixel(activity.exempted.getRight() - 20, panelY(activity)));

        ColorMatrixApi.unRegisterMatrixInterceptListener(listener);
        // Removing the listener alone is enough for the next render to filter the view, without
        // applying the matrix again.
        assertEquals(PANEL_EYE_PROTECTION, ColourFilterExample.screenshot(activity).getPixel(activity.exempted.getRight() - 20, panelY(activity)));
    }

    @Test
    public void activityOpenedAfterApplyIsFiltered() {
        // Applying before the activity exists still filters it once opened.
        ColorMatrixApi.applyMatrix(ColorMatrixConst.DefaultData.MATRIX_EYE_PROTECTION);
        assertEquals(PANEL_EYE_PROTECTION, leftPanel(open()));
    }

    private static ColourFilterExample.ScreenActivity open() {
        return Robolectric.buildActivity(ColourFilterExample.ScreenActivity.class).setup().get();
    }

    private static int leftPanel(ColourFilterExample.ScreenActivity activity) {
        return ColourFilterExample.screenshot(activity).getPixel(20, panelY(activity));
    }

    /**
     * Returns a y 20 px below the exempted view's top in window coordinates, so both sampled
     * points fall on the same row.
     */
    private static int panelY(ColourFilterExample.ScreenActivity activity) {
        int[] location = new int[2];
        activity.exempted.getLocationInWindow(location);
        return location[1] + 20;
    }
}
