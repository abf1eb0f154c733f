/*
 * Builds and shows four kinds of dialogs as fragments, and closes them by fragment tag: privacy
 * consent, privacy warning, permission setting and permission warning. Each show method checks the
 * activity and its FragmentManager and dismisses any showing dialog under its fixed tag. It then
 * takes a caller-supplied dialog from the config or content if there is one, and otherwise creates
 * a default one. It attaches a callback, adds the dialog with commitAllowingStateLoss, and reports
 * a show or denied statistic. Closing the privacy or tab dialog opens the warning dialog, and the
 * warning dialog's buttons close all three privacy tags. Agreeing in any of them stores a false
 * "show_privacy_agreement_key" preference and marks PrivacyState as agreed before the listener is
 * called.
 */
package com.galdetix.epermission;

import android.Manifest;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.ui.config.PermissionDialogContent;
import app.util.ActivityUtils;
import app.util.PermissionStatistics;
import app.util.PrefStore;
import app.util.PrivacyTextHelper;

import com.galdetix.epermission.log.PermissionLogger;
import com.galdetix.permissionsdk.bean.PermissionInfo;
import com.galdetix.permissionsdk.bean.PrivacyConfig;
import com.galdetix.permissionsdk.callback.InnerPrivacyCallback;
import com.galdetix.permissionsdk.listener.OnConfirmClickListener;
import com.galdetix.permissionsdk.listener.OnPrivacyCallback;
import com.galdetix.permissionsdk.ui.dialog.AbstractPmsDialog;
import com.galdetix.permissionsdk.ui.dialog.PmsPrivacyDialog;
import com.galdetix.permissionsdk.ui.dialog.PmsPrivacyTabDialog;
import com.galdetix.permissionsdk.ui.dialog.PmsPrivacyWarningDialog;
import com.galdetix.permissionsdk.ui.dialog.PmsSettingDialog;
import com.galdetix.permissionsdk.ui.dialog.PmsWarningDialog;

/**
 * Holds only static helpers and no instance state; package-private access limits callers to this
 * package.
 */
class PmsDialogHelper {
    /**
     * Token replaced by the app name in generated titles, and in setting-dialog messages. It is
     * passed to String.replaceAll as a regular expression, where '#' has no special meaning, so it
     * matches the text literally.
     */
    private static final String APP_NAME_PLACEHOLDER = "#APPNAME#";

    /**
     * Closes the dialog fragment added under tag, if it is currently showing. It does nothing when
     * the activity fails ActivityUtils.isValid, the tag is null or empty, or no fragment carries
     * that tag. Callers may therefore pass tags that were never shown, as the warning dialog does
     * for both privacy tags.
     */
    static void dismissDialog(FragmentActivity activity, String tag) {
        if (!ActivityUtils.isValid(activity) || TextUtils.isEmpty(tag)) {
            return;
        }
        FragmentManager manager = activity.getSupportFragmentManager();
        if (manager == null) {
            return;
        }
        try {
            // If the fragment under this tag is not an AbstractPmsDialog, the cast throws
            // ClassCastException, the catch below absorbs it, and the call does nothing.
            AbstractPmsDialog baseDialog = (AbstractPmsDialog) manager.findFragmentByTag(tag);

            // A dialog that is found but not showing is left attached to the manager.
            if (baseDialog != null && baseDialog.isShowing()) {
                baseDialog.dismissAllowingStateLoss();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the default main title, title and message for the setting dialog from string
     * resources, or returns null when context or info is null. permissionAction 1 selects the
     * resources ending in 1, and any other value selects those ending in 2. The permission decides
     * which group of resources is used, and no icons are set here.
     */
    private static PermissionDialogContent buildSettingUiConfig(Context context, PermissionInfo info, int permissionAction) {
        String strSettingDesc = "";
        PermissionDialogContent tempContent = null;
        // The do-while(false) block only gives the null check a break target. Its body runs
        // exactly once, and control always reaches the single return.
        do {
            // Null context or info leaves tempContent null, so the caller gets null instead of an
            // exception.
            if (info == null || context == null) {
                break;
            }
            String strHeading = "";
            String strTitle = "";
            String strMessage = "";
            // Only the exact value 1 counts; 0, 2 or any negative action all fall to the second
            // variant.
            boolean isShowPmsData = permissionAction == 1;

            String permission = "";
            // The first entry of permissions wins when the array is non-empty, and permissionName
            // is only a fallback. For permissions {CAMERA, RECORD_AUDIO} the text is chosen for
            // CAMERA alone, and RECORD_AUDIO does not affect it.
            if (info.permissions != null && info.permissions.length > 0) {
                permission = info.permissions[0];
            } else {
                permission = info.permissionName == null ? "" : info.permissionName;
            }
            // The array entry itself can be null, and switching on a null String throws
            // NullPointerException. Null therefore becomes the empty string, which reaches the
            // default case.
            permission = permission == null? "" : permission;

            Resources resources = context.getResources();
            String appName = PrivacyTextHelper.getAppName(context);

            // 权限在下列中的序号，未知权限为 -1
            int permissionIndex;
            // Each listed permission constant maps to a fixed position, and any other string,
            // including an empty one, maps to -1. The numbers only feed the grouping switch below,
            // so a permission added here without a case there falls into the default group.
            switch (permission) {
                case Manifest.permission.READ_CALL_LOG:
                    permissionIndex = 0;
                    break;
                case Manifest.permission.ACCESS_FINE_LOCATION:
                    permissionIndex = 1;
                    break;
                case Manifest.permission.READ_EXTERNAL_STORAGE:
                    permissionIndex = 2;
                    break;
                case Manifest.permission.ACCESS_COARSE_LOCATION:
                    permissionIndex = 3;
                    break;
                case Manifest.permission.READ_PHONE_STATE:
                    permissionIndex = 4;
                    break;
                case Manifest.permission.CALL_PHONE:
                    permissionIndex = 5;
                    break;
                case Manifest.permission.CAMERA:
                    permissionIndex = 6;
                    break;
                case Manifest.permission.WRITE_CALL_LOG:
                    permissionIndex = 7;
                    break;
                case Manifest.permission.USE_SIP:
                    permissionIndex = 8;
                    break;
                case Manifest.permission.PROCESS_OUTGOING_CALLS:
                    permissionIndex = 9;
                    break;
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    permissionIndex = 10;
                    break;
                case Manifest.permission.RECORD_AUDIO:
                    permissionIndex = 11;
                    break;
                case Manifest.permission.ADD_VOICEMAIL:
                    permissionIndex = 12;
                    break;
                default:
                    permissionIndex = -1;
                    break;
            }

            // Positions group permissions that share text: 0, 4, 5, 7, 8, 9 and 12 use the device
            // strings, 2 and 10 storage, 1 and 3 location, 6 camera, 11 audio, and -1 the default
            // strings. For example, ACCESS_COARSE_LOCATION maps to 3, so action 1 yields
            // ep_loctation_pms_setting_title1 and ep_loctation_pms_setting_desc1.
            switch (permissionIndex) {
                case 0:
                case 4:
                case 5:
                case 7:
                case 8:
                case 9:
                case 12:
                    strSettingDesc = isShowPmsData
                            ? resources.getString(R.string.ep_device_pms_setting_title1)
                            : resources.getString(R.string.ep_device_pms_setting_title2);
                    strMessage = isShowPmsData
                            ? resources.getString(R.string.ep_device_pms_setting_desc1)
                            : resources.getString(R.string.ep_device_pms_setting_desc2);
                    break;
                case 2:
                case 10:
                    strSettingDesc = isShowPmsData
                            ? resources.getString(R.string.ep_storage_pms_setting_title1)
                            : resources.getString(R.string.ep_storage_pms_setting_title2);
                    strMessage = isShowPmsData
                            ? resources.getString(R.string.ep_storage_pms_setting_decs1)
                            : resources.getString(R.string.ep_storage_pms_setting_decs2);
                    break;
                case 1:
                case 3:
                    strSettingDesc = isShowPmsData
                            ? resources.getString(R.string.ep_loctation_pms_setting_title1)
                            : resources.getString(R.string.ep_loctation_pms_setting_title2);
                    strMessage = isShowPmsData
                            ? resources.getString(R.string.ep_loctation_pms_setting_desc1)
                            : resources.getString(R.string.ep_loctation_pms_setting_desc2);
                    break;
                case 6:
                    strSettingDesc = isShowPmsData
                            ? resources.getString(R.string.ep_camera_pms_setting_title1)
                            : resources.getString(R.string.ep_camera_pms_setting_title2);
                    strMessage = isShowPmsData
                            ? resources.getString(R.string.ep_camera_pms_setting_desc1)
                            : resources.getString(R.string.ep_camera_pms_setting_desc2);
                    break;
                case 11:
                    strSettingDesc = isShowPmsData
                            ? resources.getString(R.string.ep_audio_pms_setting_title1)
                            : resources.getString(R.string.ep_audio_pms_setting_title2);
                    strMessage = isShowPmsData
                            ? resources.getString(R.string.ep_audio_pms_setting_desc1)
                            : resources.getString(R.string.ep_audio_pms_setting_desc2);
                    break;
                default:
                    strSettingDesc = isShowPmsData
                            ? resources.getString(R.string.ep_default_pms_setting_title1)
                            : resources.getString(R.string.ep_default_pms_setting_title2);
                    strMessage = isShowPmsData
                            ? resources.getString(R.string.ep_default_pms_setting_desc1)
                            : resources.getString(R.string.ep_default_pms_setting_desc2);
                    break;
            }

            // The main title depends on neither the permission nor the action; only title and
            // message vary.
            strHeading = resources.getString(R.string.ep_pms_desc_title);
            strTitle = strSettingDesc;
            // Both the title and the message get the app name substituted here, whereas the
            // warning builder substitutes only the title.
            strTitle = strTitle.replaceAll(APP_NAME_PLACEHOLDER, appName);
            strMessage = strMessage.replaceAll(APP_NAME_PLACEHOLDER, appName);

            // A new content object is created on every successful call, so results from separate
            // calls are never the same object.
            tempContent = new PermissionDialogContent();
            tempContent.mainTitle = strHeading;
            tempContent.title = strTitle;
            tempContent.message = strMessage;
        } while(false);

        return tempContent;
    }

    /**
     * Builds the default content for the warning dialog, or returns null when context or info is
     * null. It uses the same first-permission choice and grouping as buildSettingUiConfig. For
     * each known group it also loads a top icon and a background drawable, and the main title
     * depends on the action.
     */
    private static PermissionDialogContent buildWarningUiConfig(Context context, PermissionInfo info,
                                                                int permissionAction) {
        String strSettingDesc = "";
        PermissionDialogContent tempContent = null;
        do {
            if (info == null || context == null) {
                break;
            }
            // Both drawables stay null for permissions in the default group, because only the
            // known groups load them.
            Drawable topIconDrawable = null;
            Drawable backgroundDrawable = null;
            String strHeading = "";
            String strTitle = "";
            String strMessage = "";
            // As in the setting builder, only action 1 selects the first text variant.
            boolean isShowPmsData = permissionAction == 1;
            String permission = "";
            if (info.permissions != null && info.permissions.length > 0) {
                permission = info.permissions[0];
            } else {
                permission = info.permissionName == null ? "" : info.permissionName;
            }

            // Keeps a null array entry from reaching the String switch, which would throw
            // NullPointerException.
            permission = permission == null? "" : permission;

            Resources resources = context.getResources();
            String appName = PrivacyTextHelper.getAppName(context);

            // 权限在下列中的序号，未知权限为 -1
            int permissionIndex;
            switch (permission) {
                case Manifest.permission.READ_CALL_LOG:
                    permissionIndex = 0;
                    break;
                case Manifest.permission.ACCESS_FINE_LOCATION:
                    permissionIndex = 1;
                    break;
                case Manifest.permission.READ_EXTERNAL_STORAGE:
                    permissionIndex = 2;
                    break;
                case Manifest.permission.ACCESS_COARSE_LOCATION:
                    permissionIndex = 3;
                    break;
                case Manifest.permission.READ_PHONE_STATE:
                    permissionIndex = 4;
                    break;
                case Manifest.permission.CALL_PHONE:
                    permissionIndex = 5;
                    break;
                case Manifest.permission.CAMERA:
                    permissionIndex = 6;
                    break;
                case Manifest.permission.WRITE_CALL_LOG:
                    permissionIndex = 7;
                    break;
                case Manifest.permission.USE_SIP:
                    permissionIndex = 8;
                    break;
                case Manifest.permission.PROCESS_OUTGOING_CALLS:
                    permissionIndex = 9;
                    break;
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    permissionIndex = 10;
                    break;
                case Manifest.permission.RECORD_AUDIO:
                    permissionIndex = 11;
                    break;
                case Manifest.permission.ADD_VOICEMAIL:
                    permissionIndex = 12;
                    break;
                default:
                    permissionIndex = -1;
                    break;
            }

            String strDesc = "";
            // Each group sets three strings: strTitle holds the permission's display name,
            // strSettingDesc the line that later becomes the title, and strDesc the message. For
            // example, RECORD_AUDIO maps to 11, so action 1 gives ep_audio_pms_name as heading,
            // ep_audio_pms_desc_name as title and ep_audio_pms_warning_desc1 as message, plus the
            // audio icon and background.
            switch (permissionIndex) {
                case 0:
                case 4:
                case 5:
                case 7:
                case 8:
                case 9:
                case 12:
                    strTitle = resources.getString(R.string.ep_device_pms_name);
                    strSettingDesc = resources.getString(R.string.ep_device_pms_desc_name);
                    strDesc = isShowPmsData
                            ? resources.getString(R.string.ep_device_pms_warning_desc1)
                            : resources.getString(R.string.ep_device_pms_warning_desc2);
                    topIconDrawable = resources.getDrawable(R.drawable.pms_icon_phone);
                    backgroundDrawable = resources.getDrawable(R.drawable.pms_bg_phone);
                    break;
                case 2:
                case 10:
                    strTitle = resources.getString(R.string.ep_storage_pms_name);
                    strSettingDesc = resources.getString(R.string.ep_storage_pms_desc_name);
                    strDesc = isShowPmsData
                            ? resources.getString(R.string.ep_storage_pms_warning_desc1)
                            : resources.getString(R.string.ep_storage_pms_warning_desc2);
                    topIconDrawable = resources.getDrawable(R.drawable.pms_icon_storage);
                    backgroundDrawable = resources.getDrawable(R.drawable.pms_bg_stroage);
                    break;
                case 1:
                case 3:
                    strTitle = resources.getString(R.string.ep_location_pm_name);
                    strSettingDesc = resources.getString(R.string.ep_location_pm_desc_name);
                    strDesc = isShowPmsData
                            ? resources.getString(R.string.ep_location_pm_warning_desc1)
                            : resources.getString(R.string.ep_location_pm_warning_desc2);
                    topIconDrawable = resources.getDrawable(R.drawable.pms_icon_location);
                    backgroundDrawable = resources.getDrawable(R.drawable.pms_bg_location);
                    break;
                case 6:
                    strTitle = resources.getString(R.string.ep_camera_pms_name);
                    strSettingDesc = resources.getString(R.string.ep_camera_pms_desc_name);
                    strDesc = isShowPmsData
                            ? resources.getString(R.string.ep_camera_pms_warning_desc1)
                            : resources.getString(R.string.ep_camera_pms_warning_desc2);
                    topIconDrawable = resources.getDrawable(R.drawable.pms_icon_camera);
                    backgroundDrawable = resources.getDrawable(R.drawable.pms_bg_camera);
                    break;
                case 11:
                    strTitle = resources.getString(R.string.ep_audio_pms_name);
                    strSettingDesc = resources.getString(R.string.ep_audio_pms_desc_name);
                    strDesc = isShowPmsData
                            ? resources.getString(R.string.ep_audio_pms_warning_desc1)
                            : resources.getString(R.string.ep_audio_pms_warning_desc2);
                    topIconDrawable = resources.getDrawable(R.drawable.pms_icon_audio);
                    backgroundDrawable = resources.getDrawable(R.drawable.pms_bg_audio);
                    break;
                default:
                    strTitle = resources.getString(R.string.ep_default_pms_name);
                    strSettingDesc = resources.getString(R.string.ep_default_pms_desc_name);
                    // For an unknown permission with any action other than 1, the message is the
                    // empty string and no icons are set.
                    strDesc = isShowPmsData
                            ? resources.getString(R.string.ep_default_pms_warning_desc1)
                            : "";
                    break;
            }

            // With action 1 the heading is the permission's display name. Otherwise it is the
            // generic ep_pms_desc_title, the same main title the setting builder always uses.
            strHeading = isShowPmsData
                    ? strTitle
                    : resources.getString(R.string.ep_pms_desc_title);
            // The message is used as loaded, without the app-name substitution applied to the
            // title.
            strMessage = strDesc;
            // strTitle is reused here. With action 1 its display name has already gone into the
            // heading, and it is now replaced by the description line.
            strTitle = strSettingDesc;
            strTitle = strTitle.replaceAll(APP_NAME_PLACEHOLDER, appName);

            tempContent = new PermissionDialogContent();
            tempContent.mainTitle = strHeading;
            tempContent.title = strTitle;
            tempContent.message = strMessage;
            tempContent.topIcon = topIconDrawable;
            tempContent.bottomIcon = backgroundDrawable;
        } while(false);

        return tempContent;
    }

    /**
     * Shows the privacy-consent dialog under the tag "PmsPrivacyDialog", first closing any showing
     * instance under that tag. It uses config.privacyUIConfig.dialog when present, and otherwise a
     * new PmsPrivacyDialog given the whole config, which may be null. Either dialog's listener is
     * replaced by an internal callback that records statistics, stores consent and forwards events
     * to listener, which may be null. Failures inside the setup are printed and reported through
     * listener.onError.
     */
    static void showPrivacyDialog(final FragmentActivity activity, final PrivacyConfig config, final OnPrivacyCallback listener) {
        // Validation failures are only logged and the listener gets no call, unlike failures
        // inside the try block.
        if(!ActivityUtils.isValid(activity)) {
            PermissionLogger.error("method: showPrivacyDialog, activity == null");
            return;
        }

        FragmentManager manager = activity.getSupportFragmentManager();

        if(manager == null) {
            PermissionLogger.error("method: showPrivacyDialog, FragmentManager == null");
            return;
        }

        String tag = "PmsPrivacyDialog";
        // The callback captures activity, config and listener, so every click acts on the activity
        // passed to this call.
        InnerPrivacyCallback callback = new InnerPrivacyCallback() {
            @Override
            public void onPositiveClick(View view) {
                PermissionStatistics.reportClickEvent(activity, "privacy_dialog", "#known");
                PermissionStatistics.reportPrivacyAgree(activity);

                // Consent is stored in PrefStore and PrivacyState before the dialog closes and
                // before either listener method runs, so code reacting to onAgreeClick already
                // sees the agreed state.
                PrefStore.putBoolean("show_privacy_agreement_key", false);
                PrivacyState.setAgreed(true);

                // Only this method's own tag is closed; a tab dialog under the other tag is not
                // touched.
                PmsDialogHelper.dismissDialog(activity, "PmsPrivacyDialog");
                // Agreeing calls onAgreeClick and then onPrivacyAndProtocolAgreed, in that order,
                // each behind its own null check.
                if(listener != null) {
                    listener.onAgreeClick();
                }

                // 同意隐私协议时，所需要触发的回调方法
                if(listener != null) {
                    listener.onPrivacyAndProtocolAgreed();
                }
            }

            @Override
            public void onNegativeClick(View view) {
                PermissionStatistics.reportClickEvent(activity, "privacy_dialog", "#close");
                // Closing does not dismiss the privacy dialog. It opens the warning dialog with
                // the same config and listener, and that dialog's buttons close both. Nothing is
                // stored here, so the saved consent is unchanged.
                PmsDialogHelper.showPrivacyWarningDialog(activity, config, listener);
            }

            @Override
            public void onUserProtocolClick() {
                PermissionStatistics.reportClickEvent(activity, "privacy_dialog", "#protocol");
                if(listener != null){
                    listener.onUserProtocolClick();
                }
            }

            @Override
            public void onPrivacyPolicyClick() {
                PermissionStatistics.reportClickEvent(activity, "privacy_dialog", "#privacy");
                if(listener != null){
                    listener.onPrivacyPolicyClick();
                }
            }

            @Override
            public void onPrivacySummaryClick() {
                PermissionStatistics.reportClickEvent(activity, "privacy_dialog", "#privacySummary");
                if(listener != null){
                    listener.onPrivacySummaryClick();
                }
            }

            @Override
            public void onTeenagerProtocolClick() {
                PermissionStatistics.reportClickEvent(activity, "privacy_dialog", "#teenager");
                if(listener != null){
                    listener.onTeenagerProtocolClick();
                }
            }

            // Unlike onPositiveClick, this forward records no statistic and stores no consent; it
            // only relays the event.
            @Override
            public void onPrivacyAndProtocolAgreed() {
                // 同意隐私协议与用户服务协议
                if(listener != null){
                    listener.onPrivacyAndProtocolAgreed();
                }
            }
        };

        try {
            // A showing dialog under the same tag is closed first so that a second copy is not
            // shown over it. The lookup result is then discarded and a fresh choice is made.
            AbstractPmsDialog dialog = (AbstractPmsDialog) manager.findFragmentByTag(tag);
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismissAllowingStateLoss();
                }
            }

            // 取用户自定义的Dialog
            dialog = config == null || config.privacyUIConfig == null ? null : config.privacyUIConfig.dialog;

            // 如果配置为空，则使用默认dialog
            if (dialog == null) {
                // The default dialog is created fresh on each call and receives the whole config,
                // which can be null here.
                dialog = new PmsPrivacyDialog();
                ((PmsPrivacyDialog) dialog).setPrivacyConfig(config);
            }

            // This is set on both custom and default dialogs, overwriting any listener a custom
            // dialog held, so clicks always pass through the callback above.
            dialog.listener = callback;

            FragmentTransaction transaction = manager.beginTransaction();
            // dismissDialog and the next call of this method look up the dialog by this tag, so it
            // must match the string the callbacks pass to dismissDialog.
            transaction.add(dialog, tag);
            transaction.commitAllowingStateLoss();

            // This is reached only when add and commit did not throw; a failure skips the show
            // statistic.
            PermissionStatistics.reportShowEvent(activity, "privacy_dialog");
        } catch (Throwable e) {
            // Any Throwable ends here, including a ClassCastException from the tag lookup, and the
            // listener learns of it only through onError.
            e.printStackTrace();

            if(listener != null){
                listener.onError();
            }
        }
    }

    /**
     * Follows the same flow as showPrivacyDialog, but uses the tag "PmsPrivacyTabDialog" and a
     * PmsPrivacyTabDialog as the default. Its statistics use the same "privacy_dialog" names, so
     * the two dialogs are counted together. Its close button opens the same warning dialog.
     */
    static void showPrivacyTabDialog(final FragmentActivity activity, final PrivacyConfig config, final OnPrivacyCallback listener) {
        if(!ActivityUtils.isValid(activity)) {
            PermissionLogger.error("method: showPrivacyDialog, activity == null");
            return;
        }

        FragmentManager manager = activity.getSupportFragmentManager();

        if(manager == null) {
            PermissionLogger.error("method: showPrivacyDialog, FragmentManager == null");
            return;
        }

        String tag = "PmsPrivacyTabDialog";
        InnerPrivacyCallback callback = new InnerPrivacyCallback() {
            @Override
            public void onPositiveClick(View view) {
                PermissionStatistics.reportClickEvent(activity, "privacy_dialog", "#known");
                PermissionStatistics.reportPrivacyAgree(activity);

                PrefStore.putBoolean("show_privacy_agreement_key", false);
                PrivacyState.setAgreed(true);

                // Closes the tab dialog's own tag only; a dialog under "PmsPrivacyDialog" is left
                // open.
                PmsDialogHelper.dismissDialog(activity, "PmsPrivacyTabDialog");
                if(listener != null) {
                    listener.onAgreeClick();
                }

                // 同意隐私协议时，所需要触发的回调方法
                if(listener != null) {
                    listener.onPrivacyAndProtocolAgreed();
                }
            }

            @Override
            public void onNegativeClick(View view) {
                PermissionStatistics.reportClickEvent(activity, "privacy_dialog", "#close");
                PmsDialogHelper.showPrivacyWarningDialog(activity, config, listener);
            }

            @Override
            public void onUserProtocolClick() {
                PermissionStatistics.reportClickEvent(activity, "privacy_dialog", "#protocol");
                if(listener != null){
                    listener.onUserProtocolClick();
                }
            }

            @Override
            public void onPrivacyPolicyClick() {
                PermissionStatistics.reportClickEvent(activity, "privacy_dialog", "#privacy");
                if(listener != null){
                    listener.onPrivacyPolicyClick();
                }
            }

            @Override
            public void onPrivacySummaryClick() {
                PermissionStatistics.reportClickEvent(activity, "privacy_dialog", "#privacySummary");
                if(listener != null){
                    listener.onPrivacySummaryClick();
                }
            }

            @Override
            public void onTeenagerProtocolClick() {
                PermissionStatistics.reportClickEvent(activity, "privacy_dialog", "#teenager");
                if(listener != null){
                    listener.onTeenagerProtocolClick();
                }
            }

            @Override
            public void onPrivacyAndProtocolAgreed() {
                // 同意隐私协议与用户服务协议
                if(listener != null){
                    listener.onPrivacyAndProtocolAgreed();
                }
            }
        };

        try {
            AbstractPmsDialog dialog = (AbstractPmsDialog) manager.findFragmentByTag(tag);
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismissAllowingStateLoss();
                }
            }

            // 取用户自定义的Dialog
            dialog = config == null || config.privacyUIConfig == null ? null : config.privacyUIConfig.dialog;

            // 如果配置为空，则使用默认dialog
            if (dialog == null) {
                // The default tab dialog is created fresh and given the whole config, which may be
                // null.
                dialog = new PmsPrivacyTabDialog();
                ((PmsPrivacyTabDialog) dialog).setPrivacyConfig(config);
            }

            dialog.listener = callback;

            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(dialog, tag);
            transaction.commitAllowingStateLoss();

            // Uses the same show-event name as the plain privacy dialog.
            PermissionStatistics.reportShowEvent(activity, "privacy_dialog");
        } catch (Throwable e) {
            e.printStackTrace();

            if(listener != null){
                listener.onError();
            }
        }
    }

    /**
     * This is the second-chance dialog shown after the privacy dialog is closed. Both agreeing and
     * disagreeing close it together with the privacy dialog under the "PmsPrivacyDialog" or
     * "PmsPrivacyTabDialog" tag.
     */
    private static void showPrivacyWarningDialog(final FragmentActivity activity, final PrivacyConfig config,
                                          final OnPrivacyCallback listener) {
        // Validation failures are logged without any call to the listener, as in the other privacy
        // methods.
        if(!ActivityUtils.isValid(activity)) {
            PermissionLogger.error("method: showPrivacyWarningDialog, activity == null");
            return;
        }

        FragmentManager manager = activity.getSupportFragmentManager();

        if(manager == null) {
            PermissionLogger.error("method: showPrivacyWarningDialog, FragmentManager == null");
            return;
        }

        // Fixed tag that both buttons below close, along with the two privacy tags.
        String tag = "PmsPrivacyWarningDialog";
        InnerPrivacyCallback callback = new InnerPrivacyCallback() {
            @Override
            public void onNegativeClick(View view) {
                // Disagreeing stores nothing: the preference and PrivacyState are left as they
                // were, and the listener gets only onDisagreeClick.
                PermissionStatistics.reportClickEvent(activity, "privacy_warning_dialog", "#disagree");

                // dismissDialog does nothing for a tag with no fragment, so closing all three tags
                // works whichever privacy dialog opened this one. The listener is called only
                // after all three closes.
                PmsDialogHelper.dismissDialog(activity, "PmsPrivacyDialog");
                PmsDialogHelper.dismissDialog(activity, "PmsPrivacyTabDialog");
                PmsDialogHelper.dismissDialog(activity, "PmsPrivacyWarningDialog");
                if(listener != null) {
                    listener.onDisagreeClick();
                }
            }

            @Override
            public void onPositiveClick(View view) {
                PermissionStatistics.reportClickEvent(activity, "privacy_warning_dialog", "#agree");
                PermissionStatistics.reportPrivacyAgree(activity);

                // Consent is stored the same way as by the privacy dialogs' agree button, before
                // any dialog closes or any listener runs.
                PrefStore.putBoolean("show_privacy_agreement_key", false);
                PrivacyState.setAgreed(true);

                PmsDialogHelper.dismissDialog(activity, "PmsPrivacyDialog");
                PmsDialogHelper.dismissDialog(activity, "PmsPrivacyTabDialog");
                PmsDialogHelper.dismissDialog(activity, "PmsPrivacyWarningDialog");
                if(listener != null) {
                    listener.onAgreeClick();
                }

                // 同意隐私协议时，所需要触发的回调方法
                if(listener != null) {
                    listener.onPrivacyAndProtocolAgreed();
                }
            }

            @Override
            public void onUserProtocolClick() {
                PermissionStatistics.reportClickEvent(activity, "privacy_warning_dialog", "#protocol");
                if(listener != null){
                    listener.onUserProtocolClick();
                }
            }

            @Override
            public void onPrivacyPolicyClick() {
                PermissionStatistics.reportClickEvent(activity, "privacy_warning_dialog", "#privacy");
                if(listener != null){
                    listener.onPrivacyPolicyClick();
                }
            }

            @Override
            public void onPrivacySummaryClick() {
                PermissionStatistics.reportClickEvent(activity, "privacy_warning_dialog", "#privacySummary");
                if(listener != null){
                    listener.onPrivacySummaryClick();
                }
            }

            @Override
            public void onTeenagerProtocolClick() {
                PermissionStatistics.reportClickEvent(activity, "privacy_warning_dialog", "#teenager");
                if(listener != null){
                    listener.onTeenagerProtocolClick();
                }
            }

            @Override
            public void onPrivacyAndProtocolAgreed() {
                // 同意隐私协议与用户服务协议
                if(listener != null){
                    listener.onPrivacyAndProtocolAgreed();
                }
            }
        };

        try {
            AbstractPmsDialog dialog = (AbstractPmsDialog) manager.findFragmentByTag(tag);

            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismissAllowingStateLoss();
                }
            }

            // 取用户自定义的Dialog
            dialog = config == null || config.privacyWarningUIConfig == null ? null : config.privacyWarningUIConfig.dialog;

            // 如果配置为空，则使用默认dialog
            if(dialog == null)
            {
                dialog = new PmsPrivacyWarningDialog();
                // With a null config the default warning dialog gets no UI config at all.
                // Otherwise it receives privacyWarningUIConfig, which may itself be null.
                if (config != null) {
                    ((PmsPrivacyWarningDialog) dialog).setPrivacyUiConfig(config.privacyWarningUIConfig);
                }
            }

            // Overwrites any listener on a custom warning dialog with the callback above.
            dialog.listener = callback;

            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(dialog, tag);
            transaction.commitAllowingStateLoss();

            // This dialog's show and click statistics use the separate name
            // "privacy_warning_dialog".
            PermissionStatistics.reportShowEvent(activity, "privacy_warning_dialog");
        } catch (Throwable e) {
            e.printStackTrace();

            if(listener != null){
                listener.onError();
            }
        }
    }

    /**
     * Shows the permission-setting dialog under the tag "PmsSettingDialog", closing any showing
     * one first. type is passed to buildSettingUiConfig as the action and to the default dialog's
     * setMode. The caller's listener is attached directly, with no wrapping callback, and each
     * requested permission is then reported as denied.
     */
    static void showSettingDialog(FragmentActivity activity, int type, PermissionInfo permissionInfo, OnConfirmClickListener listener) {
        //保证是同一个dialog
        final String tag = "PmsSettingDialog";
        // A null listener is logged and rejected before the activity is checked. An invalid
        // activity or null permissionInfo below returns without any log.
        if(listener == null)
        {
            PermissionLogger.error("method:showSettingDialog, listener == null");
            return;
        }

        if (!ActivityUtils.isValid(activity) || permissionInfo == null) {
            return;
        }
        FragmentManager manager = activity.getSupportFragmentManager();

        if (manager == null) {
            return;
        }

        try {
            AbstractPmsDialog dialog = (AbstractPmsDialog) manager.findFragmentByTag(tag);

            if(dialog != null) {
                if(dialog.isShowing()) {
                    dialog.dismissAllowingStateLoss();
                }
            }

            // type doubles as permissionAction, so type 1 picks the resources ending in 1. The
            // generated content is stored back into permissionInfo below. A second call with the
            // same object therefore keeps the first call's settingContent, even with a different
            // type.
            PermissionDialogContent tempContent = PmsDialogHelper.buildSettingUiConfig(activity,
                    permissionInfo, type);

            // Only a null settingContent is filled with the generated text, so a caller-supplied
            // content object is kept and only its missing dialog is replaced below. The generated
            // content is still what ends up in dialog.defaultContent.
            if(permissionInfo.settingContent == null) {
                // 如果用户没有配置content，使用默认值进行填充
                permissionInfo.settingContent = tempContent;
            }

            // 取自定义的Dialog
            dialog = permissionInfo.settingContent == null ? null
                    : permissionInfo.settingContent.dialog;

            // A default PmsSettingDialog is created fresh and given type as its mode and the
            // content now held by permissionInfo. A custom dialog from settingContent.dialog gets
            // neither call.
            if(dialog == null) {
                // 如果用户没有配置Dialog，使用默认的dialog
                dialog = new PmsSettingDialog();
                ((PmsSettingDialog) dialog).setMode(type);
                ((PmsSettingDialog) dialog).setContent(permissionInfo.settingContent);
            }

            // The caller's listener is attached unchanged, so this class records no statistics for
            // clicks in the setting dialog.
            dialog.listener = listener;
            // This runs after the default-dialog branch, so dialog.defaultContent always holds the
            // generated defaults, even for a custom dialog. It is null only when
            // buildSettingUiConfig returned null, which cannot happen here because activity and
            // permissionInfo were checked above.
            dialog.defaultContent = tempContent;
            // commitAllowingStateLoss lets the add go through even after the activity has saved
            // its state.
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(dialog, tag);
            transaction.commitAllowingStateLoss();

            // Every requested permission is reported as denied once each, with the permission in
            // the permission slot, the action type and the dialog kind. This happens only after the dialog commit succeeds.
            if(permissionInfo.getPermissions() != null && permissionInfo.getPermissions().length > 0) {
                for(String strPermission : permissionInfo.getPermissions()) {
                    PermissionStatistics.reportDenied(activity, "", strPermission,
                            type, "setting_dialog");
                }
            }
        } catch (Throwable e) {
            // Failures are only printed, and the listener gets no call telling it the dialog did
            // not appear.
            e.printStackTrace();
        }
    }

    /**
     * Shows the permission-warning dialog under the tag "PmsWarningDialog", using the same steps
     * as showSettingDialog. The differences are text and icons from buildWarningUiConfig, a
     * default PmsWarningDialog, and "warning_dialog" as the kind in the denied reports.
     */
    static void showWarningDialog(FragmentActivity activity, int type, PermissionInfo permissionInfo, OnConfirmClickListener listener) {
        // 保证是同一个
        final String tag = "PmsWarningDialog";

        // As in showSettingDialog, a null listener is logged and rejected before the other checks,
        // while an invalid activity or null permissionInfo returns silently.
        if(listener == null) {
            PermissionLogger.error("method:showWarningDialog, listener == null");
            return;
        }

        if (!ActivityUtils.isValid(activity) || permissionInfo == null) {
            return;
        }

        FragmentManager manager = activity.getSupportFragmentManager();

        if (manager == null) {
            return;
        }

        try {
            AbstractPmsDialog dialog = (AbstractPmsDialog) manager.findFragmentByTag(tag);
            if(dialog != null) {
                if(dialog.isShowing()) {
                    dialog.dismissAllowingStateLoss();
                }
            }

            // type again acts as the action. Because the result is written into warningContent
            // below, a second call with the same PermissionInfo keeps the first call's text and
            // icons there.
            PermissionDialogContent tempContent = PmsDialogHelper.buildWarningUiConfig(activity, permissionInfo, type);

            // Only a null warningContent is filled with the generated text, so a caller-supplied
            // content object is kept. The generated content, with its icons, is still what ends up
            // in dialog.defaultContent.
            if(permissionInfo.warningContent == null) {
                // 如果用户没有配置content，使用默认值进行填充
                permissionInfo.warningContent = tempContent;
            }

            // 取自定义的Dialog
            dialog = permissionInfo.warningContent == null ? null
                    : permissionInfo.warningContent.dialog;

            // Only a default dialog gets setMode and setContent; a custom one from
            // warningContent.dialog is used as supplied.
            if(dialog == null) {
                // 如果用户没有配置Dialog，使用默认的dialog
                dialog = new PmsWarningDialog();
                ((PmsWarningDialog) dialog).setMode(type);
                ((PmsWarningDialog) dialog).setContent(permissionInfo.warningContent);
            }

            dialog.listener = listener;
            // The same as the setting dialog: defaultContent is always the freshly built warning text,
            // and it is set after setContent received permissionInfo.warningContent.
            dialog.defaultContent = tempContent;
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(dialog, tag);
            transaction.commitAllowingStateLoss();

            // Runs after the commit. Each entry of getPermissions is reported as denied with the
            // action type and the "warning_dialog" kind, and an entry listed twice is reported
            // twice.
            if(permissionInfo.getPermissions() != null && permissionInfo.getPermissions().length > 0) {
                for(String strPermission : permissionInfo.getPermissions()) {
                    PermissionStatistics.reportDenied(activity, "", strPermission,
                            type, "warning_dialog");
                }
            }
        } catch (Throwable e) {
            // Failures are only printed, and no listener method is called.
            e.printStackTrace();
        }
    }
}
