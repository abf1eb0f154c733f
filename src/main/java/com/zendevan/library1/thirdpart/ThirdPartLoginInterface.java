package com.zendevan.library1.thirdpart;

import android.content.Intent;

/** A running WeChat or QQ login. */
public interface ThirdPartLoginInterface {
    void removeCallBack();

    /**
     * Takes the host activity's onActivityResult arguments as they are.
     */
    void handleActivityResult(int requestCode, int resultCode, Intent data);
}
