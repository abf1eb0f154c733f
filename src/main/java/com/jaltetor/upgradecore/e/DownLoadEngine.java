/*
 * Downloads an upgrade APK and hands it on for installation. It prefers the diff package when the
 * response carries a diff URL and both diff md5 values, and otherwise downloads the full package.
 * dealDownload clears stale OkDownload tasks on a worker thread, then starts the download. The
 * diff path continues in DownloadDiffCallback and DiffMergeHandler, which fall back to the full
 * package through downloadByMode. updatePageType decides retries, the size limit, and whether the
 * APK goes to the update dialog (1 and 2) or straight to ApkInstaller. Errors reach the host as
 * codes such as 601 (network) and 606 (md5 mismatch).
 */
package com.jaltetor.upgradecore.e;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lzy.okgo.db.DownloadManager;
import com.lzy.okgo.model.Progress;
import com.lzy.okserver.OkDownload;
import com.jaltetor.commonlib.utils.CommonUtil;
import com.jaltetor.commonlib.utils.LogUtils;
import com.jaltetor.commonlib.utils.MD5;
import com.jaltetor.commonlib.utils.NetStateUtils;
import com.jaltetor.commonlib.utils.SPUtil;
import com.jaltetor.commonlib.utils.ThreadPool;
import com.jaltetor.commonlib.utils.TypeConversionUtil;
import com.jaltetor.upgradecore.R;
import com.jaltetor.upgradecore.dialog.UpdateDialogManager;
import com.jaltetor.upgradecore.bean.UnityUpdateResponse;
import com.jaltetor.upgradecore.c.DownloadListener;
import com.jaltetor.upgradecore.c.UpgradeProgressListener;
import com.jaltetor.upgradecore.d.UpdateReporter;
import com.jaltetor.upgradecore.record.IgnoreVersionRecorder;
import com.jaltetor.upgradecore.f.InstalledChecker;
import com.jaltetor.upgradecore.ui.DialogAppInstallForUpdateActivity;
import com.jaltetor.upgradecore.ui.ErrorPageActivity;
import com.jaltetor.upgradecore.ui.Upgrade2345Toast;

import java.io.File;

/**
 * 简介： 下载和升级的业务类
 */
public class DownLoadEngine {

    /**
     * Static and public, so one progress UI is shared by all instances. dismissProgress clears it
     * after dismissing, so later progress updates do nothing until it is set again.
     */
    public static UpgradeProgressListener progressListener;

    /**
     * Used to post UI work to the main thread, since part of this flow runs on a ThreadPool
     * worker.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 隐藏加载框
     */
    final void dismissProgress() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (progressListener != null) {
                    progressListener.dismiss();
                    // Clearing the listener means each one is dismissed at most once.
                    progressListener = null;
                }
            }
        });
    }

    /**
     * 更新加载框进度
     *
     * @param progress 当前进度
     */
    final void updateProgress(final float progress) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (progressListener != null) {
                    // Progress.fraction runs from 0 to 1. For example, 0.375 becomes 37, because
                    // the cast truncates.
                    progressListener.setProgress((int) (progress * 100));
                }
            }
        });
    }

    /**
     * 下载差分包
     *
     * @param context        上下文
     * @param unityResponse  升级信息
     * @param enableRetry    是否允许在出错状态下，重试一次下载差分包
     * @param updatePageType 升级页面业务标识
     */
    final void downloadDiffPackage(final Context context, final UnityUpdateResponse unityResponse, final boolean enableRetry, final int updatePageType) {
        LogUtils.d(LOG_TAG, "start download diff package");
        final String url = unityResponse.getDiff_downurl();
        final String md5 = unityResponse.getDiff_file_md5();
        // The diff file's own md5 is checked in DownloadDiffCallback, while this merged-file md5
        // is handed on to PatchMerger.
        final String md5MergedFile = unityResponse.getDiff_check_merge_md5();
        //下载前先检测网络情况
        if (!NetStateUtils.isNetworkConnected(CommonUtil.getContext())) {
            // Without a network the attempt ends at once: code 601, a toast for manual checks, and
            // a download-result report flagged as a diff download.
            LogUtils.e(LOG_TAG, "download net error");
            dismissProgress();
            showNetworkErrorToast(unityResponse.isFromManualCheck());
            UpgradeCallbackDispatcher.notifyErrorUpgrade(601, "网络错误");
            UpdateReporter.reportDownloadResult(unityResponse, true, false, "internetunavailable");
            return;
        }
        // Repeats the test that dealDownload uses to choose this path. This failure ends with 604
        // and makes no UpdateReporter entry.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(md5) || TextUtils.isEmpty(md5MergedFile)) {
            LogUtils.e(LOG_TAG, "download url or md5 error");
            dismissProgress();
            UpgradeCallbackDispatcher.notifyErrorUpgrade(604, "url或者md5错误");
            return;
        }
        //手动触发，直接跳出提示
        openInstallPage(unityResponse.isFromManualCheck(), context);
        UpdateReporter.reportDownloadStart(unityResponse, true);
        // The callback carries enableRetry and the diff md5, so a failed attempt can retry once or
        // fall back to the full package.
        Downloader.downloadDiff(url, md5, new DownloadDiffCallback(this, unityResponse, context, updatePageType, enableRetry, md5));
    }

    private void showNetworkErrorToast(boolean should) {
        // Toasts appear only for manual checks; automatic checks stay silent.
        if (!should) return;
        if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Upgrade2345Toast.getInstance().showShort(CommonUtil.getApplication().getString(R.string.update2345_network_download_request_error));
            }
        });
    }

    private void openInstallPage(boolean should, Context context) {
        // Opens the progress-style page only for manual checks. NO_HISTORY keeps it out of the
        // back stack, and NEW_TASK allows a non-activity context.
        if (!should || context == null) return;
        Intent intent = new Intent(context, DialogAppInstallForUpdateActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("type", DialogAppInstallForUpdateActivity.TYPE_PROGRESS);
        context.startActivity(intent);
    }

    /**
     * 手动触发，直接跳出出错弹窗
     *
     * @param shouldOpenPage 触发类型
     * @param context        上下文
     * @param unityResponse  升级信息类
     * @param updatePageType 升级页面业务标识
     */
    final void openErrorPage(boolean shouldOpenPage, Context context, UnityUpdateResponse unityResponse, int updatePageType) {
        if (!shouldOpenPage || context == null) return;
        Intent intent = new Intent(context, ErrorPageActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Passing the response as an extra requires UnityUpdateResponse to be Serializable or
        // Parcelable. "from" carries the page type to the error page.
        intent.putExtra("unityUpdateResponse", unityResponse);
        intent.putExtra("from", updatePageType);
        context.startActivity(intent);
    }

    /**
     * 是否需要向用户展示信息
     *
     * @param manualCheck 是否手动触发更新检测
     * @return true : 表示需要向用户展示 ；false : 表示对用户来说无感知
     */
    final boolean shouldNotifyUser(boolean manualCheck) {
        // Returns the manual-check flag unchanged, so only user-started checks get progress
        // updates and error pages.
        return manualCheck;
    }

    /**
     * 按照模式下载正确包
     *
     * @param context       上下文
     * @param unityResponse 升级信息类
     * @param updatePageType     升级页面业务标识
     */
    final void downloadByMode(Context context, UnityUpdateResponse unityResponse, int updatePageType) {
        if (unityResponse != null) {
            // Types 1 and 3 may retry the full download once; every other type gets a single
            // attempt.
            boolean enableRetry = (updatePageType == 3 || updatePageType == 1);
            //来源不是 1、3、4 时，差分包与全量包总大小超过上限则不再下载
            if (!enableRetry && updatePageType != 4
                    && unityResponse.getDiff_g_ceil() != 0
                    && !(unityResponse.getDiff_filesize() + Long.valueOf(unityResponse.getFilesize()) <= unityResponse.getDiff_g_ceil() * 1000 * 1000)) {
                // Reached when the type is not 1, 3 or 4, the ceiling is non-zero, and diff size
                // plus full size exceeds the ceiling times 1,000,000. For example, a ceiling of 50
                // allows 50,000,000, so a 10,000,000 diff plus a 45,000,000 full package
                // (55,000,000) stops here. It reports finish, not an error.
                dismissProgress();
                UpgradeCallbackDispatcher.notifyFinishUpgrade();
                return;
            }
            downloadFullPackage(context, unityResponse, enableRetry, updatePageType);
        } else {
            dismissProgress();
            // A null response ends with 603 after closing any progress UI.
            UpgradeCallbackDispatcher.notifyErrorUpgrade(603, "升级配置错误");
        }
    }

    /**
     * 下载全量包
     *
     * @param context        上下文
     * @param unityResponse  升级信息类
     * @param enableRetry    是否允许在出错状态下，重试一次下载全量包
     * @param updatePageType 升级页面业务标识
     */
    private void downloadFullPackage(final Context context, final UnityUpdateResponse unityResponse, final boolean enableRetry, final int updatePageType) {
        LogUtils.d(LOG_TAG, "start download full package");
        final String url = unityResponse.getDownurl();
        // This md5 is both the value the download is checked against and the key under which the
        // final path is stored.
        final String md5 = unityResponse.getMd5();
        //下载前先检测网络情况
        if (!NetStateUtils.isNetworkConnected(CommonUtil.getContext())) {
            LogUtils.e(LOG_TAG, "download net error");
            dismissProgress();
            showNetworkErrorToast(unityResponse.isFromManualCheck());
            UpgradeCallbackDispatcher.notifyErrorUpgrade(601, "网络错误");
            UpdateReporter.reportDownloadResult(unityResponse, true, false, "internetunavailable");
            return;
        }
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(md5)) {
            LogUtils.e(LOG_TAG, "download url or md5 error");
            dismissProgress();
            UpgradeCallbackDispatcher.notifyErrorUpgrade(604, "url或者md5错误");
            return;
        }
        UpdateReporter.reportDownloadStart(unityResponse, false);

        //手动触发，直接跳出提示
        openInstallPage(unityResponse.isFromManualCheck(), context);

        // Each retry below re-enters downloadFullPackage with enableRetry false, so a full
        // download is tried at most twice. Each retry repeats the network and parameter checks,
        // the start report and the install page.
        Downloader.downloadFull(url, md5, new DownloadListener() {
            @Override
            public void onFileReady(File file, Progress progress) {
                if (file != null && file.exists()) {
                    LogUtils.d(LOG_TAG, "download full finished, file is exist");
                    // The download is reported as successful before verification; the md5 outcome
                    // is reported separately below.
                    UpdateReporter.reportDownloadResult(unityResponse, false, true, "");
                    if (md5.equalsIgnoreCase(MD5.getFileMd5(file))) {
                        //文件检测通过，并写入渠道信息
                        LogUtils.d(LOG_TAG, "download full finished,and detection pass");
                        UpdateReporter.reportMd5Check(unityResponse, false, true);
                        // writeChannelInfo returns the file to install, which replaces the
                        // downloaded one. A null or missing result ends with 607.
                        file = PatchMerger.writeChannelInfo(file, unityResponse.getNew_channel());
                        if (file != null && file.exists()) {
                            SPUtil.setValue(md5, file.getAbsolutePath());
                            //来源为 1 或 2 时显示升级弹框，否则直接安装
                            if (updatePageType == 1 || updatePageType == 2) {
                                LogUtils.d(LOG_TAG, "download full finish, show dialog");
                                UpdateDialogManager.showUpdateDialog(context, unityResponse, 1);
                                // Returns here, so the dismissProgress at the end of this method
                                // is not reached on this path.
                                return;
                            }
                            LogUtils.d(LOG_TAG, "download full finish,start install");
                            // Installs through the application context; ApkInstaller adds NEW_TASK
                            // so that context can start the installer.
                            ApkInstaller.installApk(CommonUtil.getContext(), file, unityResponse);
                            UpgradeCallbackDispatcher.notifyFinishUpgrade();
                        } else {
                            UpgradeCallbackDispatcher.notifyErrorUpgrade(607, "写入渠道信息失败");
                        }
                    } else {
                        LogUtils.d(LOG_TAG, "download full finished,and detection failed");
                        UpdateReporter.reportFailure(unityResponse, "checkmd5");
                        UpdateReporter.reportMd5Check(unityResponse, false, false);
                        if (enableRetry) {
                            downloadFullPackage(context, unityResponse, false, updatePageType);
                            return;
                        }
                        dismissProgress();
                        showDownloadErrorToast(unityResponse.isFromManualCheck());
                        UpgradeCallbackDispatcher.notifyErrorUpgrade(606, "md5校验失败");
                        return;
                    }
                } else {
                    LogUtils.d(LOG_TAG, "download dex finished, file is not exist");
                    UpdateReporter.reportDownloadResult(unityResponse, false, false, "fileempty");
                    if (enableRetry) {
                        downloadFullPackage(context, unityResponse, false, updatePageType);
                        return;
                    }
                    dismissProgress();
                    showDownloadErrorToast(unityResponse.isFromManualCheck());
                    UpgradeCallbackDispatcher.notifyErrorUpgrade(605, "下载新包失败");
                    return;
                }
                // Reached after a direct install and after a channel-write failure, closing the
                // progress UI in both cases.
                dismissProgress();
            }

            @Override
            public void onError(Progress progress) {
                LogUtils.e(LOG_TAG, "download full is error");
                UpdateReporter.reportDownloadResult(unityResponse, false, false, "requestfailed");
                // Manual checks get the error page at once, with no retry. Automatic checks retry
                // once when allowed and otherwise end with 605.
                if (shouldNotifyUser(unityResponse.isFromManualCheck())) {
                    dismissProgress();
                    openErrorPage(unityResponse.isFromManualCheck(), context, unityResponse, updatePageType);
                } else {
                    if (enableRetry) {
                        downloadFullPackage(context, unityResponse, false, updatePageType);
                        return;
                    }
                    dismissProgress();
                    showDownloadErrorToast(unityResponse.isFromManualCheck());
                    UpgradeCallbackDispatcher.notifyErrorUpgrade(605, "下载新包失败");
                }
            }

            @Override
            public void onFinish(Object t, Progress progress) {
                // Treats the task's result object as the downloaded File; a null result goes to
                // the file-missing branch.
                onFileReady((File) t, progress);
            }

            @Override
            public void onProgress(Progress progress) {
                LogUtils.e(LOG_TAG, "downloading" + progress.fraction);
                // Only manual checks drive the visible progress.
                if (shouldNotifyUser(unityResponse.isFromManualCheck())) {
                    updateProgress(progress.fraction);
                }
            }
        });
    }

    private void showDownloadErrorToast(boolean should) {
        if (!should) return;
        if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Upgrade2345Toast.getInstance().showShort(CommonUtil.getApplication().getString(R.string.update2345_network_download_error));
            }
        });
    }

    /**
     * 检查，并根据结果判断如何操作
     *
     * @param context       上下文
     * @param unityResponse 升级信息
     */
    public void checkAndUpgrade(Context context, UnityUpdateResponse unityResponse) {
        //base check
        if (context == null || unityResponse == null) {
            UpgradeCallbackDispatcher.notifyErrorUpgrade(603, "升级配置错误");
            return;
        }
        //判断待升级包是否已经下载
        if (InstalledChecker.installIfReady(unityResponse)) {
            // When installIfReady returns true, no download starts and the host is told the
            // upgrade finished.
            LogUtils.d(LOG_TAG, "target apk is reday and be installed");
            UpgradeCallbackDispatcher.notifyFinishUpgrade();
            return;
        }
        //判断如果不是wifi则弹窗
        if (!NetStateUtils.isWifiNetwork(context.getApplicationContext())) {
            // On a non-wifi network the user is asked first through the wifi dialog; no download
            // starts from here.
            LogUtils.d(LOG_TAG, "there is not wifi");
            UpdateDialogManager.showWifiDialog(context, unityResponse);
            return;
        }
        //下载
        dealDownload(context, unityResponse, 3);
    }

    /**
     * 处理下载逻辑
     *
     * @param context        上下文
     * @param unityResponse  升级信息类
     * @param updatePageType 升级页面业务标识
     */
    public void dealDownload(final Context context, final UnityUpdateResponse unityResponse, final int updatePageType) {
        if (context == null || unityResponse == null) {
            UpgradeCallbackDispatcher.notifyErrorUpgrade(603, "升级配置错误");
            return;
        }
        LogUtils.d(LOG_TAG, "deal download,from is " + updatePageType);
        boolean enableRetry = false;
        // Types 1 and 3 allow one retry. Type 2 finishes at once for a version
        // IgnoreVersionRecorder reports as ignored; otherwise it records the version before
        // downloading. Other types, such as 4, download without retry.
        switch (updatePageType) {
            case 1:
                enableRetry = true;
                break;
            case 2:
                if (IgnoreVersionRecorder.isIgnored(unityResponse.getUser_version())) {
                    UpgradeCallbackDispatcher.notifyFinishUpgrade();
                    return;
                }
                IgnoreVersionRecorder.recordIgnoredVersion(unityResponse.getUser_version(), true);
                break;
            case 3:
                enableRetry = true;
                break;
        }
        final boolean finalEnableRetry = enableRetry;
        // The stale-task cleanup and the choice of diff or full download run on a ThreadPool
        // worker, off the caller's thread.
        ThreadPool.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                int lastVersionCode = SPUtil.getValue("lastVersionCode", 0);
                // Example: a stored value of 0 and version "20300" give 20300 > 0, so stored
                // OkDownload tasks are restored from the database, all removed, and 20300 is
                // saved. A later call for 20300 skips this block. restore runs first so that tasks
                // known only to the database are present when removeAll runs.
                if (TypeConversionUtil.parseInt(unityResponse.getVersion()) > lastVersionCode) {
                    OkDownload.restore(DownloadManager.getInstance().getAll());
                    OkDownload.getInstance().removeAll(true);
                    SPUtil.setValue("lastVersionCode", TypeConversionUtil.parseInt(unityResponse.getVersion()));
                    LogUtils.d(LOG_TAG, "clear okgo，version is " + unityResponse.getVersion() + " ,lastVersionCode is " + lastVersionCode);
                }

                //检查是否支持差分包下载以及下载参数是否完整
                if (!(TextUtils.isEmpty(unityResponse.getDiff_downurl())
                        || TextUtils.isEmpty(unityResponse.getDiff_file_md5()) || TextUtils.isEmpty(unityResponse.getDiff_check_merge_md5()))) {
                    // All three diff fields present selects the diff path. If any is empty, the
                    // full package is downloaded directly with the same retry flag.
                    downloadDiffPackage(context, unityResponse, finalEnableRetry, updatePageType);
                } else {
                    downloadFullPackage(context, unityResponse, finalEnableRetry, updatePageType);
                }
            }
        });
    }

    private static final String LOG_TAG = DownLoadEngine.class.getSimpleName();
}
