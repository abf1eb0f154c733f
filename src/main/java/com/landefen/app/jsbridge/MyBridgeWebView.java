/*
 * A BridgeWebView subclass that hides scrollbars, passes scroll changes on to registered
 * listeners, and keeps the clients it is given so the overridden getters can return them. Touch
 * handling asks the nearest scrolling ancestor (ViewPager, list, ScrollView or
 * HorizontalScrollView) to stop intercepting from a single-finger down until up or cancel. It also
 * records the last raw touch position in rawX/rawY. Views placed in the fixed list are measured at
 * their own size and laid out at positions looked up in maps by each view's String tag. destroy
 * detaches the view from its parent before destroying it and then sets the flag read by
 * isDestroyed.
 */
package com.landefen.app.jsbridge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import androidx.core.view.MotionEventCompat;
import androidx.viewpager.widget.ViewPager;

import com.github.lzyzsd.jsbridge2.BridgeWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyBridgeWebView extends BridgeWebView {
    private static final String TAG = "MyBridgeWebView";

    /**
     * Distance from the down point that a move must exceed on either axis before the gesture is
     * intercepted; e.g. down at (100,100), move to (105,112) gives |dy|=12>10, so moved becomes
     * true.
     */
    private static final int SCROLL_SLOP = 10;

    /**
     * Down point and moved flag are owned by onInterceptTouchEvent and reset on each ACTION_DOWN.
     */
    private float downX;
    private float downY;
    private boolean moved;

    public interface OnWebViewScrollChanged {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    /**
     * Created lazily on the first addScrollListener call and null until then.
     */
    private List<OnWebViewScrollChanged> scrollListeners;

    /**
     * Both clients are kept because the overridden getters return these fields; each stays null
     * until its setter is called.
     */
    private WebViewClient viewClient;

    private WebChromeClient chromeClient;

    private boolean backgroundDrawn = false;
    /**
     * Screen coordinates of the latest event seen by onTouchEvent, readable by callers.
     */
    public float rawX = 0;
    public float rawY = 0;

    private boolean destroyed = false;

    private boolean layoutDone;

    /**
     * Each entry must carry a String tag that is a key in fixedLeftMap and fixedTopMap, since
     * onLayout unboxes both lookups.
     */
    private List<View> fixedViews;

    private int fixedLeft;

    private int fixedTop;

    private int unusedWidth;

    private int unusedHeight;

    private HashMap<String, Integer> fixedLeftMap;
    private HashMap<String, Integer> fixedTopMap;
    private HashMap<String, Integer> widthMap;
    private HashMap<String, Integer> heightMap;

    /**
     * All three constructors set up the same empty collections before init(), so every field used
     * by layout is non-null.
     */
    public MyBridgeWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        layoutDone = false;
        fixedViews = new ArrayList<>();

        fixedLeftMap = new HashMap<>();
        fixedTopMap = new HashMap<>();

        widthMap = new HashMap<>();
        heightMap = new HashMap<>();
        init();
    }

    public MyBridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        layoutDone = false;
        fixedViews = new ArrayList<>();

        fixedLeftMap = new HashMap<>();
        fixedTopMap = new HashMap<>();

        widthMap = new HashMap<>();
        heightMap = new HashMap<>();
        init();
    }

    public MyBridgeWebView(Context context) {
        super(context);
        layoutDone = false;
        fixedViews = new ArrayList<>();

        fixedLeftMap = new HashMap<>();
        fixedTopMap = new HashMap<>();

        widthMap = new HashMap<>();
        heightMap = new HashMap<>();
        init();
    }

    /**
     * Walks up the parents recursively; returns the first scrolling ancestor of the listed types,
     * otherwise the top parent that is not a View, and null only when v is null or detached.
     */
    private ViewParent findScrollableParent(View v) {
        if (v != null && v.getParent() != null) {
            final ViewParent parent = v.getParent();
            final boolean scrollable = parent instanceof ViewPager
                    || parent instanceof AbsListView
                    || parent instanceof ScrollView
                    || parent instanceof HorizontalScrollView;
            if (!scrollable && parent instanceof View) {
                return findScrollableParent((View) parent);
            }
            return parent;
        }
        return null;
    }

    private void init() {
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
    }

    /**
     * Ignores null and listeners already registered, as judged by equals.
     */
    public void addScrollListener(OnWebViewScrollChanged l) {
        if (scrollListeners == null) {
            scrollListeners = new ArrayList<>();
        }

        if (l != null && !scrollListeners.contains(l)) {
            scrollListeners.add(l);
        }
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * Does nothing when no listener was ever added.
     */
    public void removeScrollListener(OnWebViewScrollChanged l) {
        if (l == null || scrollListeners == null || scrollListeners.isEmpty()) {
            return;
        }
        if (scrollListeners.contains(l)) {
            scrollListeners.remove(l);
        }
    }

    @Override
    public void destroy() {
        // The parent is cast to ViewGroup, so the view must be detached from its parent first.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        super.destroy();
        // Set only after super.destroy() returns, so isDestroyed stays false during that call.
        destroyed = true;
    }

    /**
     * On ACTION_DOWN the intercept logic runs first to record the down point and reset moved; when
     * it does not intercept, onTouchEvent also runs, both before the normal dispatch in super.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (!onInterceptTouchEvent(ev)) {
                onTouchEvent(ev);
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public WebChromeClient getWebChromeClient() {
        return chromeClient;
    }

    @Override
    public WebViewClient getWebViewClient() {
        return viewClient;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Looks at the root background only until one is found; after that the check is skipped.
        if (!backgroundDrawn) {
            Drawable drawable = getRootView().getBackground();
            if (drawable != null) {
                backgroundDrawn = true;
            }
        }
    }

    /**
     * getAction() is not masked, so pointer down/up actions match no case and leave moved
     * unchanged; once moved is true every later event is intercepted until the next down or up.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                moved = false;
                downX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaX = ev.getX() - downX;
                float deltaY = ev.getY() - downY;
                moved = Math.abs(deltaX) > SCROLL_SLOP || Math.abs(deltaY) > SCROLL_SLOP;
                break;
            case MotionEvent.ACTION_UP:
                moved = false;
                break;
        }
        if (moved) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * After the normal layout, each visible fixed view is placed at its stored left/top with its
     * measured size; hidden views keep their previous bounds.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (fixedViews != null) {
            for (View view : fixedViews) {
                if (view.getVisibility() == View.VISIBLE) {
                    String key = (String) view.getTag();

                    fixedLeft = fixedLeftMap.get(key);
                    fixedTop = fixedTopMap.get(key);

                    view.layout(fixedLeft, fixedTop,
                            fixedLeft + view.getMeasuredWidth(), fixedTop + view.getMeasuredHeight());

                }
            }
        }

    }

    /**
     * Re-measures each visible fixed view with EXACTLY its current measured size, so its size
     * stays the same across measure passes.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (fixedViews != null) {
            for (View view : fixedViews) {
                if (view.getVisibility() == View.VISIBLE) {
                    int childWidth = view.getMeasuredWidth();
                    int childHeight = view.getMeasuredHeight();
                    view.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
                }
            }
        }
    }

    /**
     * Forwards scroll changes to the registered listeners.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListeners != null && !scrollListeners.isEmpty()) {
            for (OnWebViewScrollChanged onWebViewScrollChanged : scrollListeners) {
                if (onWebViewScrollChanged != null) {
                    onWebViewScrollChanged.onScrollChanged(l, t, oldl, oldt);
                }
            }
        }
    }

    /**
     * Set in onTouchEvent; scrollDeltaY is up Y minus down Y, e.g. down at 300 and up at 180 gives
     * -120.
     */
    long touchDownTime;
    float touchDownY;
    float scrollDeltaY;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final ViewParent viewParent = findScrollableParent(this);
        if (viewParent != null) {
            // Only a single-finger down blocks the ancestor; up or cancel hands interception back.
            if (event.getAction() == MotionEvent.ACTION_DOWN &&
                    MotionEventCompat.getPointerCount(event) == 1) {
                viewParent.requestDisallowInterceptTouchEvent(true);
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                viewParent.requestDisallowInterceptTouchEvent(false);
            }
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownTime = System.currentTimeMillis();
                touchDownY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                scrollDeltaY = event.getY() - touchDownY;
                break;
        }
        rawX = event.getRawX();
        rawY = event.getRawY();

        // Take focus before handling the touch; exceptions are swallowed and the event consumed.
        try {
            if (!isFocused()) {
                requestFocus();
            }
            return super.onTouchEvent(event);
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Stores the client before forwarding so getWebChromeClient returns the same instance.
     */
    @Override
    public void setWebChromeClient(WebChromeClient client) {
        this.chromeClient = client;
        super.setWebChromeClient(client);
    }

    /**
     * Stores the client before forwarding so getWebViewClient returns the same instance.
     */
    @Override
    public void setWebViewClient(WebViewClient client) {
        this.viewClient = client;
        super.setWebViewClient(client);
    }
}
