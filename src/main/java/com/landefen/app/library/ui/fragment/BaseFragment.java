/*
 * Defers page setup until the fragment is both visible and has a view, and passes visibility
 * changes down to nested BaseFragment children. onViewCreated saves the root view and saved state;
 * lazyLoad then runs onLazyInit once per view, started from onActivityCreated when the fragment is
 * already visible or from setUserVisibleHint when it becomes visible later. onDestroyView clears
 * the saved view and resets firstVisible, so a recreated view runs onLazyInit again. onInitData
 * runs from onActivityCreated after any lazy load.
 */
package com.landefen.app.library.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.landefen.app.library.util.ActivityUtils;
import com.landefen.app.library.util.NullChecks;
import com.landefen.app.library.util.di.HasComponent;
import com.smart.library.R;

import java.util.List;

public class BaseFragment extends Fragment {

    /**
     * Null before the view exists and after onDestroyView, which keeps lazyLoad from running
     * without a view; subclasses may replace it through setRootView.
     */
    private View rootView;

    private Bundle savedState;

    /**
     * Set only while a parent's hide has hidden this child, so that only those children are shown
     * again when the parent becomes visible.
     */
    private boolean waiting;

    /**
     * Leaves visibleToUser and waiting alone, so visibility carries over when the view is rebuilt.
     */
    private void resetState() {
        firstVisible = true;
        rootView = null;
        savedState = null;
    }

    /**
     * A null type returns null; a host activity that isn't a HasComponent, or a component of
     * another type, throws ClassCastException.
     */
    protected <C> C getComponent(Class<C> type) {
        if (NullChecks.isNull(type)) return null;
        HasComponent component = (HasComponent) getActivity();
        return type.cast(component.getComponent());
    }

    public boolean isUserVisible() {
        return visibleToUser;
    }

    /**
     * Inflates without attaching, then appends the view after the container's existing children;
     * LoadingFragment inserts it at index 0 instead.
     */
    protected View inflateView(LayoutInflater inflater, int resId, ViewGroup container) {
        View view = inflater.inflate(resId, container, false);
        if (NullChecks.isNotNull(container)) container.addView(view);
        return view;
    }

    protected boolean isActivityAlive() {
        return !ActivityUtils.isActivityInvalid(getActivity());
    }

    public boolean isWaiting() {
        return waiting;
    }

    /**
     * 懒加载接口
     *
     * @param firstVisible 是否第一次可见，第一次可见外层会回调 {@code onLazyInit} 方法
     */
    protected void lazyLoad(LayoutInflater inflater, View container, Bundle savedInstanceState, boolean firstVisible) {
        // Clearing firstVisible makes later visibility changes skip onLazyInit until resetState
        // sets the flag again.
        if (firstVisible) {
            onLazyInit(inflater, container, savedInstanceState);
            this.firstVisible = false;
        }
    }

    protected void setRootView(View rootView) {
        this.rootView = rootView;
    }

    public void setWaiting(boolean waiting) {
        this.waiting = waiting;
    }

    @Override
    public final void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (visibleToUser && rootView != null) {
            lazyLoad(LayoutInflater.from(getActivity()), rootView, savedState, firstVisible);
        }
        onInitData(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_viewpager_inner, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        resetState();
    }

    /**
     * 数据初始化，按 Activity 生命周期，只执行一次
     */
    public void onInitData(@Nullable Bundle savedInstanceState) {

    }

    /**
     * 页面初始化，跟随 Fragment 生命周期，可能执行多次
     */
    protected void onLazyInit(LayoutInflater inflater, View container, Bundle savedInstanceState) {

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        savedState = savedInstanceState;
    }

    private boolean visibleToUser = true;

    protected boolean firstVisible = true;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.visibleToUser = isVisibleToUser;
        // isAdded keeps a hint that arrives before attachment from inflating with no activity.
        if (isVisibleToUser && rootView != null && isAdded()) {
            lazyLoad(LayoutInflater.from(getActivity()), rootView, savedState, firstVisible);
        }
        if (getActivity() == null) return;
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (fragments == null || fragments.size() <= 0) return;
        // Pass the visibility change on to child fragments, remembering which ones were hidden by it
        if (isVisibleToUser) {
            // Example: when the parent is hidden, visible child A becomes waiting and hidden while
            // already hidden child B is untouched; when the parent shows again, only A is shown
            // and B stays hidden.
            for (Fragment f : fragments) {
                if (f instanceof BaseFragment) {
                    BaseFragment baseFragment = (BaseFragment) f;
                    if (baseFragment.isAdded() && baseFragment.isWaiting()) {
                        baseFragment.setWaiting(false);
                        baseFragment.setUserVisibleHint(true);
                    }
                }
            }
        } else {
            // Each call recurses through setUserVisibleHint, so the change also reaches
            // grandchildren.
            for (Fragment f : fragments) {
                if (f instanceof BaseFragment) {
                    BaseFragment baseFragment = (BaseFragment) f;
                    if (baseFragment.isAdded() && baseFragment.isUserVisible()) {
                        baseFragment.setWaiting(true);
                        baseFragment.setUserVisibleHint(false);
                    }
                }
            }
        }
    }
}
