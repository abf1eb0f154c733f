/*
 * Drives EPermission.checkAndShowPrivacyDialogIfNeed under Robolectric and checks what each dialog
 * shows, which callbacks fire in what order, and what is stored. Every test starts from a fresh
 * activity with consent reset. Helpers idle the main looper after showing or clicking, so fragment
 * transactions and posted work finish before a dialog is looked up by tag or checked. The callback
 * records one label per method into calls.
 */
package com.galdetix.epermission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import app.ui.config.PermissionDialogConfig;
import app.util.PrefStore;

import com.galdetix.permissionsdk.bean.FunctionItem;
import com.galdetix.permissionsdk.bean.PermissionItem;
import com.galdetix.permissionsdk.bean.PrivacyConfig;
import com.galdetix.permissionsdk.listener.OnPrivacyCallback;
import com.galdetix.permissionsdk.ui.dialog.AbstractPmsDialog;
import com.galdetix.permissionsdk.ui.dialog.PmsPrivacyDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Privacy consent through EPermission.checkAndShowPrivacyDialogIfNeed: the default dialog, the
 * retention (warning) dialog, the links and the tab variant.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EPermissionPrivacyTest {

    private FragmentActivity activity;
    /**
     * Labels are kept in call order, and tests compare the entire list, so an extra or reordered
     * callback fails.
     */
    private final List<String> calls = new ArrayList<>();

    private final OnPrivacyCallback callback = new OnPrivacyCallback() {
        @Override public void onError() { calls.add("error"); }
        @Override public void onAgreeClick() { calls.add("agree"); }
        @Override public void onDisagreeClick() { calls.add("disagree"); }
        @Override public void onUserProtocolClick() { calls.add("protocol"); }
        @Override public void onPrivacyPolicyClick() { calls.add("policy"); }
        @Override public void onTeenagerProtocolClick() { calls.add("teenager"); }
        @Override public void onPrivacySummaryClick() { calls.add("summary"); }
        @Override public void onPrivacyAndProtocolAgreed() { calls.add("agreed"); }
    };

    @Before
    public void setUp() {
        EPermission.init(RuntimeEnvironment.getApplication());
        // Reset so each test starts without consent.
        PrivacyState.setAgreed(false);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /**
     * Sets a title, a ticked checkbox, one permission and a warning title but no URLs, which
     * yields the default dialog; setting privacyUrl yields the tab variant.
     */
    private static PrivacyConfig config() {
        PrivacyConfig config = new PrivacyConfig();
        config.privacyUIConfig = new PermissionDialogConfig();
        config.privacyUIConfig.mainTitle = "Privacy guide";
        config.privacyUIConfig.checked = true;
        PermissionItem item = new PermissionItem();
        item.name = "Storage";
        item.description = "Save pictures";
        config.privacyUIConfig.permissionList = Collections.singletonList(item);
        config.privacyWarningUIConfig = new PermissionDialogConfig();
        config.privacyWarningUIConfig.mainTitle = "Are you sure?";
        return config;
    }

    private AbstractPmsDialog dialog(String tag) {
        // Idling lets the show transaction commit; the lookup gives null when nothing was shown
        // under the tag.
        shadowOf(Looper.getMainLooper()).idle();
        return (AbstractPmsDialog) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private String text(AbstractPmsDialog dialog, int id) {
        return ((TextView) dialog.requireView().findViewById(id)).getText().toString();
    }

    private void click(AbstractPmsDialog dialog, int id) {
        dialog.requireView().findViewById(id).performClick();
        // Idling lets a dismiss or a newly shown dialog take effect before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Null-safe, so a dialog that was never shown counts as not showing.
     */
    private static boolean showing(AbstractPmsDialog dialog) {
        return dialog != null && dialog.isShowing();
    }

    @Test
    public void agreeIsStoredClosesTheDialogAndIsRememberedNextTime() {
        EPermission.checkAndShowPrivacyDialogIfNeed(activity, config(), callback);
        AbstractPmsDialog dialog = dialog("PmsPrivacyDialog");
        assertTrue(showing(dialog));
        assertEquals("Privacy guide", text(dialog, R.id.pms_privacy_title_tv));
        assertTrue(text(dialog, R.id.pms_privacy_content_tv).contains("《用户协议》"));
        View permissions = dialog.requireView().findViewById(R.id.pms_privacy_permission_layout);
        // With one permission item in the config, its section is visible and shows the item's
        // name.
        assertEquals(View.VISIBLE, permissions.getVisibility());
        assertEquals("Storage", text(dialog, R.id.pms_permission_name_tv));
        assertEquals("同意", text(dialog, R.id.pms_positive_btn));
        assertEquals(View.VISIBLE, dialog.requireView().findViewById(R.id.pms_negative_btn).getVisibility());

        click(dialog, R.id.pms_positive_btn);

        assertFalse(showing(dialog));
        assertEquals(List.of("agree", "agreed"), calls);
        assertTrue(PrivacyState.isAgreed());
        // The stored show flag, read with default true, has now been written false.
        assertFalse(PrefStore.getBoolean("show_privacy_agreement_key", true));

        // Agreed: the next check shows nothing unless forced.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        EPermission.checkAndShowPrivacyDialogIfNeed(activity, config(), callback);
        assertNull(dialog("PmsPrivacyDialog"));
        PrivacyConfig forced = config();
        forced.forceShow = true;
        // forceShow shows the dialog even though consent was stored.
        EPermission.checkAndShowPrivacyDialogIfNeed(activity, forced, callback);
        assertTrue(showing(dialog("PmsPrivacyDialog")));
    }

    @Test
    public void disagreeShowsTheRetentionDialogWhoseDisagreeClosesBoth() {
        EPermission.checkAndShowPrivacyDialogIfNeed(activity, config(), callback);
        AbstractPmsDialog privacy = dialog("PmsPrivacyDialog");
        // Disagreeing on the main dialog opens the warning dialog on top while the main one stays
        // open.
        click(privacy, R.id.pms_negative_btn);

        AbstractPmsDialog warning = dialog("PmsPrivacyWarningDialog");
        assertTrue(showing(warning));
        assertTrue(showing(privacy));
        assertEquals("Are you sure?", text(warning, R.id.pms_privacy_warning_title_tv));
        assertTrue(text(warning, R.id.pms_privacy_warning_content_tv).contains("AI Draw"));

        // The warning's disagree closes both dialogs, reports disagree once and stores nothing, so
        // the show flag keeps its default and consent stays false.
        click(warning, R.id.pms_negative_btn);
        assertFalse(showing(warning));
        assertFalse(showing(privacy));
        assertEquals(List.of("disagree"), calls);
        assertTrue(PrefStore.getBoolean("show_privacy_agreement_key", true));
        assertFalse(PrivacyState.isAgreed());
    }

    @Test
    public void retentionAgreeCountsAsAgree() {
        EPermission.checkAndShowPrivacyDialogIfNeed(activity, config(), callback);
        AbstractPmsDialog privacy = dialog("PmsPrivacyDialog");
        click(privacy, R.id.pms_negative_btn);
        // Agreeing in the warning closes both dialogs and stores consent, just like the main
        // agree.
        click(dialog("PmsPrivacyWarningDialog"), R.id.pms_positive_btn);

        assertFalse(showing(privacy));
        assertEquals(List.of("agree", "agreed"), calls);
        assertTrue(PrivacyState.isAgreed());
        assertFalse(PrefStore.getBoolean("show_privacy_agreement_key", true));
    }

    @Test
    public void theFourLinksOfTheConfigsOwnDialogReachTheCallback() {
        PrivacyConfig config = config();
        PmsPrivacyDialog own = new PmsPrivacyDialog();
        own.setPrivacyConfig(config);
        // A dialog supplied through the config is the one shown, as assertSame confirms, and it
        // has the same config set on it.
        config.privacyUIConfig.dialog = own;
        EPermission.checkAndShowPrivacyDialogIfNeed(activity, config, callback);
        assertSame(own, dialog("PmsPrivacyDialog"));
        TextView content = own.requireView().findViewById(R.id.pms_privacy_content_tv);
        Spanned text = (Spanned) content.getText();
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        // Four clickable spans sit in the content; each is clicked with the content view, and its
        // label and callback are collected in span order.
        assertEquals(4, spans.length);
        List<String> labels = new ArrayList<>();
        for (ClickableSpan span : spans) {
            labels.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
            span.onClick(content);
        }
        assertEquals(List.of("《Example隐私政策》", "《用户协议》", "《青少年信息保护协议》", "《隐私政策摘要》"), labels);
        // Each label maps to its callback: privacy policy, user agreement, teenager protocol,
        // summary.
        assertEquals(List.of("policy", "protocol", "teenager", "summary"), calls);
    }

    @Test
    public void tabVariantShowsPagesSavesSwitchesAndClosesWithTheRetentionDialog() {
        PrivacyConfig config = config();
        // Setting a privacy URL switches to the tab variant.
        config.privacyUIConfig.privacyUrl = "https://docs.example/privacy.html";
        config.privacyUIConfig.agreementUrl = "https://docs.example/agreement.html";
        config.privacyUIConfig.themeColor = 0xFF3097FD;
        FunctionItem item = new FunctionItem();
        item.key = "recommend";
        item.title = "Recommendations";
        item.defaultChecked = true;
        config.privacyUIConfig.functionList = Collections.singletonList(item);
        EPermission.checkAndShowPrivacyDialogIfNeed(activity, config, callback);

        AbstractPmsDialog tab = dialog("PmsPrivacyTabDialog");
        assertTrue(showing(tab));
        ViewPager pager = tab.requireView().findViewById(R.id.viewPager);
        // There are three pages; clicking the function tab selects the third (index 2) and paints
        // that tab in themeColor.
        assertEquals(3, pager.getAdapter().getCount());
        tab.requireView().findViewById(R.id.functionTab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(0xFF3097FD, ((TextView) tab.requireView().findViewById(R.id.functionTab)).getCurrentTextColor());
        // A default-checked function has been saved under function_ plus its key by the time its
        // page shows; read with default false, true proves the write.
        assertTrue(PrefStore.getBoolean("function_recommend", false));
        CheckBox toggle = tab.requireView().findViewById(R.id.functionSwitch);
        assertEquals("Recommendations", text(tab, R.id.functionName));
        // Clicking the switch stores the unchecked state at once.
        toggle.performClick();
        assertFalse(PrefStore.getBoolean("function_recommend", true));

        // Closing goes through the warning dialog, and its agree ends the tab dialog with the same
        // agree callbacks.
        click(tab, R.id.pms_negative_btn);
        click(dialog("PmsPrivacyWarningDialog"), R.id.pms_positive_btn);
        assertFalse(showing(tab));
        assertEquals(List.of("agree", "agreed"), calls);
    }

    @Test
    public void tabVariantWithoutAColourShowsTheSelectedTabInTheDefaultBlue() {
        PrivacyConfig config = config();
        config.privacyUIConfig.privacyUrl = "https://docs.example/privacy.html";
        EPermission.checkAndShowPrivacyDialogIfNeed(activity, config, callback);
        AbstractPmsDialog tab = dialog("PmsPrivacyTabDialog");
        // Without themeColor, the selected privacy tab uses the pms_blue colour resource.
        assertEquals(activity.getResources().getColor(R.color.pms_blue),
                ((TextView) tab.requireView().findViewById(R.id.privacyTab)).getCurrentTextColor());
    }
}
