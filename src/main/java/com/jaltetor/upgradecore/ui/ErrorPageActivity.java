/*
 * Offers retry or close after a failed download. Retry restarts DownLoadEngine with the same
 * response and the page type from "from", which is 3, the Wi-Fi page, when the extra is absent.
 * Close reports error 605 and finishes, and the back key does the same. Without a response extra
 * the page closes at once.
 */
package com.jaltetor.upgradecore.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.jaltetor.upgradecore.R;
import com.jaltetor.upgradecore.bean.UnityUpdateResponse;
import com.jaltetor.upgradecore.e.DownLoadEngine;
import com.jaltetor.upgradecore.e.UpgradeCallbackDispatcher;

/**
 * Shown when the download of a manual check fails: retry (extra "from" is the page type the
 * download ran with) or close.
 */
public class ErrorPageActivity extends Activity {
    private final Runnable close = new Runnable() {
        @Override
        public void run() {
            UpgradeCallbackDispatcher.notifyErrorUpgrade(605, "下载新包失败");
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final UnityUpdateResponse response = (UnityUpdateResponse) getIntent().getSerializableExtra("unityUpdateResponse");
        if (response == null) {
            finish();
            return;
        }
        final int from = getIntent().getIntExtra("from", 3);
        setContentView(R.layout.upgrade_activity_dialog);
        FrameLayout container = findViewById(R.id.upgrade_dialog_container);
        DialogAppInstallForUpdateActivity.showChoice(this, container, R.string.update2345_download_failed,
                R.string.update2345_close, R.string.update2345_retry, close, new Runnable() {
                    @Override
                    public void run() {
                        // Uses the application context so the new download outlives this page.
                        new DownLoadEngine().dealDownload(getApplicationContext(), response, from);
                        finish();
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key always reports the error instead of only finishing.
        close.run();
    }
}
