package com.jaltetor.upgradecore.manager;

import com.jaltetor.commonlib.interfacz.IUpgradeDialogMaker;

/**
 * What the host app hands to the SDK: the layout of its update prompt and its settings.
 */
public class UpgradeConfig {
    private IUpgradeDialogMaker upgradeDialogMaker;
    private boolean reportToUmeng;
    private boolean disableBackKey;

    public IUpgradeDialogMaker getUpgradeDialogMaker() {
        return upgradeDialogMaker;
    }

    public UpgradeConfig setUpgradeDialogMaker(IUpgradeDialogMaker upgradeDialogMaker) {
        this.upgradeDialogMaker = upgradeDialogMaker;
        return this;
    }

    public boolean isReportToUmeng() {
        return reportToUmeng;
    }

    /** Also sends the SDK's events to Umeng. */
    public UpgradeConfig setReportToUmeng(boolean reportToUmeng) {
        this.reportToUmeng = reportToUmeng;
        return this;
    }

    public boolean isDisableBackKey() {
        return disableBackKey;
    }

    /** The prompt can be left neither by the back key nor by a cancel button. */
    public UpgradeConfig setDisableBackKey(boolean disableBackKey) {
        this.disableBackKey = disableBackKey;
        return this;
    }
}
