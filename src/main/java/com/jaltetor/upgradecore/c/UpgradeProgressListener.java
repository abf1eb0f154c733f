package com.jaltetor.upgradecore.c;

/**
 * The download progress page.
 */
public interface UpgradeProgressListener {

    void dismiss();

    /** 0..100 */
    void setProgress(int progress);
}
