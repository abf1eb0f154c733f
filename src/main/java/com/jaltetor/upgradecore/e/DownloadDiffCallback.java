/*
 * Handles the result of one diff-package download attempt for DownLoadEngine. A file whose md5
 * matches goes to PatchMerger with a DiffMergeHandler that reads this object's fields. A missing
 * or mismatched file retries the diff once when enableRetry is set, and otherwise falls back to
 * the full package through downloadByMode.
 */
package com.jaltetor.upgradecore.e;

import android.content.Context;

import com.lzy.okgo.model.Progress;
import com.jaltetor.commonlib.utils.LogUtils;
import com.jaltetor.commonlib.utils.MD5;
import com.jaltetor.upgradecore.bean.UnityUpdateResponse;
import com.jaltetor.upgradecore.c.DownloadListener;
import com.jaltetor.upgradecore.d.UpdateReporter;

import java.io.File;

/**
 * 差分包下载回调
 */
class DownloadDiffCallback extends DownloadListener {

    final DownLoadEngine engine;
    final UnityUpdateResponse response;
    final Context context;
    final int updatePageType;
    final boolean enableRetry;
    /**
     * The md5 of the diff file itself, as passed by downloadDiffPackage. DiffMergeHandler also
     * uses it as the key for the merged file's path.
     */
    final String md5;

    DownloadDiffCallback(DownLoadEngine engine, UnityUpdateResponse response, Context context,
                         int updatePageType, boolean enableRetry, String md5) {
        this.engine = engine;
        this.response = response;
        this.context = context;
        this.updatePageType = updatePageType;
        this.enableRetry = enableRetry;
        this.md5 = md5;
    }

    @Override
    public void onFileReady(File file, Progress progress) {

        if (file != null && file.exists()) {
            LogUtils.d(LOG_TAG, "download dex finished, file is exist");
            UpdateReporter.reportDownloadResult(response, true, true, "");
            if (md5.equalsIgnoreCase(MD5.getFileMd5(file))) {
                LogUtils.d(LOG_TAG, "download dex finished,and detection pass");
                //文件检测通过，合并差分包
                UpdateReporter.reportMd5Check(response, true, true);
                // The merge result is checked against the separate merged-file md5, and the new
                // channel is passed along.
                PatchMerger.mergeDiff(file, response.getDiff_check_merge_md5(), response.getNew_channel(), new DiffMergeHandler(this));
                return;
            } else {
                LogUtils.d(LOG_TAG, "download dex finished,and detection failed");
                UpdateReporter.reportFailure(response, "checkmd5");
                UpdateReporter.reportMd5Check(response, true, false);
                if (enableRetry) {
                    // The retry passes enableRetry false, so the diff is downloaded at most twice
                    // before the full-package fallback.
                    engine.downloadDiffPackage(context, response, false, updatePageType);
                    return;
                }
            }
        } else {
            LogUtils.d(LOG_TAG, "download dex finished, file is not exist");
            UpdateReporter.reportDownloadResult(response, true, false, "fileempty");
            if (enableRetry) {
                engine.downloadDiffPackage(context, response, false, updatePageType);
                return;
            }
        }
        // Reached when no retry is left after a missing or mismatched file. downloadByMode may
        // still skip the full download because of the size ceiling.
        engine.downloadByMode(context, response, updatePageType);

    }

    @Override
    public void onError(Progress progress) {
        LogUtils.e(LOG_TAG, "download dex is error");
        UpdateReporter.reportDownloadResult(response, true, false, "requestfailed");
        // Manual checks stop at the error page, with no retry or fallback. Automatic checks retry
        // the diff once, then fall back to the full package.
        if (engine.shouldNotifyUser(response.isFromManualCheck())) {
            engine.dismissProgress();
            engine.openErrorPage(response.isFromManualCheck(), context, response, updatePageType);
        } else if (enableRetry) {
            engine.downloadDiffPackage(context, response, false, updatePageType);
        } else {
            engine.downloadByMode(context, response, updatePageType);
        }
    }

    @Override
    public void onFinish(Object t, Progress progress) {
        onFileReady((File) t, progress);
    }

    @Override
    public void onProgress(Progress progress) {
        super.onProgress(progress);
        if (engine.shouldNotifyUser(response.isFromManualCheck())) {
            engine.updateProgress(progress.fraction);
        }
    }

    private static final String LOG_TAG = "DownLoadEngine";
}
