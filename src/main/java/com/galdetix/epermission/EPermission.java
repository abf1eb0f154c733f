/*
 * Runs the SDK's privacy consent and runtime permission flow. init loads the stored consent flag,
 * and checkAndShowPrivacyDialogIfNeed then picks the plain or the tab privacy dialog.
 * requestPermission builds a Request, which adds a headless PermissionFragment to the activity;
 * that fragment forwards the permission and settings results back to the Request. The Request
 * first asks for every ungranted group at once. It then walks the still-denied groups one by one
 * through warning or setting dialogs, and finally removes the fragment and calls the callback
 * once.
 */
package com.galdetix.epermission;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.util.ActivityUtils;
import app.util.PermissionStatistics;
import app.util.PreferenceKeys;
import app.util.PrefStore;
import app.util.RequestCodes;

import com.galdetix.epermission.callback.RequestCallback;
import com.galdetix.epermission.log.PermissionLogger;
import com.galdetix.epermission.log.StatisticReporter;
import com.galdetix.permissionsdk.bean.PermissionInfo;
import com.galdetix.permissionsdk.bean.PrivacyConfig;
import com.galdetix.permissionsdk.listener.OnConfirmClickListener;
import com.galdetix.permissionsdk.listener.OnPrivacyCallback;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Entry point of the permission SDK: privacy consent and runtime permissions.
 */
public class EPermission {

    /**
     * Tag under which each Request adds its own new fragment.
     */
    private static final String FRAGMENT_TAG = "EPermissionFragment";
    /**
     * Passed unchanged as the type argument of every statistics report and dialog call that
     * Request makes.
     */
    private static final int RUNTIME = 1;

    /**
     * Set only by init, from the application rather than an activity.
     */
    private static Context appContext;

    public static void setDebug(boolean debug) {
        PermissionLogger.debugEnabled = debug;
    }

    public static void setStatistic(boolean statistic) {
        StatisticReporter.setEnabled(statistic);
    }

    public static void init(Application application) {
        if (application == null) {
            return;
        }
        appContext = application.getApplicationContext();
        // Must run before anything reads PrefStore: until then getBoolean returns the default
        // true, so privacy would read as not yet agreed.
        PrefStore.init(appContext);
        // The stored key means the agreement still needs showing and defaults to true; agreed is
        // its negation, so a fresh install starts as not agreed.
        PrivacyState.setAgreed(!PrefStore.getBoolean(PreferenceKeys.SHOW_PRIVACY_AGREEMENT_KEY, true));
        PermissionStatistics.loadPermissionGuideFlag();
    }

    /**
     * True when every permission is granted (and for an empty list).
     */
    public static boolean checkPermission(Context context, String[] permissions) {
        // A null context or array counts as not granted, while an empty array skips the loop and
        // returns true.
        if (context == null || permissions == null) {
            return false;
        }
        for (String permission : permissions) {
            StatisticReporter.reportCheckRuntimeStart(context, permission);
            // Stops at the first missing permission, so later ones get no start or result report.
            // Example: {A, B} with A denied reports A's start and failure, and nothing for B.
            if (!isGranted(context, permission)) {
                StatisticReporter.reportCheckRuntimeFailed(context, permission);
                return false;
            }
            StatisticReporter.reportCheckRuntimeSuccess(context, permission);
        }
        return true;
    }

    /**
     * Shows the privacy dialog when the config forces it or the user has not agreed yet. A config
     * whose UI config names a privacy or agreement URL gets the tab variant with those pages.
     */
    public static void checkAndShowPrivacyDialogIfNeed(FragmentActivity activity, PrivacyConfig config, OnPrivacyCallback callback) {
        // forceShow skips the agreed check, so the dialog can show again after the user agreed.
        boolean forceShow = config != null && config.forceShow;
        if (!forceShow && !PrefStore.getBoolean(PreferenceKeys.SHOW_PRIVACY_AGREEMENT_KEY, true)) {
            PermissionLogger.info("privacy already agreed");
            return;
        }
        // Either URL alone selects the tab variant; a null config or UI config always gets the
        // plain dialog.
        if (config != null && config.privacyUIConfig != null
                && (!TextUtils.isEmpty(config.privacyUIConfig.privacyUrl) || !TextUtils.isEmpty(config.privacyUIConfig.agreementUrl))) {
            PmsDialogHelper.showPrivacyTabDialog(activity, config, callback);
        } else {
            PmsDialogHelper.showPrivacyDialog(activity, config, callback);
        }
    }

    /**
     * Asks Android for the permissions of each group that is not granted yet. A denied group that
     * shows dialogs gets the warning dialog (then one more request) while Android may still ask,
     * and the setting dialog once it may not; the callback then hears the granted and the denied
     * groups.
     */
    public static void requestPermission(FragmentActivity activity, RequestCallback callback, PermissionInfo... infos) {
        // Without a live activity or a callback nothing happens, and the callback is never called.
        if (!ActivityUtils.isValid(activity) || callback == null) {
            return;
        }
        // A null varargs array becomes empty, which finishes at once with necessaryGranted true.
        new Request(activity, callback, infos == null ? new PermissionInfo[0] : infos).start();
    }

    private static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static List<String> permissionsOf(PermissionInfo info) {
        // Null permissions give an empty list for the loops; checkPermission itself still treats a
        // null array as not granted.
        return info.getPermissions() == null ? new ArrayList<>() : Arrays.asList(info.getPermissions());
    }

    /**
     * One requestPermission call, from the first request to the callback.
     */
    static final class Request {
        final FragmentActivity activity;
        final RequestCallback callback;
        final PermissionInfo[] infos;
        /**
         * Groups granted so far, in the order they were granted; handed to the callback.
         */
        final List<PermissionInfo> granted = new ArrayList<>();
        final List<PermissionInfo> denied = new ArrayList<>();
        /**
         * Groups still denied after the first request, kept in asked order and waiting for their
         * dialogs.
         */
        final Deque<PermissionInfo> toHandle = new ArrayDeque<>();
        /**
         * Groups not granted at start, all sent together in the first request.
         */
        List<PermissionInfo> asked = new ArrayList<>();
        /** The denied group whose dialogs are showing, or null during the first request. */
        PermissionInfo current;
        /**
         * Headless fragment added by start; it stays null when every group was already granted.
         */
        PermissionFragment fragment;

        Request(FragmentActivity activity, RequestCallback callback, PermissionInfo[] infos) {
            this.activity = activity;
            this.callback = callback;
            this.infos = infos;
        }

        void start() {
            for (PermissionInfo info : infos) {
                if (info == null) {
                    // Null entries are skipped and end up in neither result array.
                    continue;
                }
                if (checkPermission(activity, info.getPermissions())) {
                    granted.add(info);
                } else {
                    asked.add(info);
                }
            }
            // Everything granted, or nothing given: the result is reported straight away and no
            // fragment is added.
            if (asked.isEmpty()) {
                finish();
                return;
            }
            FragmentManager manager = activity.getSupportFragmentManager();
            fragment = new PermissionFragment();
            fragment.request = this;
            // commitNow attaches the fragment before ask calls requestPermissions on it.
            manager.beginTransaction().add(fragment, FRAGMENT_TAG).commitNowAllowingStateLoss();
            ask(asked);
        }

        private void ask(List<PermissionInfo> group) {
            // The LinkedHashSet drops a permission shared by two groups and keeps first-seen
            // order, while the per-permission report still runs for each occurrence.
            Set<String> permissions = new LinkedHashSet<>();
            for (PermissionInfo info : group) {
                for (String permission : permissionsOf(info)) {
                    // current is non-null only for the single-group re-request after the warning
                    // dialog, which is tagged with WARNING_DIALOG.
                    PermissionStatistics.reportRequest(activity, "", permission, RUNTIME, current == null ? null : PermissionStatistics.WARNING_DIALOG);
                    permissions.add(permission);
                }
            }
            StatisticReporter.reportRequestRuntimeStartList(activity, new ArrayList<>(permissions));
            // The first request and every re-request share this code, so onPermissionsResult tells
            // them apart only by current.
            fragment.requestPermissions(permissions.toArray(new String[0]), RequestCodes.REQUEST_CODE_PERMISSION);
        }

        void onPermissionsResult() {
            // First round: each asked group goes to granted or to the toHandle queue, and then the
            // dialog walk starts.
            if (current == null) {
                for (PermissionInfo info : asked) {
                    if (checkPermission(activity, info.getPermissions())) {
                        onGranted(info, null);
                    } else {
                        toHandle.add(info);
                    }
                }
                next();
            } else if (checkPermission(activity, current.getPermissions())) {
                onGranted(current, PermissionStatistics.WARNING_DIALOG);
                next();
            } else {
                // Denied again after the warning dialog: only the setting dialog is left.
                if (isForeverDenied(current)) {
                    showSetting(current);
                } else {
                    onDenied(current);
                    next();
                }
            }
        }

        void onSettingResult() {
            // Runs when the settings screen returns or fails to open. The outcome goes straight
            // into granted or denied, without onGranted's and onDenied's list reports.
            PermissionInfo info = current;
            if (info == null) {
                return;
            }
            boolean ok = checkPermission(activity, info.getPermissions());
            for (String permission : permissionsOf(info)) {
                if (ok) {
                    PermissionStatistics.reportGoSettingGranted(activity, permission, RUNTIME, null);
                } else {
                    PermissionStatistics.reportGoSettingDenied(activity, permission, RUNTIME, null);
                }
            }
            if (ok) {
                granted.add(info);
            } else {
                denied.add(info);
            }
            next();
        }

        private void next() {
            // Takes the next denied group in queue order; an empty queue ends the request.
            current = toHandle.poll();
            if (current == null) {
                finish();
                return;
            }
            // A group that shows no dialog, or any group once the activity is finishing or
            // destroyed, is denied without UI, and the recursion moves to the next one.
            if (!current.showDialog || !ActivityUtils.isValid(activity)) {
                onDenied(current);
                next();
            } else if (isForeverDenied(current)) {
                // Android will no longer prompt, so the warning is skipped and the setting dialog
                // comes first.
                showSetting(current);
            } else {
                showWarning(current);
            }
        }

        private void showWarning(final PermissionInfo info) {
            reportShow(info, PermissionStatistics.WARNING_DIALOG);
            PmsDialogHelper.showWarningDialog(activity, RUNTIME, info, new OnConfirmClickListener() {
                @Override
                public void onPositiveClick(View view) {
                    PmsDialogHelper.dismissDialog(activity, "PmsWarningDialog");
                    reportClick(info, PermissionStatistics.WARNING_DIALOG, PermissionStatistics.KNOWN_SUFFIX);
                    // Re-requests only this group; its result returns through onPermissionsResult
                    // with current still set to it.
                    ask(Collections.singletonList(info));
                }

                @Override
                public void onNegativeClick(View view) {
                    PmsDialogHelper.dismissDialog(activity, "PmsWarningDialog");
                    reportClick(info, PermissionStatistics.WARNING_DIALOG, PermissionStatistics.CLOSE_SUFFIX);
                    onDenied(info);
                    next();
                }
            });
        }

        private void showSetting(final PermissionInfo info) {
            for (String permission : permissionsOf(info)) {
                // Every permission of the group is reported as forever denied, granted ones
                // included.
                PermissionStatistics.reportForeverDenied(activity, "", permission, RUNTIME, null);
            }
            reportShow(info, PermissionStatistics.SETTING_DIALOG);
            PmsDialogHelper.showSettingDialog(activity, RUNTIME, info, new OnConfirmClickListener() {
                @Override
                public void onPositiveClick(View view) {
                    PmsDialogHelper.dismissDialog(activity, "PmsSettingDialog");
                    reportClick(info, PermissionStatistics.SETTING_DIALOG, PermissionStatistics.GO_SETTING_SUFFIX);
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + activity.getPackageName()));
                    try {
                        // Started from the fragment so that the result reaches
                        // PermissionFragment.onActivityResult with the setting code.
                        fragment.startActivityForResult(intent, RequestCodes.REQUEST_CODE_SETTING);
                    } catch (Exception e) {
                        PermissionLogger.error("open settings failed: " + e);
                        // When settings cannot be opened, the group is re-checked at once so the
                        // flow still reaches next.
                        onSettingResult();
                    }
                }

                @Override
                public void onNegativeClick(View view) {
                    PmsDialogHelper.dismissDialog(activity, "PmsSettingDialog");
                    reportClick(info, PermissionStatistics.SETTING_DIALOG, PermissionStatistics.NOT_SETTING_SUFFIX);
                    onDenied(info);
                    next();
                }
            });
        }

        /**
         * Android will not ask again for a denied permission whose rationale it does not offer.
         */
        private boolean isForeverDenied(PermissionInfo info) {
            for (String permission : permissionsOf(info)) {
                // One such permission is enough. Example: {CAMERA granted, MIC denied with no
                // rationale} returns true.
                if (!isGranted(activity, permission) && !activity.shouldShowRequestPermissionRationale(permission)) {
                    return true;
                }
            }
            return false;
        }

        private void onGranted(PermissionInfo info, String what) {
            // Used for groups granted by the first request or by a re-request; a grant from the
            // settings screen is added in onSettingResult instead.
            granted.add(info);
            for (String permission : permissionsOf(info)) {
                PermissionStatistics.reportGranted(activity, "", permission, RUNTIME, what);
            }
            StatisticReporter.reportRequestRuntimeSuccessList(activity, permissionsOf(info));
        }

        private void onDenied(PermissionInfo info) {
            denied.add(info);
            StatisticReporter.reportRequestRuntimeFailedList(activity, permissionsOf(info));
        }

        private void reportShow(PermissionInfo info, String dialog) {
            for (String permission : permissionsOf(info)) {
                PermissionStatistics.reportShow(activity, permission, dialog, RUNTIME, null);
            }
        }

        private void reportClick(PermissionInfo info, String dialog, String action) {
            for (String permission : permissionsOf(info)) {
                PermissionStatistics.reportClick(activity, permission, dialog, action, RUNTIME, null);
            }
        }

        private void finish() {
            // Clearing the link makes any late result on the fragment a no-op; the check skips
            // removal when start finished before adding one.
            if (fragment != null && fragment.isAdded()) {
                fragment.request = null;
                activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
            // Only denied groups are inspected: any necessary one among them makes this false.
            // Example: denied = [A with necessary false] gives true.
            boolean necessaryGranted = true;
            for (PermissionInfo info : denied) {
                if (info.necessary) {
                    necessaryGranted = false;
                }
            }
            // Reached once per request, from start or from next.
            callback.onResult(granted.toArray(new PermissionInfo[0]), denied.toArray(new PermissionInfo[0]), necessaryGranted);
        }
    }

    /**
     * Headless fragment that receives the permission and settings results of one request.
     */
    public static class PermissionFragment extends Fragment {
        /**
         * Set by start and cleared by finish; results that arrive while it is null are ignored.
         */
        Request request;

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            // The grant results are not read, because the Request re-checks each group with
            // checkSelfPermission.
            if (requestCode == RequestCodes.REQUEST_CODE_PERMISSION && request != null) {
                request.onPermissionsResult();
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
            // The settings screen's result code is not read; the Request re-checks the group.
            if (requestCode == RequestCodes.REQUEST_CODE_SETTING && request != null) {
                request.onSettingResult();
            }
        }
    }
}
