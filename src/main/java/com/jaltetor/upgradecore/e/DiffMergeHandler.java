/*
 * Handles the result of merging a downloaded diff package, reading engine, response, page type and
 * md5 from the DownloadDiffCallback that created it. A failed merge falls back to the full package
 * through downloadByMode. A successful merge either shows the update dialog or installs right
 * away.
 */
package com.jaltetor.upgradecore.e;

import com.jaltetor.commonlib.utils.CommonUtil;
import com.jaltetor.commonlib.utils.LogUtils;
import com.jaltetor.commonlib.utils.SPUtil;
import com.jaltetor.upgradecore.dialog.UpdateDialogManager;

import java.io.File;

/**
 * 差分包合并结果回调
 */
class DiffMergeHandler implements PatchMerger.MergeCallback {

    final DownloadDiffCallback callback;

    DiffMergeHandler(DownloadDiffCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onMergeFailed() {
        // The progress UI is left open here because downloadByMode either continues with a full
        // download or dismisses it itself.
        LogUtils.d(LOG_TAG, "merge faild");
        //差分包合并失败，需要下载全量包
        callback.engine.downloadByMode(callback.context, callback.response, callback.updatePageType);
    }

    @Override
    public void onMergeSuccess(File mergeFile) {
        callback.engine.dismissProgress();
        // The merged APK's path is stored under the diff file's md5 carried by the callback, not
        // under the full package's md5.
        SPUtil.setValue(callback.md5, mergeFile.getAbsolutePath());
        //来源为 1 或 2 时显示升级弹框，否则直接安装
        if (callback.updatePageType == 1 || callback.updatePageType == 2) {
            LogUtils.d(LOG_TAG, "merge dex finish,  show dialog");
            UpdateDialogManager.showUpdateDialog(callback.context, callback.response, 1);
        } else {
            LogUtils.d(LOG_TAG, "merge dex finish, start install");
            ApkInstaller.installApk(CommonUtil.getContext(), mergeFile, callback.response);
            UpgradeCallbackDispatcher.notifyFinishUpgrade();
        }
    }

    private static final String LOG_TAG = "DownLoadEngine";
}
