/*
 * One-shot 500 ms countdown: start builds and starts a new CountDownTimer that calls the
 * callback's timeFinish when it ends, and cancel stops the most recently started one, if any.
 */
package com.landefen.app.flash.timer;

import android.os.CountDownTimer;

import com.landefen.app.flash.ITimerCallBack;

public class FlashTimer {

    private CountDownTimer timer;
    private boolean timeUp = false;

    public void reset() {
    }

    /**
     * Does nothing if start has never been called.
     */
    public void cancel() {
        if (timer != null) {
            timer.cancel();
        }
    }

    public void start(ITimerCallBack callback){

        timer = new CountDownTimer(500, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division gives 0 only when less than 500 ms is left; for example, 480 /
                // 500 = 0.
                if (millisUntilFinished / 500 == 0) {
                    timeUp = true;
                }
            }

            @Override
            public void onFinish() {
                callback.timeFinish();
            }
        };
        timer.start();
    }


}
