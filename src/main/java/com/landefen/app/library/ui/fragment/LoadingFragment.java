/*
 * Adds a loading overlay to BaseFragment: onCreateView inflates one of two loading layouts, chosen
 * by useLineLayout, and bindViews looks up the overlay, progress, failure and retry views in it.
 * onViewCreated then points the base class's root view at the layout's container child when there
 * is one, so lazy init receives that inner container. showLoading, showFailed and hideLoading
 * switch the four views between three states, and each does nothing when any of them is missing.
 */
package com.landefen.app.library.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.landefen.app.library.util.NullChecks;
import com.smart.library.R;

public abstract class LoadingFragment extends BaseFragment {

    protected View loadingView;

    protected View progressView;

    protected View failView;

    protected View retryButton;

    /**
     * Throws when any overlay view is null, for example before onCreateView or when a layout lacks
     * one of the ids; callers catch it to skip their work.
     */
    private void checkViews() throws Exception {
        if (loadingView == null ||
                progressView == null ||
                failView == null ||
                retryButton == null) {
            throw new IllegalArgumentException("loading view has null");
        }
    }

    @Override
    protected View inflateView(LayoutInflater inflater, int resId, ViewGroup container) {
        View view = inflater.inflate(resId, container, false);
        if (NullChecks.isNotNull(container)) container.addView(view, 0);
        return view;
    }

    public void hideLoading() {
        try {
            checkViews();
        } catch (Exception e) {
            return;
        }

        loadingView.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
        failView.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
    }


    protected void bindViews(View view) {
        // Binds again for each new view, so the overlay calls act on the views shown.
        loadingView = view.findViewById(R.id.fl_loading);
        progressView = view.findViewById(R.id.pb_loading);
        failView = view.findViewById(R.id.ll_loaded_fail);
        retryButton = view.findViewById(R.id.btn_retry);
    }


    /**
     * Unlike the show methods, prints the stack trace when views are missing; it works only after
     * onCreateView has bound them.
     */
    protected void setRetryListener(View.OnClickListener listener) {
        try {
            checkViews();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        retryButton.setOnClickListener(listener);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view;
        if (useLineLayout()) {
            view = inflater.inflate(R.layout.fragment_viewpager_inner_loading_withline, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_viewpager_inner_loading, container, false);
        }
        bindViews(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (view != null) {
            View containerView = view.findViewById(R.id.container);
            // With no container id in the layout, rootView stays the whole view that
            // super.onViewCreated stored.
            if (containerView != null) setRootView(containerView);
        }
    }

    protected void showFailed() {
        try {
            checkViews();
        } catch (Exception e) {
            return;
        }

        // Failed state: overlay, failure view and retry button shown, progress hidden.
        loadingView.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.GONE);
        failView.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
    }


    public void showLoading() {
        try {
            checkViews();
        } catch (Exception e) {
            return;
        }

        loadingView.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.VISIBLE);
        failView.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
    }

    /**
     * Subclasses return true for the withline layout; read on each onCreateView.
     */
    protected boolean useLineLayout() {
        return false;
    }
}
