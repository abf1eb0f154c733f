/*
 * Debug screen that opens an entered address. Web addresses go to the bridge web activity with
 * options taken from the form controls, and anything else is handed to the system as a view
 * intent.
 */
package com.landefen.app.jsbridge;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.landefen.app.BaseActivity;
import com.landefen.app.R;
import com.landefen.app.os.ActivityMonitor;

public class DebugWebActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug_web);

        EditText etInput = (EditText) findViewByResId(R.id.et_input);
        EditText etTitle = (EditText) findViewByResId(R.id.et_title);
        EditText etStatusBarColor = (EditText) findViewByResId(R.id.et_status_bar_color);
        RadioGroup rgImmersiveMode = (RadioGroup) findViewByResId(R.id.rg_immersive_mode);
        RadioGroup rgStatusBarFont = (RadioGroup) findViewByResId(R.id.rg_status_bar_font);
        RadioGroup rgTitleBar = (RadioGroup) findViewByResId(R.id.rg_title_bar);
        setOnClickListenerById(R.id.btn_go, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field falls back to the hint text, and nothing happens if the hint is
                // empty too.
                String url = etInput.getText().toString();
                if (TextUtils.isEmpty(url)) {
                    url = etInput.getHint().toString();
                }
                if (TextUtils.isEmpty(url)) {
                    return;
                }
                // The prefix test matches both http and https. The radio groups and text fields
                // fill a WebConfig, and common parameters are never appended from here.
                if (url.startsWith("http")) {
                    WebConfig bridgeWebConfig = new WebConfig();
                    bridgeWebConfig.immersiveStatusBar = rgImmersiveMode.getCheckedRadioButtonId() == R.id.rb_immersive;
                    bridgeWebConfig.statusBarColor = etStatusBarColor.getText().toString();
                    bridgeWebConfig.statusBarFontDark = rgStatusBarFont.getCheckedRadioButtonId() == R.id.rb_font_dark;
                    bridgeWebConfig.showTitleBar = rgTitleBar.getCheckedRadioButtonId() == R.id.rb_has_title_bar;
                    bridgeWebConfig.title = etTitle.getText().toString();
                    bridgeWebConfig.appendCommonParams = false;
                    BridgeWebActivity.start(url, bridgeWebConfig);
                } else {
                    // Other schemes go to whichever app handles them. The new-task flag lets the
                    // start work from a context that is not an activity, and if no app handles the
                    // intent the exception is only printed.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        ActivityMonitor.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
