/*
 * Drives the update prompt shown inside DialogAppInstallForUpdateActivity. onCreate takes the
 * update data and a disableBackKey flag from the Intent, inflates the layout supplied by the
 * configured IUpgradeDialogMaker, and wires its title, log, confirm, cancel and ignore-version
 * views. isForceUpdate then sends clicks one of two ways: handed to DialogClickDispatcher, or
 * handled here by starting DownLoadEngine or recording the ignored version and notice. onCreate
 * must run first, because the click and cancel paths read the fields it sets. Each path reports a
 * click code and notifies UpgradeCallbackDispatcher.
 */
package com.jaltetor.upgradecore.dialog;

import android.content.Intent;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jaltetor.commonlib.bean.UpgradeResponse;
import com.jaltetor.commonlib.interfacz.IUpgradeDialogMaker;
import com.jaltetor.commonlib.utils.LogUtils;
import com.jaltetor.upgradecore.R;
import com.jaltetor.upgradecore.bean.UnityUpdateResponse;
import com.jaltetor.upgradecore.listener.UpdateDialogListener;
import com.jaltetor.upgradecore.d.UpdateReporter;
import com.jaltetor.upgradecore.e.DialogClickDispatcher;
import com.jaltetor.upgradecore.e.DownLoadEngine;
import com.jaltetor.upgradecore.e.UpgradeCallbackDispatcher;
import com.jaltetor.upgradecore.record.IgnoreVersionRecorder;
import com.jaltetor.upgradecore.record.UpdateNoticeCleaner;
import com.jaltetor.upgradecore.record.UpdateNoticeRecorder;
import com.jaltetor.upgradecore.manager.UpgradeManager;
import com.jaltetor.upgradecore.ui.DialogAppInstallForUpdateActivity;

public class UpdateDialogImpl implements UpdateDialogListener {
    /**
     * Null until onCreate reads it from the Intent; finishUpdate and onClick check it for null,
     * but isForceUpdate reads it directly.
     */
    private UnityUpdateResponse updateResponse;
    private IUpgradeDialogMaker dialogMaker;
    /**
     * When true, the cancel and ignore views are hidden, and confirm leaves the activity open
     * after acting.
     */
    private boolean disableBackKey;
    /**
     * Kept so onClick can tell confirm from cancel by view id; the activity itself is registered
     * as their click listener.
     */
    private TextView confirmView;
    private View cancelView;

    @Override
    public void onCreate(DialogAppInstallForUpdateActivity context) {
        Intent intent = context.getIntent();
        if (intent != null) {
            updateResponse = (UnityUpdateResponse) intent.getSerializableExtra("unityUpdateResponse");
            disableBackKey = intent.getBooleanExtra("disableBackKey", false);
        }
        if (UpgradeManager.getUpgradeConfig() != null) {
            dialogMaker = UpgradeManager.getUpgradeConfig().getUpgradeDialogMaker();
        }
        // If either is missing, there is no layout or no data to show. The host gets error 603 and
        // the activity closes before any view is inflated or a show is reported.
        if (dialogMaker == null || updateResponse == null) {
            UpgradeCallbackDispatcher.notifyErrorUpgrade(603, "升级配置错误");
            context.finish();
            return;
        }
        int layoutId = dialogMaker.getContentViewId();
        FrameLayout rootLayout = context.dialogContainer;
        LayoutInflater inflater = LayoutInflater.from(context);
        // With a non-null root, inflate attaches the layout to dialogContainer and returns that
        // root. The cast is therefore to the container FrameLayout, not to the layout's own top
        // view.
        FrameLayout contentView = (FrameLayout) inflater.inflate(layoutId, rootLayout);
        dialogMaker.bindContentView(contentView);

        TextView titleView = dialogMaker.getVersionTiTleView();
        if (titleView != null) {
            titleView.setText(context.getString(R.string.update2345_update_title_text, updateResponse.getUser_version()));
        }

        //设置下载完成View
        View downloadFinishView = dialogMaker.getDownloadFinishView();
        if (downloadFinishView != null) {
            if (!updateResponse.isTagApkReady()) {
                downloadFinishView.setVisibility(View.GONE); //隐藏下载完成状态view
            } else { //下载完成
                downloadFinishView.setVisibility(View.VISIBLE); //显示下载完成状态view
            }
        }
        TextView updatelogView = dialogMaker.getContentView();
        if (updatelogView != null) {
            updatelogView.setText(updateResponse.getUpdatelog());
            updatelogView.setMovementMethod(ScrollingMovementMethod.getInstance());
        }
        //设置确认按钮
        confirmView = dialogMaker.getConfirmView();
        if (confirmView != null) {
            confirmView.setOnClickListener(context);
            // When the package is already downloaded, the button takes the maker's free-flow text
            // if non-empty, else the built-in string.
            if (updateResponse.isTagApkReady()) {
                if (!TextUtils.isEmpty(dialogMaker.getFreeFlowConfirmContent())) {
                    confirmView.setText(dialogMaker.getFreeFlowConfirmContent());
                } else {
                    confirmView.setText(R.string.update2345_zero_traffic_upgrade);
                }
            }
        }
        //设置取消按钮
        cancelView = dialogMaker.getCancelView();
        if (cancelView != null) {
            cancelView.setOnClickListener(context);
            if (disableBackKey) {
                cancelView.setVisibility(View.GONE);
            }
        }
        //设置忽略此版本按钮
        View ignoreVersionView = dialogMaker.getIgnoreVersionView();
        // Only a view the layout leaves VISIBLE is managed; a view the layout hides stays hidden
        // and gets no listener.
        if (ignoreVersionView != null && ignoreVersionView.getVisibility() == View.VISIBLE) { // 仅在布局中默认可见时处理
            // The option is hidden when can_ignore is 1 and also whenever disableBackKey is set.
            if (disableBackKey || updateResponse.getCan_ignore() == 1) {
                ignoreVersionView.setVisibility(View.GONE);
            } else {
                ignoreVersionView.setVisibility(View.VISIBLE);
                ignoreVersionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Click code 3 marks ignore; confirm reports 1 and cancel reports 2.
                        UpdateReporter.reportDialogClick(disableBackKey, updateResponse, 3);
                        if (isForceUpdate()) {
                            DialogClickDispatcher.notifyIgnoreVersion(new UpgradeResponse(disableBackKey, updateResponse.getPackname(), updateResponse.getUpdatelog(),
                                    updateResponse.getVersion(), updateResponse.getUser_version(), updateResponse.getDownurl(), updateResponse.getFilesize(), updateResponse.getNew_channel()));
                        } else {
                            // An empty user_version leaves nothing to record under, and manual
                            // checks are never recorded.
                            if (!TextUtils.isEmpty(updateResponse.getUser_version()) && !updateResponse.isFromManualCheck()) {
                                IgnoreVersionRecorder.recordIgnoredVersion(updateResponse.getUser_version(), true);
                            }
                        }
                        UpgradeCallbackDispatcher.notifyUpdateDialogDismiss(false, updateResponse.isTagApkReady());
                        UpgradeCallbackDispatcher.notifyFinishUpgrade();
                        context.finish();
                        LogUtils.d("UpdateDialogImpl", "ignore be choosed");
                    }
                });
            }
        }
        // Reached only after a successful setup, so an onCreate that exits early never reports a
        // show.
        UpdateReporter.reportDialogShow(disableBackKey, updateResponse);
    }

    @Override
    public void onClick(DialogAppInstallForUpdateActivity context, View view) {
        int viewId = view.getId();
        if (cancelView != null && viewId == cancelView.getId()) { //取消
            finishUpdate();
        } else if (confirmView != null && viewId == confirmView.getId()) { //确认
            if (updateResponse != null) {
                UpdateReporter.reportDialogClick(disableBackKey, updateResponse, 1);
                // With disableBackKey set, the dialog stays up after confirm, so no dismiss is
                // reported and the return below skips finish.
                if (!disableBackKey) {
                    UpgradeCallbackDispatcher.notifyUpdateDialogDismiss(true, updateResponse.isTagApkReady());
                }
                if (isForceUpdate()) {
                    DialogClickDispatcher.notifyConfirmUpdate(new UpgradeResponse(disableBackKey, updateResponse.getPackname(), updateResponse.getUpdatelog(),
                            updateResponse.getVersion(), updateResponse.getUser_version(), updateResponse.getDownurl(), updateResponse.getFilesize(), updateResponse.getNew_channel()));
                } else {
                    // Outside the hand-off case, this dialog starts the download or install itself
                    // through a new DownLoadEngine.
                    new DownLoadEngine().checkAndUpgrade(context, updateResponse);
                }
                if (disableBackKey) {
                    return;
                }
            } else {
                UpgradeCallbackDispatcher.notifyFinishUpgrade();
            }
        } else {
            // A click on any other view is ignored and leaves the activity open.
            return;
        }
        context.finish();
    }

    @Override
    public void onCancel() {
        finishUpdate();
    }

    @Override
    public void onDestroy(DialogAppInstallForUpdateActivity context) {
        if (dialogMaker != null) {
            // Runs whenever a maker was obtained, even if onCreate then finished early because the
            // response was missing.
            dialogMaker.destory();
            LogUtils.d("UpdateDialogImpl", "unbind parent");
        }
    }

    /**
     * True only when is_download_return is 1 and the package is not yet downloaded. For example,
     * is_download_return=1 with isTagApkReady=false gives true; once the flag is set, it gives
     * false and clicks are handled locally.
     */
    private boolean isForceUpdate() {
        return updateResponse.getIs_download_return() == 1
                && !updateResponse.isTagApkReady();
    }

    /**
     * Shared by the cancel button and onCancel. Locally handled, non-manual checks record the
     * notice under user_version and notice_type, then clear notices. notifyFinishUpgrade fires
     * even when updateResponse is null.
     */
    private void finishUpdate() {
        if (updateResponse != null) {
            UpdateReporter.reportDialogClick(disableBackKey, updateResponse, 2);
            if (isForceUpdate()) {
                DialogClickDispatcher.notifyDialogClose();
            } else {
                if (!updateResponse.isFromManualCheck()) {
                    UpdateNoticeRecorder.recordNotice(updateResponse.getUser_version(), updateResponse.getNotice_type());
                    UpdateNoticeCleaner.clearNotice();
                }
            }
            UpgradeCallbackDispatcher.notifyUpdateDialogDismiss(false, updateResponse.isTagApkReady());
        }
        UpgradeCallbackDispatcher.notifyFinishUpgrade();
    }

}
