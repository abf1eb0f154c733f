/*
 * Notified through timeFinish when a FlashTimer countdown ends.
 */
package com.landefen.app.flash;

public interface ITimerCallBack {

    void timeFinish();
}
