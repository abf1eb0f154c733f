/*
 * Builds a tabbed privacy dialog with two web pages, loaded from the config's privacyUrl and
 * agreementUrl, plus a third page of toggle rows when the config has a non-empty functionList.
 * setPrivacyConfig stores the UI config, and initViews then finds the views, tints the indicator
 * and calls bindContent. bindContent styles the buttons, installs TabPagerAdapter and wires tab
 * clicks and page changes. Tab clicks only move the ViewPager, and each page selection calls
 * updateTabColors, so the pager position alone decides which tab is highlighted. Each function
 * row's switch state is kept in PrefStore under a key derived from the item's key.
 */
package com.galdetix.permissionsdk.ui.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.ui.config.PermissionDialogConfig;
import app.util.PrefStore;
import app.util.PreferenceKeys;
import app.util.ViewUtils;

import com.galdetix.epermission.R;
import com.galdetix.permissionsdk.bean.FunctionItem;
import com.galdetix.permissionsdk.bean.PrivacyConfig;

public class PmsPrivacyTabDialog extends AbstractPmsDialog implements View.OnClickListener {

    public static final String TAG = "PmsPrivacyTabDialog";
    /**
     * Text color of the unselected tabs, an opaque ARGB value whose alpha byte is 0xff.
     */
    private static final int GRAY_TEXT_COLOR = 0xff666666;
    private ViewPager viewPager;
    private TextView positiveBtn;
    private TextView negativeBtn;
    private TextView privacyTab;
    private TextView agreementTab;
    private TextView functionTab;
    /**
     * Bottom compound drawable of the selected tab. The other tabs get
     * transparentIndicatorDrawable, so only the selected tab shows a visible marker.
     */
    private Drawable indicatorDrawable;
    private Drawable transparentIndicatorDrawable;

    /**
     * Set only through setPrivacyConfig. While it is null, bindContent and updateTabColors return
     * at once, so the pager gets no adapter and the tabs get no click handlers.
     */
    private PermissionDialogConfig privacyUiConfig;

    @Override
    public int getLayoutId() {
        return R.layout.pms_dialog_privacy_tab_style;
    }

    @Override
    public View getPositiveButton() {
        return positiveBtn;
    }

    @Override
    public View getNegativeButton() {
        return negativeBtn;
    }

    @Override
    public void initViews(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Every view is looked up before bindContent runs, because bindContent and updateTabColors
        // use all of them.
        viewPager = view.findViewById(R.id.viewPager);
        positiveBtn = view.findViewById(R.id.pms_positive_btn);
        negativeBtn = view.findViewById(R.id.pms_negative_btn);
        privacyTab = view.findViewById(R.id.privacyTab);
        agreementTab = view.findViewById(R.id.agreenmentTab);
        functionTab = view.findViewById(R.id.functionTab);
        // Both indicator drawables are loaded here, before bindContent's first updateTabColors(0)
        // attaches them to the tabs.
        indicatorDrawable = getResources().getDrawable(R.drawable.pms_privacy_tab_indicator);
        transparentIndicatorDrawable = getResources().getDrawable(R.drawable.pms_privacy_tab_indicator_trans);
        // themeColor tints the indicator and the selected tab text. A
        // value of 0 keeps the drawable's own color.
        if (privacyUiConfig != null && privacyUiConfig.themeColor != 0) {
            // Only a GradientDrawable can be recolored with setColor. Any other drawable type
            // keeps its own color even when themeColor is set.
            if (indicatorDrawable instanceof GradientDrawable) {
                ((GradientDrawable) indicatorDrawable).setColor(privacyUiConfig.themeColor);
            }
        }
        bindContent();
    }

    /**
     * Applies the config to the two buttons, then sets up the pager and the tabs. With a null
     * config it returns before any of this, leaving the layout's defaults in place.
     */
    private void bindContent() {
        if (privacyUiConfig == null) {
            return;
        }
        if (!TextUtils.isEmpty(privacyUiConfig.positiveText)) {
            positiveBtn.setText(privacyUiConfig.positiveText);
        }
        if (privacyUiConfig.positiveTextColor != 0) {
            positiveBtn.setTextColor(privacyUiConfig.positiveTextColor);
        }
        // A style resource takes precedence. When positiveStyleRes is non-zero, no background
        // drawable is built and positiveBgColor is ignored.
        if (privacyUiConfig.positiveStyleRes != 0) {
            ViewUtils.applyTextAppearance(positiveBtn, privacyUiConfig.positiveStyleRes);
        } else {
            if (privacyUiConfig.positiveBgColor == 0) {
                // A zero background color is replaced by a fixed default and written back into the
                // config object, so later reads of positiveBgColor see the default, not 0.
                privacyUiConfig.positiveBgColor = Color.parseColor("#FF3097FD");
            }
            // The last argument is false for the positive button and true for the negative one, so
            // the two backgrounds are built differently from the same colors.
            Drawable positive = ViewUtils.createBackground(getContext(), privacyUiConfig.positiveBgColor, privacyUiConfig.positiveStrokeColor, false);
            if (positive != null) {
                positiveBtn.setBackgroundDrawable(positive);
            }
        }

        // The negative button is made visible and styled only when checked is true. Otherwise it
        // keeps whatever visibility and look the layout gives it.
        if (privacyUiConfig.checked) {
            negativeBtn.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(privacyUiConfig.negativeText)) {
                negativeBtn.setText(privacyUiConfig.negativeText);
            }
            if (privacyUiConfig.negativeTextColor != 0) {
                negativeBtn.setTextColor(privacyUiConfig.negativeTextColor);
            }
            if (privacyUiConfig.negativeStyleRes != 0) {
                ViewUtils.applyTextAppearance(negativeBtn, privacyUiConfig.negativeStyleRes);
            } else {
                if (privacyUiConfig.negativeBgColor == 0) {
                    privacyUiConfig.negativeBgColor = Color.parseColor("#FFFFFFFF");
                }
                Drawable negative = ViewUtils.createBackground(getContext(), privacyUiConfig.negativeBgColor, privacyUiConfig.negativeStrokeColor, true);
                if (negative != null) {
                    negativeBtn.setBackgroundDrawable(negative);
                }
            }
        }
        // The function tab is hidden exactly when TabPagerAdapter reports two pages, because both
        // decisions come from hasFunctions.
        functionTab.setVisibility(hasFunctions(privacyUiConfig) ? View.VISIBLE : View.GONE);
        viewPager.setAdapter(new TabPagerAdapter(privacyUiConfig));
        // The listener keeps the tab colors in sync for swipes as well as for tab clicks, since
        // setCurrentItem also fires onPageSelected when the page changes.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateTabColors(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Page 0 is shown first without any onPageSelected call, so the first highlight is applied
        // by hand.
        updateTabColors(0);
        privacyTab.setOnClickListener(this);
        agreementTab.setOnClickListener(this);
        functionTab.setOnClickListener(this);
    }

    /**
     * Only positions 0 to 2 are handled; any other value leaves the colors unchanged. When
     * themeColor is 0, the selected tab's text takes the indicator's own blue.
     */
    private void updateTabColors(int position) {
        if (privacyUiConfig == null) {
            return;
        }
        int selectedColor = privacyUiConfig.themeColor != 0 ? privacyUiConfig.themeColor
                : getResources().getColor(R.color.pms_blue);
        // Each case sets all three tabs, so no earlier highlight survives a change of page.
        switch (position) {
            case 0:
                privacyTab.setTextColor(selectedColor);
                privacyTab.setCompoundDrawablesWithIntrinsicBounds(null, null, null, indicatorDrawable);
                agreementTab.setTextColor(GRAY_TEXT_COLOR);
                agreementTab.setCompoundDrawablesWithIntrinsicBounds(null, null, null, transparentIndicatorDrawable);
                functionTab.setTextColor(GRAY_TEXT_COLOR);
                functionTab.setCompoundDrawablesWithIntrinsicBounds(null, null, null, transparentIndicatorDrawable);
                break;
            case 1:
                privacyTab.setTextColor(GRAY_TEXT_COLOR);
                privacyTab.setCompoundDrawablesWithIntrinsicBounds(null, null, null, transparentIndicatorDrawable);
                agreementTab.setTextColor(selectedColor);
                agreementTab.setCompoundDrawablesWithIntrinsicBounds(null, null, null, indicatorDrawable);
                functionTab.setTextColor(GRAY_TEXT_COLOR);
                functionTab.setCompoundDrawablesWithIntrinsicBounds(null, null, null, transparentIndicatorDrawable);
                break;
            case 2:
                privacyTab.setTextColor(GRAY_TEXT_COLOR);
                privacyTab.setCompoundDrawablesWithIntrinsicBounds(null, null, null, transparentIndicatorDrawable);
                agreementTab.setTextColor(GRAY_TEXT_COLOR);
                agreementTab.setCompoundDrawablesWithIntrinsicBounds(null, null, null, transparentIndicatorDrawable);
                functionTab.setTextColor(selectedColor);
                functionTab.setCompoundDrawablesWithIntrinsicBounds(null, null, null, indicatorDrawable);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Maps each tab to page index 0, 1 or 2 and scrolls smoothly. The colors change later,
        // through onPageSelected.
        if (v == privacyTab) {
            viewPager.setCurrentItem(0, true);
        } else if (v == agreementTab) {
            viewPager.setCurrentItem(1, true);
        } else if (v == functionTab) {
            viewPager.setCurrentItem(2, true);
        }
    }

    /**
     * Creates each page on demand. It holds the same config object as the dialog, and its page
     * count follows hasFunctions.
     */
    static class TabPagerAdapter extends PagerAdapter {

        PermissionDialogConfig config;

        public TabPagerAdapter(PermissionDialogConfig config) {
            this.config = config;
        }


        @Override
        public int getCount() {
            // For example, a functionList with one item gives 3 pages, while a null or empty list
            // gives 2, so position 2 is then never requested.
            return hasFunctions(config) ? 3 : 2;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Each page is its own key object, because instantiateItem returns the very view it
            // adds.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View viewPage = null;
            // Positions 0 and 1 each get a new WebView that loads privacyUrl or agreementUrl.
            // Position 2 builds the function list.
            switch (position) {
                case 0:
                    viewPage = buildWebPage(container.getContext());
                    if (viewPage != null && config != null) {
                        ((WebView)viewPage).loadUrl(config.privacyUrl);
                    }
                    break;
                case 1:
                    viewPage = buildWebPage(container.getContext());
                    if (viewPage != null && config != null) {
                        ((WebView)viewPage).loadUrl(config.agreementUrl);
                    }
                    break;
                case 2:
                    viewPage = buildFunctionPage(container.getContext());
                    break;
            }
            container.addView(viewPage);
            return viewPage;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Pairs with addView in instantiateItem. A page that leaves the pager's offscreen
            // range is rebuilt when it comes back, so its WebView loads its URL again.
            container.removeView((View) object);
        }

        /**
         * Builds a vertical list with one inflated row for each item that is non-null and has a
         * non-empty key. Other items are skipped without a row. The padding is 25dp on the left,
         * top and right, and 0 at the bottom.
         */
        private View buildFunctionPage(Context context) {
            if (context == null) {
                return null;
            }
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            int padding = ViewUtils.dpToPx(context, 25f);
            linearLayout.setPadding(padding, padding, padding, 0);
            // Tracks the first row actually added, so a skipped item never changes which row loses
            // its divider.
            boolean isFirst = true;
            if (config != null && config.functionList != null && config.functionList.size() > 0) {
                for (FunctionItem functionItem : config.functionList) {
                    if (functionItem != null && !TextUtils.isEmpty(functionItem.key)) {
                        LinearLayout itemLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.item_pms_function_description_tab, null);
                        View mainLayout = itemLayout.findViewById(R.id.mainLayout);
                        ImageView functionImage = itemLayout.findViewById(R.id.functionImage);
                        TextView functionName = itemLayout.findViewById(R.id.functionName);
                        TextView functionDes = itemLayout.findViewById(R.id.functionDes);
                        CheckBox functionSwitch = itemLayout.findViewById(R.id.functionSwitch);
                        View divider = itemLayout.findViewById(R.id.pms_per_divider);
                        if (!TextUtils.isEmpty(functionItem.title)) {
                            functionName.setText(functionItem.title);
                        }
                        if (!TextUtils.isEmpty(functionItem.description)) {
                            functionDes.setText(functionItem.description);
                        }
                        if (functionItem.icon != null) {
                            functionImage.setImageDrawable(functionItem.icon);
                        }
                        if (isFirst) {
                            divider.setVisibility(View.GONE);
                            isFirst = false;
                        }
                        // A fresh background drawable is loaded for each row, so stroking one
                        // row's background does not depend on the others.
                        Drawable drawable = context.getResources().getDrawable(R.drawable.pms_function_item_bg);
                        // The background is replaced only when themeColor is non-zero. Then the
                        // item gets a 1dp stroke in that color.
                        if (config.themeColor != 0 && drawable instanceof GradientDrawable) {
                            ((GradientDrawable)drawable).setStroke(ViewUtils.dpToPx(context, 1f), config.themeColor);
                            mainLayout.setBackground(drawable);
                        }
                        // The key is final so the switch listener can capture it.
                        final String key = PreferenceKeys.getFunctionKey(functionItem.key);
                        // The stored value is read with the item's defaultChecked as the fallback
                        // and written straight back, so the default is saved the first time the
                        // page is built.
                        boolean checked = PrefStore.getBoolean(key, functionItem.defaultChecked);
                        PrefStore.putBoolean(key, checked);
                        functionSwitch.setChecked(checked);
                        // Each toggle is saved at once under the same key, so the state holds
                        // whichever button ends the dialog.
                        functionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                PrefStore.putBoolean(key, isChecked);
                            }
                        });
                        linearLayout.addView(itemLayout);
                    }
                }
            }
            return linearLayout;
        }

        /**
         * Creates a WebView with zoom and both scroll bars turned off. Returns null without a
         * context.
         */
        private WebView buildWebPage(Context context) {
            if (context == null) {
                return null;
            }
            WebView webView = new WebView(context);
            WebSettings webSettings = webView.getSettings();
            webSettings.setSupportZoom(false);
            webView.setHorizontalScrollBarEnabled(false);
            webView.setVerticalScrollBarEnabled(false);
            webView.setWebViewClient(new WebViewClient(){
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // Any SSL error cancels the load instead of proceeding, so that page's content
                    // is not shown.
                    handler.cancel();
                }
            });
            return webView;
        }
    }

    /**
     * A null config or a null list counts as having no functions.
     */
    private static boolean hasFunctions(PermissionDialogConfig privacyUiConfig) {
        return privacyUiConfig != null && privacyUiConfig.functionList != null && privacyUiConfig.functionList.size() > 0;
    }

    /**
     * A null argument is ignored and keeps any earlier config. The value is read in initViews, so
     * it only takes effect if set before that runs.
     */
    public void setPrivacyConfig(PrivacyConfig config) {
        if (config != null) {
            this.privacyUiConfig = config.privacyUIConfig;
        }
    }
}
