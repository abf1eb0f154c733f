package com.jaltetor.commonlib.interfacz;

import com.jaltetor.commonlib.bean.UpgradeResponse;

/**
 * The host app's handling of the prompt's buttons in forced mode.
 */
public interface IUpgradeDialogClickCallback {

    void clickConfirmUpdate(UpgradeResponse response);

    void clickIgnoreThisVersion(UpgradeResponse response);

    void clickDialogClose();
}
