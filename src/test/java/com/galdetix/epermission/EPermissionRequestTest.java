/*
 * Drives EPermission.requestPermission under Robolectric and plays the user's part at each step.
 * setUp starts the analytics client and EPermission on the test application, then builds a resumed
 * FragmentActivity. request stores the callback's three arguments in fields and drains the main
 * looper. answer replays the last system permission request as an activity result, and dialog
 * looks up the warning or setting dialog fragment by its tag. Each test calls request, then
 * answer, then clicks dialog buttons, and reads granted, denied and necessaryGranted after each
 * step.
 */
package com.galdetix.epermission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.ui.config.PermissionDialogContent;

import com.galdetix.permissionsdk.bean.PermissionInfo;
import com.galdetix.permissionsdk.ui.dialog.AbstractPmsDialog;
import com.galdetix.permissionsdk.ui.dialog.PmsPrivacyWarningDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import com.statistic2345.WlbStatistic;

import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Runtime permission requests through EPermission.requestPermission: the system request, the
 * warning dialog with its second request, and the setting dialog with the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EPermissionRequestTest {

    private Application app;
    private FragmentActivity activity;
    /**
     * These hold the arguments of the latest callback and keep their old values until the next
     * callback fires, which is why one test sets granted back to null before requesting again.
     */
    private PermissionInfo[] granted;
    private PermissionInfo[] denied;
    /**
     * Boxed, so it stays null until a callback arrives; assertTrue and assertFalse unbox it.
     */
    private Boolean necessaryGranted;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The analytics client runs on the same application, so the flow's events reach the
        // "WlbStatistic" log tag that warningDialogExplainsAndAsksAgain reads.
        WlbStatistic.init(app);
        EPermission.init(app);
        // setup() takes the activity through create, start and resume, so its fragment manager can
        // show dialogs.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /**
     * Every group built here is necessary, so denying it makes necaryGranted false. showDialog
     * decides whether a denial can lead to a warning or setting dialog: with false, the tests see
     * an immediate denial.
     */
    private static PermissionInfo info(boolean showDialog, String... permissions) {
        PermissionInfo info = new PermissionInfo();
        info.permissions = permissions;
        info.necessary = true;
        info.showDialog = showDialog;
        return info;
    }

    private void request(PermissionInfo... infos) {
        EPermission.requestPermission(activity, (g, d, n) -> {
            granted = g;
            denied = d;
            necessaryGranted = n;
        }, infos);
        // Drains posted work, so a callback that answers at once, as for an already granted group,
        // has arrived before request returns.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user answers the last system permission request. */
    private String[] answer(boolean grant) {
        // Only the latest request is answered, and every permission in it gets the same result.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        // One entry is made per requested permission; for example, the two storage permissions
        // granted give {PERMISSION_GRANTED, PERMISSION_GRANTED}.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // The shadow application is granted the permissions too, because later checks such as
            // the recheck after the settings screen read the application's grant state, not this
            // result array.
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        // Delivered the way the system does, which also ends the activity's pending request.
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data);
        // Lets the dialogs and callbacks posted by the result handling run before the test
        // asserts.
        idle();
        // The names are returned so a test can check which permissions one system request carried.
        return request.requestedPermissions;
    }

    private AbstractPmsDialog dialog(String tag) {
        // Fragment transactions commit on the looper, so it is drained before the lookup; a tag
        // with no fragment yields null.
        idle();
        return (AbstractPmsDialog) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static String text(AbstractPmsDialog dialog, int id) {
        // requireView throws if the dialog has no view yet, so this only works on a dialog that is
        // showing.
        return ((TextView) dialog.requireView().findViewById(id)).getText().toString();
    }

    @Test
    public void grantedGroupsAnswerAtOnce() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // checkPermission is true only when every listed permission is granted: CAMERA alone
        // passes, while CAMERA with READ_PHONE_STATE fails.
        assertTrue(EPermission.checkPermission(activity, new String[]{Manifest.permission.CAMERA}));
        assertFalse(EPermission.checkPermission(activity, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE}));

        PermissionInfo camera = info(true, Manifest.permission.CAMERA);
        request(camera);
        assertArrayEquals(new PermissionInfo[]{camera}, granted);
        assertEquals(0, denied.length);
        assertTrue(necessaryGranted);
        // An already granted group is answered without any system request.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void askedGroupsGrantedOrDeniedByTheUser() {
        PermissionInfo storage = info(false, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        request(storage);
        // The callback waits for the user's answer, so nothing has been reported yet.
        assertNull(granted);
        // Both storage permissions of the group go out in one system request.
        assertArrayEquals(storage.permissions, answer(true));
        assertArrayEquals(new PermissionInfo[]{storage}, granted);
        assertTrue(necessaryGranted);

        // A group without dialogs is denied at once; a necessary one clears necessaryGranted.
        PermissionInfo phone = info(false, Manifest.permission.READ_PHONE_STATE);
        request(phone);
        answer(false);
        assertArrayEquals(new PermissionInfo[]{phone}, denied);
        assertEquals(0, granted.length);
        assertFalse(necessaryGranted);
        assertNull(dialog("PmsWarningDialog"));
        assertNull(dialog("PmsSettingDialog"));
    }

    @Test
    public void warningDialogExplainsAndAsksAgain() {
        // With a rationale to show, a denial leads to the warning dialog; without one, as in
        // settingDialogCancelDeniesAndGoSettingRechecks, it leads to the setting dialog.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        PermissionInfo camera = info(true, Manifest.permission.CAMERA);
        request(camera);
        answer(false);

        AbstractPmsDialog warning = dialog("PmsWarningDialog");
        assertTrue(warning.isShowing());
        assertEquals("相机权限", text(warning, R.id.pms_title_tv));
        assertEquals("AI Draw需要获取相机权限", text(warning, R.id.pms_warning_title_tv));
        assertEquals(app.getString(R.string.ep_camera_pms_warning_desc1), text(warning, R.id.pms_warning_content_tv));
        assertEquals(View.VISIBLE, warning.requireView().findViewById(R.id.pms_warning_icon_iv).getVisibility());
        // While the warning dialog is showing, the callback is held back.
        assertNull(granted);

        // The positive button closes the dialog and makes a second system request; the callback
        // still waits until that request is answered.
        warning.requireView().findViewById(R.id.pms_runtime_warning_positive_btn).performClick();
        idle();
        assertFalse(warning.isShowing());
        assertNull(granted);
        answer(true);
        assertArrayEquals(new PermissionInfo[]{camera}, granted);
        assertEquals(0, denied.length);

        // The flow reaches the analytics client.
        List<String> events = ShadowLog.getLogsForTag("WlbStatistic").stream()
                .map(item -> item.msg.substring(item.msg.indexOf(" event ") + 7)).collect(Collectors.toList());
        // Each message has the form "<package> event <name>", and the text after " event " (7
        // characters) is the event name; containsAll accepts them in any order and with other
        // events mixed in.
        assertTrue(events.containsAll(List.of("runtime#request#CAMERA", "runtime#warning_dialog#show#CAMERA",
                "runtime#denied#CAMERA#warning_dialog", "runtime#warning_dialog#known#click#CAMERA",
                "runtime#request#CAMERA#warning_dialog", "runtime#granted#CAMERA#warning_dialog")));
    }

    @Test
    public void callersOwnWarningDialogAnswersDeniedOnItsNegativeButton() {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        PermissionInfo camera = info(true, Manifest.permission.CAMERA);
        camera.warningContent = new PermissionDialogContent();
        // An instance supplied by the caller is shown in place of the default one, under the same
        // tag.
        camera.warningContent.dialog = new PmsPrivacyWarningDialog();
        request(camera);
        answer(false);

        AbstractPmsDialog own = dialog("PmsWarningDialog");
        assertSame(camera.warningContent.dialog, own);
        // The negative button ends the flow with the group denied, and because the group is
        // necessary, necessaryGranted becomes false.
        own.requireView().findViewById(R.id.pms_negative_btn).performClick();
        idle();
        assertFalse(own.isShowing());
        assertArrayEquals(new PermissionInfo[]{camera}, denied);
        assertFalse(necessaryGranted);
    }

    @Test
    public void settingDialogCancelDeniesAndGoSettingRechecks() {
        // No rationale is set, so this denial leads to the setting dialog.
        PermissionInfo camera = info(true, Manifest.permission.CAMERA);
        request(camera);
        answer(false);
        AbstractPmsDialog setting = dialog("PmsSettingDialog");
        assertTrue(setting.isShowing());
        assertEquals("AI Draw需要相机权限", text(setting, R.id.pms_forever_reject_title_tv));
        assertEquals("立即设置", text(setting, R.id.pms_positive_btn));
        assertEquals(View.VISIBLE, setting.requireView().findViewById(R.id.pms_negative_btn).getVisibility());

        setting.requireView().findViewById(R.id.pms_negative_btn).performClick();
        idle();
        assertFalse(setting.isShowing());
        assertArrayEquals(new PermissionInfo[]{camera}, denied);

        // This is cleared so that the check below shows no callback while the settings screen is
        // open.
        granted = null;
        request(camera);
        answer(false);
        dialog("PmsSettingDialog").requireView().findViewById(R.id.pms_positive_btn).performClick();
        idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.intent.getAction());
        // The settings screen is opened for this application's own package URI.
        assertEquals("package:" + app.getPackageName(), started.intent.getDataString());
        assertNull(granted);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The result arrives as RESULT_CANCELED, yet the group is reported granted, so the flow
        // rechecks the permission itself rather than reading the result code.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertArrayEquals(new PermissionInfo[]{camera}, granted);
        assertEquals(0, denied.length);
    }

    @Test
    public void callersOwnContentTextIsShownAndOnlyItsGapsAreFilled() {
        PermissionInfo camera = info(true, Manifest.permission.CAMERA);
        camera.settingContent = new PermissionDialogContent();
        camera.settingContent.title = "Own setting title";
        camera.warningContent = new PermissionDialogContent();
        camera.warningContent.message = "Own warning text";
        request(camera);
        answer(false);
        AbstractPmsDialog setting = dialog("PmsSettingDialog");
        assertEquals("Own setting title", text(setting, R.id.pms_forever_reject_title_tv));
        // Only the title comes from the caller; the text the caller left unset falls back to the
        // default resource.
        assertEquals(app.getString(R.string.ep_pms_desc_title), text(setting, R.id.pms_title_tv));
        // This closes the setting dialog before the second request, which then shows the warning
        // dialog instead.
        setting.requireView().findViewById(R.id.pms_negative_btn).performClick();

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        request(camera);
        answer(false);
        AbstractPmsDialog warning = dialog("PmsWarningDialog");
        assertEquals("Own warning text", text(warning, R.id.pms_warning_content_tv));
        // The caller's message is shown, and the unset title falls back to the default for the
        // camera.
        assertEquals("相机权限", text(warning, R.id.pms_title_tv));
    }
}
