/*
 * Shows ColorMatrixApi filtering a live screen while exempting one view. It builds an activity
 * with a title and two equal panels, registers an intercept listener that picks out the right
 * panel, and applies the eye-protection matrix. It then renders the whole window to a bitmap,
 * saves it as a PNG and prints the colours sampled from both panels. Finally it applies
 * MATRIX_NONE, samples the left panel again and unregisters the listener. Native graphics mode
 * lets this drawing produce real pixels.
 */
package com.veltetor.colormatrix;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltetor.colormatrix.api.ColorMatrixApi;
import com.veltetor.colormatrix.api.IMatrixInterceptListener;
import com.veltetor.colormatrix.constant.ColorMatrixConst;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The colour filter's example: plays the caller's part (nothing in the app calls ColorMatrixApi).
 * Run it with: mvn -q test -Dtest=ColourFilterExample
 * It writes target/colour-example.png (eye protection on the screen, the right panel exempted).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColourFilterExample {

    /** A plain screen: a title and two equal panels. */
    public static class ScreenActivity extends Activity {
        /**
         * Public so that the test can reach the right panel and compare it by identity.
         */
        public TextView exempted;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(Color.WHITE);
            TextView title = new TextView(this);
            title.setText("Colour filter: eye protection");
            title.setTextColor(Color.BLACK);
            title.setTextSize(20);
            title.setPadding(24, 24, 24, 24);
            root.addView(title);
            LinearLayout row = new LinearLayout(this);
            // Width 0 with weight 1 on both panels splits the row evenly, and each panel is 400 px
            // high.
            row.addView(panel("filtered"), new LinearLayout.LayoutParams(0, 400, 1));
            exempted = panel("exempted");
            row.addView(exempted, new LinearLayout.LayoutParams(0, 400, 1));
            root.addView(row);
            setContentView(root);
        }

        private TextView panel(String text) {
            TextView panel = new TextView(this);
            panel.setText(text);
            panel.setGravity(Gravity.CENTER);
            panel.setTextColor(Color.BLACK);
            panel.setBackgroundColor(Color.rgb(200, 230, 255));
            return panel;
        }
    }

    @Test
    public void run() throws Exception {
        ColorMatrixApi.init(RuntimeEnvironment.getApplication());
        // setup() takes the activity through create, start and resume, so its views exist before
        // they are read.
        ScreenActivity activity = Robolectric.buildActivity(ScreenActivity.class).setup().get();
        View exempted = activity.exempted;
        // Answers true only for the exact right-panel object, compared by reference.
        IMatrixInterceptListener exempt = view -> view == exempted;
        ColorMatrixApi.registerMatrixInterceptListener(exempt);
        ColorMatrixApi.applyMatrix(ColorMatrixConst.DefaultData.MATRIX_EYE_PROTECTION);

        Bitmap shot = screenshot(activity);
        int[] location = new int[2];
        exempted.getLocationInWindow(location);
        // Both samples sit 20 px below the panels' top edge. The left sample uses x = 20, which
        // lies inside the left panel because that panel starts at the row's left edge.
        int plain = shot.getPixel(location[0] + 20, location[1] + 20);
        int left = shot.getPixel(20, location[1] + 20);
        File png = new File("target/colour-example.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("eye protection applied; filtered panel " + hex(left) + ", exempted panel " + hex(plain)
                + " (drawn as " + hex(Color.rgb(200, 230, 255)) + ")");
        System.out.println("screenshot: " + png.getAbsolutePath());

        // MATRIX_NONE clears the filter, and the left panel is sampled again for comparison with
        // the drawn #C8E6FF.
        ColorMatrixApi.applyMatrix(ColorMatrixConst.DefaultData.MATRIX_NONE);
        Bitmap cleared = screenshot(activity);
        System.out.println("cleared; left panel " + hex(cleared.getPixel(20, location[1] + 20)));
        // The listener is registered on the class rather than on an instance, so it is removed
        // once the example is done.
        ColorMatrixApi.unRegisterMatrixInterceptListener(exempt);
    }

    public static Bitmap screenshot(Activity activity) {
        // The screen's size: software drawing keeps a layer only up to a screenful.
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        View decor = activity.getWindow().getDecorView();
        // Exact size specs followed by layout from 0,0 make the decor fill the bitmap. With the
        // qualifiers above, 360 × 640 dp at xhdpi's scale of 2 gives 720 × 1280 pixels.
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static String hex(int color) {
        // Alpha is masked off and six hex digits are printed, so Color.rgb(200, 230, 255) gives
        // #C8E6FF.
        return String.format("#%06X", color & 0xFFFFFF);
    }
}
