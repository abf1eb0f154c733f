/*
 * Exercises PermissionHelper with a Robolectric FragmentActivity. It covers camera, storage and
 * phone-state requests, and the warning dialog that follows a camera denial when a rationale
 * should be shown. It also covers the explanation view shown while the phone-state request is
 * open, and the privacy consent dialog with its policy links. The shared callback appends
 * "granted" or "denied" to results in the order outcomes arrive, so tests check the first, the
 * n-th or the last entry. H5Page's helpers answer the pending system request, with or without
 * permissions named, and idle queued work.
 */
package com.landefen.app.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galdetix.epermission.callback.PermissionCallback;
import com.landefen.app.R;
import com.landefen.app.jsbridge.BridgeWebActivity;
import com.landefen.app.jsbridge.H5Page;
import com.landefen.app.jsbridge.WebConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Runtime permission requests with their dialogs, and the policy pages of the consent dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PermissionHelperTest {

    /**
     * A new activity is set up before every test.
     */
    private FragmentActivity activity;
    private final List<String> results = new ArrayList<>();
    private final PermissionCallback callback = new PermissionCallback() {
        @Override
        public void onGranted(List<String> grantList, List<String> autoGrantList) {
            results.add("granted");
        }

        @Override
        public void onDenied(List<String> deniedList) {
            results.add("denied");
        }
    };

    @Before
    public void setUp() {
        // H5Page is initialised before the activity is created.
        H5Page.initApp();
        activity = Robolectric.setupActivity(FragmentActivity.class);
    }

    private String text(Fragment dialog, int id) {
        // requireView throws if the dialog has not created its view yet, so the dialog must be
        // shown before this is called.
        return ((TextView) dialog.requireView().findViewById(id)).getText().toString();
    }

    @Test
    public void cameraDeniedOnceShowsTheRetentionDialogThenAsksAgain() {
        // With the rationale flag set for CAMERA, a denial leads to the "PmsWarningDialog" instead
        // of an immediate callback.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        PermissionHelper.requestCameraPermission(activity, callback);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The request is answered without naming any permission. The callback must still be silent
        // while the dialog is up.
        H5Page.answerPermissions(activity);
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("PmsWarningDialog");
        assertTrue(dialog instanceof CustomPermissionWarningDialog);
        assertEquals(activity.getString(R.string.permission_camera_retention_subtitle), text(dialog, R.id.pms_title_tv));
        String content = text(dialog, R.id.pms_warning_content_tv);
        // The dialog's content text is expected to begin with the app name.
        assertTrue(content, content.startsWith(activity.getString(R.string.app_name)));
        assertTrue(results.isEmpty());

        // The positive button asks again. After idling, granting CAMERA must make "granted" the
        // latest result.
        dialog.requireView().findViewById(R.id.pms_runtime_warning_positive_btn).performClick();
        H5Page.idle();
        H5Page.answerPermissions(activity, Manifest.permission.CAMERA);
        assertEquals("granted", results.get(results.size() - 1));
    }

    @Test
    public void cameraRefusedInTheRetentionDialogReportsDenial() {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        PermissionHelper.requestCameraPermission(activity, callback);
        H5Page.answerPermissions(activity);
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("PmsWarningDialog");
        // The negative button ends the flow: some result must arrive, and none of them may be
        // "granted".
        dialog.requireView().findViewById(R.id.pms_runtime_warning_negative_btn).performClick();
        H5Page.idle();
        assertFalse(results.isEmpty());
        assertFalse(results.contains("granted"));
    }

    @Test
    public void storageGrantedAndDenied() {
        PermissionHelper.requestStoragePermission(activity, callback);
        // Granting every permission in STORAGE_PERMISSIONS puts "granted" at index 0.
        // isStorageGranted must then report true.
        H5Page.answerPermissions(activity, PermissionHelper.STORAGE_PERMISSIONS);
        assertEquals("granted", results.get(0));
        assertTrue(PermissionHelper.isStorageGranted());

        PermissionHelper.requestPhoneStatePermission(activity, callback);
        // The phone-state request is answered without naming its permission, so index 1 must be
        // "denied".
        H5Page.answerPermissions(activity);
        assertEquals("denied", results.get(1));
    }

    @Test
    public void phoneStateRequestShowsItsExplanationUntilTheAnswer() {
        PermissionHelper.requestPhoneStatePermission(activity, callback);
        // While the phone-state request is open, a view with id fl_permission_add_view is added to
        // the activity. Its tv_title shows the expected title text.
        TextView title = activity.findViewById(R.id.tv_title);
        assertNotNull(activity.findViewById(R.id.fl_permission_add_view));
        assertEquals("设备信息", title.getText().toString());

        H5Page.answerPermissions(activity, Manifest.permission.READ_PHONE_STATE);
        // Once the request is answered, that view is gone again before the callback result is
        // checked.
        assertNull(activity.findViewById(R.id.fl_permission_add_view));
        assertEquals("granted", results.get(0));
    }

    @Test
    public void theConsentDialogBoldsItsSentenceAndItsLinksOpenThePolicyPages() {
        PermissionHelper.checkAndShowPrivacyDialog(activity, callback);
        // Idling lets the consent dialog, tagged "PmsPrivacyDialog", be committed before it is
        // looked up.
        H5Page.idle();
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("PmsPrivacyDialog");
        assertTrue(dialog instanceof CleanPmsPrivacyDialog);
        Spanned content = (Spanned) ((TextView) dialog.requireView().findViewById(R.id.pms_privacy_content_tv)).getText();
        // The content must hold exactly one StyleSpan and four ClickableSpans, one for each policy
        // page.
        assertEquals(1, content.getSpans(0, content.length(), StyleSpan.class).length);
        ClickableSpan[] links = content.getSpans(0, content.length(), ClickableSpan.class);
        assertEquals(4, links.length);
        TextView leadIn = dialog.requireView().findViewById(R.id.pms_privacy_supplement_tv);
        android.view.ViewGroup list = dialog.requireView().findViewById(R.id.pms_privacy_permission_layout);
        assertEquals(activity.getString(R.string.policy_request_permission), leadIn.getText().toString());
        android.view.ViewGroup scroll = (android.view.ViewGroup) list.getParent();
        // The lead-in text must sit before the permission list in the same parent, and the list
        // must have at least one entry.
        assertTrue("the lead-in stands above the permissions", scroll.indexOfChild(leadIn) < scroll.indexOfChild(list) && list.getChildCount() > 0);

        // These arrays are parallel to the links in text order. For example, link 0 must open a
        // URL ending "agree_245.html" titled with str_user_secret.
        String[] pages = {"agree_245", "agree_246", "agree_249", "agree_250"};
        int[] titles = {R.string.str_user_secret, R.string.str_user_agree, R.string.str_youth_user_secret, R.string.str_summary_secret};
        for (int i = 0; i < links.length; i++) {
            links[i].onClick(dialog.requireView());
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // page started by its own click.
            Intent page = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(BridgeWebActivity.class.getName(), page.getComponent().getClassName());
            assertTrue(page.getStringExtra(BridgeWebActivity.EXTRA_URL).endsWith(pages[i] + ".html"));
            WebConfig config = page.getParcelableExtra(BridgeWebActivity.EXTRA_WEB_CONFIG);
            assertEquals(activity.getString(titles[i]), config.title);
            // Policy pages are opened without the common request parameters.
            assertFalse(config.appendCommonParams);
        }
        // Opening the policy pages must not trigger any permission callback.
        assertTrue(results.isEmpty());
    }
}
