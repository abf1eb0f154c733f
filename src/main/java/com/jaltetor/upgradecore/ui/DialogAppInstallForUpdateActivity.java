/*
 * Hosts each SDK page in one container, chosen by the "type" extra. The update prompt hands its
 * creation, clicks, back key and destruction to UpdateDialogImpl. The progress page puts
 * progressListener in DownLoadEngine's static field so the engine can move the bar and close the
 * page. The Wi-Fi page shows a two-button choice. When the "disableBackKey" extra is true, the
 * back key is ignored.
 */
package com.jaltetor.upgradecore.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jaltetor.upgradecore.R;
import com.jaltetor.upgradecore.bean.UnityUpdateResponse;
import com.jaltetor.upgradecore.c.UpgradeProgressListener;
import com.jaltetor.upgradecore.dialog.UpdateDialogImpl;
import com.jaltetor.upgradecore.e.DownLoadEngine;
import com.jaltetor.upgradecore.e.UpgradeCallbackDispatcher;
import com.jaltetor.upgradecore.listener.UpdateDialogListener;

/**
 * The SDK's dialog page. Extra "type": 1 the update prompt (UpdateDialogImpl in dialogContainer),
 * 2 the download progress, 3 the question whether to download off Wi-Fi.
 */
public class DialogAppInstallForUpdateActivity extends Activity implements View.OnClickListener {
    public static final int TYPE_PROGRESS = 2;
    public static final int TYPE_WIFI = 3;

    public FrameLayout dialogContainer;
    private UpdateDialogListener dialogListener;
    private boolean disableBackKey;
    private Runnable onBack;
    /**
     * Its methods assume the progress layout is inflated, which happens only for type 2.
     */
    private final UpgradeProgressListener progressListener = new UpgradeProgressListener() {
        @Override
        public void setProgress(int progress) {
            ((ProgressBar) findViewById(R.id.upgrade_progress_bar)).setProgress(progress);
            ((TextView) findViewById(R.id.upgrade_progress_text)).setText(progress + "%");
        }

        @Override
        public void dismiss() {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upgrade_activity_dialog);
        dialogContainer = findViewById(R.id.upgrade_dialog_container);
        disableBackKey = getIntent().getBooleanExtra("disableBackKey", false);
        // Any type other than 2 or 3, including a missing extra, opens the update prompt.
        int type = getIntent().getIntExtra("type", 1);
        if (type == TYPE_PROGRESS) {
            LayoutInflater.from(this).inflate(R.layout.upgrade_progress_layout, dialogContainer);
            // The field is static, so only the most recently created progress page receives
            // updates.
            DownLoadEngine.progressListener = progressListener;
        } else if (type == TYPE_WIFI) {
            showWifiQuestion((UnityUpdateResponse) getIntent().getSerializableExtra("unityUpdateResponse"));
        } else {
            dialogListener = new UpdateDialogImpl();
            dialogListener.onCreate(this);
            // The prompt may finish the page during its own onCreate; in that case no show event
            // is sent.
            if (!isFinishing()) {
                UpgradeCallbackDispatcher.notifyUpdateDialogShow();
            }
        }
    }

    private void showWifiQuestion(final UnityUpdateResponse response) {
        final Runnable cancel = new Runnable() {
            @Override
            public void run() {
                UpgradeCallbackDispatcher.notifyWifiDialogDismiss(false);
                UpgradeCallbackDispatcher.notifyFinishUpgrade();
                finish();
            }
        };
        // The back key then takes the same path as the cancel button.
        onBack = cancel;
        showChoice(this, dialogContainer, R.string.update2345_wifi_tips, R.string.update2345_cancel,
                R.string.update2345_continue_download, cancel, new Runnable() {
                    @Override
                    public void run() {
                        UpgradeCallbackDispatcher.notifyWifiDialogDismiss(true);
                        // Uses the application context so the download outlives this page. 3 is
                        // TYPE_WIFI, the page the download is started from.
                        new DownLoadEngine().dealDownload(getApplicationContext(), response, 3);
                        finish();
                    }
                });
    }

    /** A message with two buttons in the container. */
    static void showChoice(Activity activity, FrameLayout container, int message, int negative, int positive,
                           final Runnable onNegative, final Runnable onPositive) {
        // inflate with a parent attaches the layout and returns the container, so the lookups
        // below search inside it.
        View view = LayoutInflater.from(activity).inflate(R.layout.upgrade_choice_layout, container);
        ((TextView) view.findViewById(R.id.upgrade_choice_message)).setText(message);
        Button negativeButton = view.findViewById(R.id.upgrade_choice_negative);
        negativeButton.setText(negative);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNegative.run();
            }
        });
        Button positiveButton = view.findViewById(R.id.upgrade_choice_positive);
        positiveButton.setText(positive);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPositive.run();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the update prompt routes clicks here; the choice pages wire their buttons directly.
        if (dialogListener != null) {
            dialogListener.onClick(this, v);
        }
    }

    @Override
    public void onBackPressed() {
        if (disableBackKey) {
            return;
        }
        // The prompt is told first and the page then closes through the default back action. The
        // Wi-Fi page returns early instead, because its cancel already finishes.
        if (dialogListener != null) {
            dialogListener.onCancel();
        } else if (onBack != null) {
            onBack.run();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (dialogListener != null) {
            dialogListener.onDestroy(this);
        }
        // Cleared only if the field still points at this page, so a newer progress page keeps its
        // registration.
        if (DownLoadEngine.progressListener == progressListener) {
            DownLoadEngine.progressListener = null;
        }
        super.onDestroy();
    }
}
