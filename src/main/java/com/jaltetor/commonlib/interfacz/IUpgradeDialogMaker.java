package com.jaltetor.commonlib.interfacz;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Supplied by the host app: the layout of the update prompt and the views in it. Every view may be
 * null when the layout has none.
 */
public interface IUpgradeDialogMaker {

    /**
     * This is the layout resource whose inflated view is passed to bindContentView.
     */
    int getContentViewId();

    /** Called with the inflated layout before any of the getters below. */
    void bindContentView(FrameLayout contentView);

    TextView getVersionTiTleView();

    View getDownloadFinishView();

    /** The update log. */
    TextView getContentView();

    TextView getConfirmView();

    /** The confirm label once the package is downloaded; blank takes the SDK's own. */
    String getFreeFlowConfirmContent();

    View getCancelView();

    View getIgnoreVersionView();

    /** The prompt is gone: drop the views. */
    void destory();
}
