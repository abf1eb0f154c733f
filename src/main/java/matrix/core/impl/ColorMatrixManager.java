/*
 * A single shared instance follows the application's activity lifecycle after init, and
 * applyMatrix stores the shared paint built from a MatrixBean. Each change to that paint or to the
 * intercept listeners re-walks every tracked activity's decor tree. The walk first undoes what
 * filteredViews records, then filters again, giving whole subtrees a hardware layer and splitting
 * any group that holds an intercepted view. Activities that resume later get the current paint at
 * that point.
 */
package matrix.core.impl;

import android.app.Activity;
import android.app.Application;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.veltetor.colormatrix.api.ColorMatrixApi;
import com.veltetor.colormatrix.api.IMatrixInterceptListener;
import com.veltetor.colormatrix.bean.MatrixBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import matrix.core.impl.debug.DebugConfig;

/**
 * The colour-matrix engine: keeps the app's activities, turns a MatrixBean into a ColorMatrix and
 * draws each activity's views through it. A view that a listener intercepts is left unfiltered.
 */
public class ColorMatrixManager implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "ColorMatrix";
    private static final ColorMatrixManager INSTANCE = new ColorMatrixManager();

    /**
     * Weak keys hold activities without keeping them alive; onActivityDestroyed also removes them.
     */
    private final Set<Activity> activities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    /**
     * Holds each view whose layer or background this class filtered, so clearTree resets only
     * those.
     */
    private final Set<View> filteredViews = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());
    private final List<IMatrixInterceptListener> listeners = new CopyOnWriteArrayList<>();
    private Application application;
    private Paint paint;

    public static ColorMatrixManager getInstance() {
        return INSTANCE;
    }

    /**
     * Follows the activities of ColorMatrixApi's application.
     */
    public void init() {
        Application app = ColorMatrixApi.getApplication();
        // A null application, or the one already followed, changes nothing; a different one
        // replaces the old, which is unregistered first so callbacks don't arrive twice.
        if (app == null || app == application) return;
        if (application != null) application.unregisterActivityLifecycleCallbacks(this);
        application = app;
        app.registerActivityLifecycleCallbacks(this);
    }

    /**
     * Applies the matrix to every screen, now and as they come; a neutral matrix clears it and an
     * invalid one is ignored.
     */
    public void applyMatrix(MatrixBean matrix) {
        // An invalid bean leaves the previous paint and every screen as they were.
        if (!matrix.isValid()) {
            if (DebugConfig.isDebug()) Log.w(TAG, "invalid matrix ignored");
            return;
        }
        // A bean that reports itself closed gives a null paint, so the walk below strips the
        // filter from every screen.
        paint = matrix.isMatrixClose() ? null : newPaint(toColorMatrix(matrix));
        if (DebugConfig.isDebug()) Log.d(TAG, paint == null ? "matrix cleared" : "matrix applied");
        applyToAll();
    }

    public void registerMatrixInterceptListener(IMatrixInterceptListener listener) {
        // Duplicates are ignored; a new listener re-walks at once, so views it intercepts lose
        // their filter.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
            applyToAll();
        }
    }

    public void unRegisterMatrixInterceptListener(IMatrixInterceptListener listener) {
        if (listeners.remove(listener)) applyToAll();
    }

    public void clearAllMatrixInterceptListener() {
        listeners.clear();
        applyToAll();
    }

    /**
     * Hue rotation about the grey axis, then saturation, lightness and the per-channel scales.
     */
    static ColorMatrix toColorMatrix(MatrixBean bean) {
        ColorMatrix matrix = new ColorMatrix();
        // The neutral value gives 0 degrees (cos 1, sin 0) and the matrix below becomes the
        // identity; value 0 gives -180 degrees (cos -1), so the first row becomes -0.574, 1.43,
        // 0.144.
        double radians = Math.toRadians(MatrixValueUtil.toDegrees(bean.hue));
        float cos = (float) Math.cos(radians);
        float sin = (float) Math.sin(radians);
        // In each row the sin terms sum to zero and so do the cos terms, so every row sums to 1
        // and greys with equal red, green and blue keep their value; alpha passes through
        // unchanged.
        matrix.set(new float[]{
                0.213f + cos * 0.787f - sin * 0.213f, 0.715f - cos * 0.715f - sin * 0.715f, 0.072f - cos * 0.072f + sin * 0.928f, 0, 0,
                0.213f - cos * 0.213f + sin * 0.143f, 0.715f + cos * 0.285f + sin * 0.140f, 0.072f - cos * 0.072f - sin * 0.283f, 0, 0,
                0.213f - cos * 0.213f - sin * 0.787f, 0.715f - cos * 0.715f + sin * 0.715f, 0.072f + cos * 0.928f + sin * 0.072f, 0, 0,
                0, 0, 0, 1, 0});

        ColorMatrix saturation = new ColorMatrix();
        saturation.setSaturation(MatrixValueUtil.toScale(bean.sat));
        matrix.postConcat(saturation);

        float light = MatrixValueUtil.toScale(bean.light);
        ColorMatrix scale = new ColorMatrix();
        if (bean.rgba == null) {
            // Lightness scales the three colour channels alike, and alpha stays 1 when no rgba is
            // given.
            scale.setScale(light, light, light, 1f);
        } else {
            // Example: light at twice the neutral value and red at half of it scale red by 1 and
            // green and blue by 2; alpha takes only its own factor, not the lightness.
            scale.setScale(light * MatrixValueUtil.toScale(bean.rgba.red), light * MatrixValueUtil.toScale(bean.rgba.green),
                    light * MatrixValueUtil.toScale(bean.rgba.blue), MatrixValueUtil.toScale(bean.rgba.alpha));
        }
        matrix.postConcat(scale);
        return matrix;
    }

    private static Paint newPaint(ColorMatrix matrix) {
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        return paint;
    }

    private void applyToAll() {
        // Walks a snapshot, so entries the weak set drops during the walk can't disturb the loop.
        for (Activity activity : new ArrayList<>(activities)) {
            applyTo(activity);
        }
    }

    private void applyTo(Activity activity) {
        if (activity.getWindow() == null) return;
        View decor = activity.getWindow().peekDecorView();
        // peekDecorView creates no decor, so an activity without one is skipped here and is
        // filtered when it next resumes.
        if (decor == null) return;
        // Clearing first lets a new paint or listener set start from an unfiltered tree; without
        // it, a newly intercepted view would keep its old layer.
        clearTree(decor);
        if (paint != null) {
            // The root is filtered through its background and its children, since a layer paint
            // takes effect only where a parent draws the view.
            filterGroup(decor);
        }
    }

    /**
     * An intercepted view leaves its whole subtree unfiltered. A group holding an intercepted
     * descendant can't take a layer that would cover it, so it is split. Any other view gets one
     * hardware layer for its whole subtree.
     */
    private void filterTree(View view) {
        if (isIntercepted(view)) return;
        if (view instanceof ViewGroup && containsIntercepted((ViewGroup) view)) {
            filterGroup(view);
        } else {
            view.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
            filteredViews.add(view);
        }
    }

    private void filterGroup(View view) {
        Drawable background = view.getBackground();
        if (background != null) {
            // mutate keeps the filter off other views that share this drawable's state.
            background.mutate().setColorFilter(paint.getColorFilter());
            filteredViews.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                filterTree(group.getChildAt(i));
            }
        }
    }

    private boolean containsIntercepted(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Searches every depth, so an intercepted view anywhere below makes the group split.
            if (isIntercepted(child) || (child instanceof ViewGroup && containsIntercepted((ViewGroup) child))) {
                return true;
            }
        }
        return false;
    }

    private boolean isIntercepted(View view) {
        for (IMatrixInterceptListener listener : listeners) {
            if (listener.onMatrixIntercept(view)) return true;
        }
        return false;
    }

    private void clearTree(View view) {
        if (filteredViews.remove(view)) {
            if (view.getLayerType() == View.LAYER_TYPE_HARDWARE) view.setLayerType(View.LAYER_TYPE_NONE, null);
            if (view.getBackground() != null) view.getBackground().setColorFilter(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                clearTree(group.getChildAt(i));
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Added again so an activity created before init is still tracked; resume is where later
        // screens get the current paint.
        activities.add(activity);
        applyTo(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }
}
