/*
 * Shows a fixed confirmation that the account was cancelled; the back button and the next button
 * both just close it, with no result and no request.
 */
package com.zendevan.activity;

import android.view.View;

import com.zendevan.R;
import com.zendevan.TitleBarView;
import com.zendevan.ui.base.BaseActivity;

/** Tells the user that the account was cancelled. */
public class CancelSuccessActivity extends BaseActivity {
    @Override
    protected int provideContentView() {
        return R.layout.activity_cancel_success_belongto_uc2345;
    }

    @Override
    protected void onViewInitialized() {
        TitleBarView titleBar = findViewById(R.id.title_bar);
        titleBar.setTitle("账号注销");
        titleBar.setBtnRightVisibility(View.GONE);
        // Back only closes this screen; nothing else is notified.
        titleBar.getBtnLeft().setOnClickListener(v -> finish());
    }

    @Override
    protected void bindEvent() {
        findViewById(R.id.btnNext).setOnClickListener(v -> finish());
    }

    @Override
    protected void performDataRequest() {
    }
}
