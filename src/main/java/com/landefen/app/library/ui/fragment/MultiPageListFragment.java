/*
 * Adds a list footer on top of LoadingFragment's overlay: one of the two inflate methods builds it
 * from R.layout.foot_loading and looks up its parts, and the state methods then switch it between
 * loading, click-loading, retry, reach-bottom and hidden. Each show method sets all six parts, so
 * states can follow one another in any order without leftovers from the last one. Every state
 * method first runs checkFootViews and returns quietly when any part is missing, which covers any
 * call made before inflation. Neither inflate method attaches footView anywhere.
 */
package com.landefen.app.library.ui.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.smart.library.R;

public abstract class MultiPageListFragment extends LoadingFragment {

    protected View footView;

    protected View footReachBottom;

    protected View footRetry;

    protected View footProgress;

    protected View footClickLoading;

    protected View footLoadingBar;

    private View footLoadingContainer;

    /**
     * Protected so subclasses can guard their own footer work the same way.
     */
    protected void checkFootViews() throws Exception {
        if (footView == null ||
                footLoadingContainer == null ||
                footProgress == null ||
                footRetry == null ||
                footReachBottom == null ||
                footClickLoading == null ||
                footLoadingBar == null) {
            throw new IllegalArgumentException("loading view has null");
        }
    }

    /**
     * Inflates with a null parent, so the layout attributes on the footer's root are ignored;
     * inflateFootViewInto passes a parent for those while still not attaching.
     */
    @Deprecated
    public void inflateFootView(LayoutInflater inflater) {
        footView = inflater.inflate(R.layout.foot_loading, null);
        footLoadingContainer = footView.findViewById(R.id.fl_foot_loading);
        footLoadingBar = footView.findViewById(R.id.ll_foot_loading_pb);
        footProgress = footView.findViewById(R.id.pb_foot_loading);
        // Hidden at inflation so the spinner stays off until showFootLoading; the other parts keep
        // their XML visibility.
        footProgress.setVisibility(View.GONE);
        footRetry = footView.findViewById(R.id.retry);
        footReachBottom = footView.findViewById(R.id.reach_bottom);
        footClickLoading = footView.findViewById(R.id.click_loading);
    }

    public void inflateFootViewInto(LayoutInflater inflater, ViewGroup container) {
        // The container only supplies layout params; the caller must still add footView to it.
        footView = inflater.inflate(R.layout.foot_loading, container, false);
        footLoadingContainer = footView.findViewById(R.id.fl_foot_loading);
        footLoadingBar = footView.findViewById(R.id.ll_foot_loading_pb);
        footProgress = footView.findViewById(R.id.pb_foot_loading);
        footProgress.setVisibility(View.GONE);
        footRetry = footView.findViewById(R.id.retry);
        footReachBottom = footView.findViewById(R.id.reach_bottom);
        footClickLoading = footView.findViewById(R.id.click_loading);
    }

    /**
     * Leaves footLoadingBar as it was; every show method sets the bar again, so it can't carry
     * into the next state.
     */
    protected void hideFoot() {
        try {
            checkFootViews();
        } catch (Exception e) {
            return;
        }

        footLoadingContainer.setVisibility(View.GONE);
        footProgress.setVisibility(View.GONE);
        footRetry.setVisibility(View.GONE);
        footReachBottom.setVisibility(View.GONE);
        footClickLoading.setVisibility(View.GONE);
    }

    protected void showFootClickLoading() {
        try {
            checkFootViews();
        } catch (Exception e) {
            return;
        }

        footLoadingContainer.setVisibility(View.VISIBLE);
        // Inside the visible container only the click-loading view shows; bar and spinner are
        // hidden.
        footLoadingBar.setVisibility(View.GONE);
        footProgress.setVisibility(View.GONE);
        footRetry.setVisibility(View.GONE);
        footReachBottom.setVisibility(View.GONE);
        footClickLoading.setVisibility(View.VISIBLE);
    }

    protected void showFootLoading() {
        try {
            checkFootViews();
        } catch (Exception e) {
            return;
        }

        footLoadingContainer.setVisibility(View.VISIBLE);
        // The only state that shows both the bar and its spinner.
        footLoadingBar.setVisibility(View.VISIBLE);
        footProgress.setVisibility(View.VISIBLE);
        footRetry.setVisibility(View.GONE);
        footReachBottom.setVisibility(View.GONE);
        footClickLoading.setVisibility(View.GONE);
    }

    protected void showFootReachBottom() {
        try {
            checkFootViews();
        } catch (Exception e) {
            return;
        }

        footLoadingContainer.setVisibility(View.VISIBLE);
        footLoadingBar.setVisibility(View.GONE);
        footProgress.setVisibility(View.GONE);
        footRetry.setVisibility(View.GONE);
        footReachBottom.setVisibility(View.VISIBLE);
        footClickLoading.setVisibility(View.GONE);
    }

    protected void showFootRetry() {
        try {
            checkFootViews();
        } catch (Exception e) {
            return;
        }

        // Retry state: container and retry view shown, the rest hidden, mirroring
        // showFootReachBottom with the other view visible.
        footLoadingContainer.setVisibility(View.VISIBLE);
        footLoadingBar.setVisibility(View.GONE);
        footProgress.setVisibility(View.GONE);
        footRetry.setVisibility(View.VISIBLE);
        footReachBottom.setVisibility(View.GONE);
        footClickLoading.setVisibility(View.GONE);
    }
}
