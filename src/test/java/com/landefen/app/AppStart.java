package com.landefen.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import standin.PassportServer;
import standin.StandInServer;

/**
 * The start: launches the manifest's Application and its launcher activity under Robolectric, prints
 * the visible texts and writes target/start.png (dialogs included).
 * Run: mvn -q test -Dtest=AppStart [-Dstart.consent=agree|disagree]; agree goes on to the main screen,
 * disagree shows the retention dialog.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // the hosts the app names: the passport and the cloud config of the web packages
        StandInServer server = StandInServer.start(new File("src/test/resources/fasth5/server"))
                .pointHostsHere("img.config.example", "img-test.config.example", "cdn.config.example");
        // Adds the passport routes to the same server, so sign-in traffic reaches it too.
        PassportServer.register(server);
        Activity screen = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // The default empty value matches neither choice, so the launch screen is printed
        // untouched.
        String consent = System.getProperty("start.consent", "");
        if (consent.equals("agree") || consent.equals("disagree")) {
            click(app.getString(consent.equals("agree") ? R.string.policy_agree : R.string.policy_disagree));
            // Agree starts the next activity. Disagree may start none, because its retention
            // dialog shows over the same screen, in which case screen stays as it is.
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                screen = launch(next);
            }
        }
        System.out.println("== " + screen.getClass().getName());
        for (String text : visibleTexts()) {
            System.out.println(text);
        }
        File png = new File("target/start.png");
        screenshot(png);
        System.out.println("== screen written to " + png.getAbsolutePath());
        server.stop();
    }

    /** Builds the activity of the intent and runs it to resumed on the main thread, then lets the app idle. */
    public static Activity launch(Intent intent) throws Exception {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // The class comes from the intent's component, so the intent must be explicit; an implicit
        // one has a null component and fails here.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // A one-element array lets the main-thread lambda hand the activity back to the caller.
        Activity[] activity = new Activity[1];
        instrumentation.runOnMainSync(() -> activity[0] = Robolectric.buildActivity(type, intent).setup().get());
        idle();
        return activity[0];
    }

    /** Lets the main looper run what is due, and what falls due within the next two seconds. */
    public static void idle() {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.waitForIdleSync();
        // Work delayed by more than two seconds after this point stays pending. The second wait
        // runs what the clock advance made due.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        instrumentation.waitForIdleSync();
    }

    /** Clicks the shown view, in any window, whose text is the given one. */
    public static void click(String text) {
        View[] found = new View[1];
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            // The loop does not stop at the first match. Since windows() lists the top window
            // last, a text shown in several windows is clicked in the topmost one. For example,
            // when a dialog repeats a button label of the screen below it, the dialog's button is
            // clicked.
            for (View root : windows()) {
                View view = find(root, text);
                if (view != null) {
                    found[0] = view;
                }
            }
            if (found[0] != null) {
                found[0].performClick();
            }
        });
        // Checked after the main-thread block, so the failure is raised on the test thread.
        if (found[0] == null) {
            throw new AssertionError("nothing shows \"" + text + "\"");
        }
        idle();
    }

    /** The texts shown in every window, from the bottom window to the top one. */
    public static List<String> visibleTexts() {
        List<String> texts = new ArrayList<>();
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            for (View root : windows()) {
                collect(root, texts);
            }
        });
        return texts;
    }

    private static View find(View view, String text) {
        // isShown is false for every descendant of a hidden view, so a hidden view prunes its
        // whole subtree.
        if (!view.isShown()) {
            return null;
        }
        // contentEquals compares characters only, so styled (spanned) text still matches a plain
        // string. The search is depth-first and returns the first match.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = find(group.getChildAt(i), text);
                if (child != null) {
                    return child;
                }
            }
        }
        return null;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        // Empty texts are skipped. Text is collected in tree order: a parent before its children.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof WebView) {
            // A WebView's content is not made of views, so it is listed as a placeholder with its
            // URL.
            texts.add("[web page " + ((WebView) view).getUrl() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** The root view of each window, the activity's first and the dialogs above it. */
    @SuppressWarnings("unchecked")
    private static List<View> windows() {
        try {
            Field views = WindowManagerGlobal.class.getDeclaredField("mViews");
            views.setAccessible(true);
            // Copied so that sorting cannot reorder the window manager's own list.
            List<View> roots = new ArrayList<>((List<View>) views.get(WindowManagerGlobal.getInstance()));
            // List.sort is stable, so windows of equal type keep the order they were added in. An
            // activity's window has type TYPE_BASE_APPLICATION (1), and a dialog's has
            // TYPE_APPLICATION (2), so the activity comes first.
            roots.sort(Comparator.comparingInt(root -> ((WindowManager.LayoutParams) root.getLayoutParams()).type));
            return roots;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Draws every window, each dialog centred over a dimmed screen, into one PNG. */
    public static void screenshot(File file) throws Exception {
        Bitmap[] bitmap = new Bitmap[1];
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            List<View> roots = windows();
            // The bitmap takes the display size. Under the configured w360dp-h760dp-xhdpi
            // qualifiers (2 px per dp) that is 720 x 1520. An empty window list throws here.
            int width = roots.get(0).getRootView().getResources().getDisplayMetrics().widthPixels;
            int height = roots.get(0).getRootView().getResources().getDisplayMetrics().heightPixels;
            bitmap[0] = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap[0]);
            canvas.drawColor(Color.WHITE);
            for (View root : roots) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
                // Windows that fill the screen are measured EXACTLY. Others are measured AT_MOST,
                // so a dialog wraps its content within the screen.
                boolean full = params.width == ViewGroup.LayoutParams.MATCH_PARENT && params.height == ViewGroup.LayoutParams.MATCH_PARENT;
                // Only windows that were never laid out are measured here; windows with a size are
                // drawn as they are.
                if (root.getWidth() == 0 || root.getHeight() == 0) {
                    root.measure(View.MeasureSpec.makeMeasureSpec(width, full ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST),
                            View.MeasureSpec.makeMeasureSpec(height, full ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST));
                    root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
                }
                if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                    // Dims everything drawn so far. A dimAmount of 0.6 gives alpha (int)(0.6 *
                    // 255) = 153.
                    canvas.drawColor(Color.argb((int) (params.dimAmount * 255), 0, 0, 0));
                }
                canvas.save();
                // Centres the window. A full-screen window gets offset 0; a 600 x 400 dialog on
                // 720 x 1520 is drawn at (60, 560).
                canvas.translate((width - root.getWidth()) / 2f, (height - root.getHeight()) / 2f);
                root.draw(canvas);
                canvas.restore();
            }
        });
        // Creates target/ if it does not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap[0].compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
