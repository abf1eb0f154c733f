/*
 * Central entry point for runtime permission requests and the first-launch privacy consent dialog,
 * built on EPermission. Each request method fills a library PermissionInfo (permissions, necessary
 * flag, optional dialogs) and hands it to requestPermission. For the phone-state type,
 * requestPermission overlays an explanation view on the activity while the request is pending, and
 * it turns the library result into one onGranted or onDenied call. checkAndShowPrivacyDialog
 * builds the consent dialog from string resources. On agreement it stores acceptance, runs
 * AppInitializer and reports success; an acceptance already stored skips the dialog.
 */
package com.landefen.app.permission;

import android.Manifest;
import android.app.Application;
import android.content.res.Resources;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.landefen.app.R;
import com.landefen.app.jsbridge.BridgeWebActivity;
import com.landefen.app.jsbridge.WebConfig;
import com.landefen.app.library.util.ActivityUtils;
import com.landefen.app.library.util.MmkvUtils;
import com.landefen.app.os.ActivityMonitor;
import com.landefen.app.os.AppInitializer;
import com.landefen.app.os.PrivacyStore;
import app.ui.config.PermissionDialogConfig;
import app.ui.config.PermissionDialogContent;

import com.galdetix.epermission.EPermission;
import com.galdetix.epermission.callback.PermissionCallback;
import com.galdetix.permissionsdk.bean.PermissionInfo;
import com.galdetix.permissionsdk.bean.PermissionItem;
import com.galdetix.permissionsdk.bean.PrivacyConfig;
import com.galdetix.permissionsdk.listener.OnConfirmClickListener;
import com.galdetix.permissionsdk.listener.OnPrivacyCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * The explicit import makes PermissionInfo here the library bean, not the class of that name in
 * this package. Of the type constants, only TYPE_PHONE_STATE changes behaviour, through the
 * overlay. The deprecation suppression covers Html.fromHtml(String) and
 * Resources.getDrawable(int).
 */
@SuppressWarnings("deprecation")
public class PermissionHelper {

    // SP 中判断第一次启动 sp key
    private static final String FIRST_START_KEY = "p_first_start";

    // 存储权限分组
    public static final int TYPE_STORAGE = 1;

    // 摄像头权限分组
    public static final int TYPE_CAMERA = 2;

    // 手机状态权限
    public static final int TYPE_PHONE_STATE = 3;

    // 摄像头权限列表数组
    public static final String[] CAMERA_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA
    };

    // 存储权限列表数组
    public static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    // 手机状态权限
    public static final String[] PHONE_STATE_PERMISSIONS = new String[]{
            Manifest.permission.READ_PHONE_STATE
    };

    /**
     * Adds a full-size overlay inflated from layout_permission_add onto the activity's content
     * FrameLayout. removePermissionAddView finds it later by the fl_permission_add_view id, so
     * that id must sit on the inflated root view.
     */
    private static void showPermissionAddView(FragmentActivity activity, int type) {
        if (ActivityUtils.isActivityInvalid(activity)) {
            return;
        }

        Window window = activity.getWindow();
        if (window == null) {
            return;
        }

        View decorView = window.getDecorView();
        if (decorView == null) {
            return;
        }
        // If the content view is not a FrameLayout, no overlay is added.
        View contentView = decorView.findViewById(android.R.id.content);
        if (contentView instanceof FrameLayout) {
            FrameLayout frameLayout = (FrameLayout) contentView;
            LayoutInflater inflater = LayoutInflater.from(activity);
            View permissionAddView = inflater.inflate(R.layout.layout_permission_add, frameLayout, false);
            ImageView addImageView = permissionAddView.findViewById(R.id.iv_add);
            TextView titleView = permissionAddView.findViewById(R.id.tv_title);
            TextView descView = permissionAddView.findViewById(R.id.tv_desc);

            int addIcon = 0;
            String title = null;
            String desc = null;
            switch (type) {
                case TYPE_PHONE_STATE:
                {
                    addIcon = R.drawable.pms_icon_phone;
                    title = "设备信息";
                    desc = "我们会收集、使用设备标识信息（IMEI 、OAID、Mac等），以保障软件服务的安全运营及效率、完成广告和信息的推送及统计";
                    break;
                }
                default: {
                    break;
                }
            }

            // For any type other than TYPE_PHONE_STATE, all three values keep their defaults, so
            // the view is inflated but never attached.
            if (addIcon != 0 && title != null && desc != null) {
                addImageView.setImageResource(addIcon);
                titleView.setText(title);
                descView.setText(desc);
                frameLayout.addView(permissionAddView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            }
        }
    }

    /**
     * Repeats the lookups of showPermissionAddView and removes the first view found with the
     * overlay id. Nothing happens when no overlay is attached.
     */
    private static void removePermissionAddView(FragmentActivity activity) {
        if (ActivityUtils.isActivityInvalid(activity)) {
            return;
        }

        Window window = activity.getWindow();
        if (window == null) {
            return;
        }

        View decorView = window.getDecorView();
        if (decorView == null) {
            return;
        }
        View contentView = decorView.findViewById(android.R.id.content);
        if (contentView instanceof FrameLayout) {
            View permissionAddView = contentView.findViewById(R.id.fl_permission_add_view);
            if (permissionAddView == null) {
                return;
            }
            FrameLayout frameLayout = (FrameLayout) contentView;
            frameLayout.removeView(permissionAddView);
        }
    }

    /**
     * Both checks go through the context held by ActivityMonitor, so they need no activity.
     */
    public static boolean isCameraGranted() {
        return EPermission.checkPermission(ActivityMonitor.getContext(), CAMERA_PERMISSIONS);
    }

    public static boolean isStorageGranted() {
        return EPermission.checkPermission(ActivityMonitor.getContext(), STORAGE_PERMISSIONS);
    }

    /**
     * Requests READ_PHONE_STATE as necessary, without library dialogs. A fresh one-element array
     * is built, and the phone-state type makes requestPermission show the explanation overlay. A
     * null callback is dropped later, inside requestPermission.
     */
    public static void requestPhoneStatePermission(FragmentActivity activity, final PermissionCallback callback) {
        if (ActivityUtils.isActivityInvalid(activity)) {
            return;
        }

        PermissionInfo permissionInfo = new PermissionInfo();
        permissionInfo.permissions = new String[]{PHONE_STATE_PERMISSIONS[0]};
        permissionInfo.necessary = true;
        permissionInfo.showDialog = false;

        requestPermission(activity, permissionInfo, callback, TYPE_PHONE_STATE);
    }

    public static void requestPhoneStateOnFirstStart(FragmentActivity activity) {
        // A missing value counts as a first start.
        boolean isFirstStart = MmkvUtils.getDefaultBoolean(FIRST_START_KEY, true);

        if (!isFirstStart) {
            return;
        }

        // The flag is cleared before the request is made. The request therefore runs at most once
        // while the stored flag persists, even if this attempt never completes. Its result is
        // ignored.
        MmkvUtils.putDefaultBoolean(FIRST_START_KEY, false);
        PermissionHelper.requestPhoneStatePermission(activity, new PermissionCallback() {
            @Override
            public void onGranted(List<String> grantList, List<String> autoGrantList) {
                // do nothing
            }

            @Override
            public void onDenied(List<String> deniedList) {
                // do nothing
            }
        });
    }

    /**
     * Needs a valid activity, a non-null callback and a non-null permission; otherwise it returns
     * without calling the callback. Of the library's results, only the denied array is examined.
     * onGranted is reported whenever no denied entry matches this request, including when denied
     * is null or empty. Both callbacks receive null lists.
     */
    public static void requestPermission(final FragmentActivity activity, final PermissionInfo permission, final PermissionCallback callback, int type) {
        if (ActivityUtils.isActivityInvalid(activity)) {
            return;
        }

        if (null == callback || null == permission) {
            return;
        }

        if (type == TYPE_PHONE_STATE) {
            showPermissionAddView(activity, type);
        }

        EPermission.requestPermission(activity, (granted, denied, necessaryGranted) -> {
            // The overlay is removed as soon as any result arrives, granted or denied.
            if (type == TYPE_PHONE_STATE) {
                removePermissionAddView(activity);
            }
            if (null != denied && denied.length > 0) {
                for (PermissionInfo deniedPermission : denied) {
                    String[] deniedPermissions = deniedPermission.permissions;
                    // && binds tighter than ||, so an entry matches in one of two cases. Either
                    // its permissions array is the very same instance as the request's (a
                    // reference test, not a content test), or its non-empty permissionName equals
                    // the request's. Example: an entry holding a different array with equal
                    // contents and no name does not match.
                    if(deniedPermissions != null && permission.permissions == deniedPermissions
                            || !TextUtils.isEmpty(deniedPermission.permissionName) && deniedPermission.permissionName.equals(permission.permissionName)) {
                        // Stops at the first match, so onDenied is called at most once and
                        // onGranted is skipped.
                        callback.onDenied(null);
                        return;
                    }
                }
            }
            callback.onGranted(null, null);
        }, permission);
    }

    /**
     * The callback is not null-checked here, so callers must pass a non-null one.
     */
    private static void invokeSuccess(PermissionCallback callback) {
        callback.onGranted(null, null);
    }

    /**
     * Requests CAMERA as a necessary permission with library dialogs turned on. It supplies two
     * contents: a retention warning shown through CustomPermissionWarningDialog, and a settings
     * prompt. Texts come from string resources with the app-name placeholder replaced.
     */
    public static void requestCameraPermission(final FragmentActivity activity, final PermissionCallback callback) {
        if (ActivityUtils.isActivityInvalid(activity)) {
            return;
        }

        if (null == callback) {
            return;
        }

        PermissionInfo permissionInfo = new PermissionInfo();
        // The shared CAMERA_PERMISSIONS array itself is stored, not a copy, so an entry returned
        // with that same instance passes the identity test in requestPermission.
        permissionInfo.permissions = CAMERA_PERMISSIONS;
        permissionInfo.necessary = true;
        permissionInfo.showDialog = true;

        PermissionDialogContent retentionDialogContent = new PermissionDialogContent();
        // The placeholder is read once and used for all three replaced texts.
        String appNameHolder = ActivityMonitor.getContext().getString(R.string.permission_appname_holder);
        retentionDialogContent.mainTitle = ActivityMonitor.getContext().getString(R.string.permission_camera_retention_subtitle);
        retentionDialogContent.message = replaceAppName(ActivityMonitor.getContext().getString(R.string.permission_camera_retention_content), appNameHolder);
        retentionDialogContent.bottomIcon = ContextCompat.getDrawable(activity, R.drawable.bg_permission_camera);

        final CustomPermissionWarningDialog warningDialog = new CustomPermissionWarningDialog();
        warningDialog.setUiConfig(retentionDialogContent);
        // Only the negative click acts. It dismisses with state loss allowed, so the call does not
        // throw after the activity has saved its state. It then reports denial even when the
        // dialog was already gone.
        warningDialog.setListener(new OnConfirmClickListener() {

            @Override
            public void onPositiveClick(View v) {
            }

            @Override
            public void onNegativeClick(View v) {
                if (!ActivityUtils.isActivityInvalid(activity) && warningDialog.isShowing()) {
                    warningDialog.dismissAllowingStateLoss();
                }
                callback.onDenied(null);
            }
        });

        // The dialog is attached to the content it renders.
        retentionDialogContent.dialog = warningDialog;

        permissionInfo.warningContent = retentionDialogContent;

        PermissionDialogContent settingDialogContent = new PermissionDialogContent();

        settingDialogContent.mainTitle = ActivityMonitor.getContext().getString(R.string.permission_title);
        settingDialogContent.title = replaceAppName(ActivityMonitor.getContext().getString(R.string.permission_camera_setting_subtitle), appNameHolder);
        settingDialogContent.message = replaceAppName(ActivityMonitor.getContext().getString(R.string.permission_camera_setting_content), appNameHolder);

        permissionInfo.settingContent = settingDialogContent;

        requestPermission(activity, permissionInfo, callback, TYPE_CAMERA);
    }

    /**
     * Requests both storage permissions as necessary, without dialogs. A new array is built from
     * the constant, so the identity test in requestPermission matches only if the library hands
     * back this same array.
     */
    public static void requestStoragePermission(FragmentActivity activity, final PermissionCallback callback) {
        if (ActivityUtils.isActivityInvalid(activity)) {
            return;
        }

        PermissionInfo permissionInfo = new PermissionInfo();
        permissionInfo.permissions = new String[]{
                STORAGE_PERMISSIONS[0],
                STORAGE_PERMISSIONS[1]
        };
        permissionInfo.necessary = true;
        permissionInfo.showDialog = false;

        requestPermission(activity, permissionInfo, callback, TYPE_STORAGE);
    }

    /**
     * replaceAll treats the placeholder as a regular expression and the app name as a replacement
     * pattern, so characters such as $ or brackets in either change the result. Example: with
     * placeholder "NAME" and app name "Paint", "NAME needs the camera" becomes "Paint needs the
     * camera". Empty content or an empty placeholder returns the content unchanged.
     */
    private static String replaceAppName(String content, String placeHolder) {
        String realContent = content;
        if (!TextUtils.isEmpty(realContent)
                && !TextUtils.isEmpty(placeHolder)) {
            realContent = realContent.replaceAll(placeHolder, ActivityMonitor.getContext().getString(R.string.app_name));
        }

        return realContent;
    }

    /**
     * Collects the policy texts from resources into the local PolicyInfo. The body resource is
     * formatted with the same name twice, parsed as HTML and flattened with String.valueOf, so
     * only plain text is kept and spans are dropped. showPrivacyDialog copies only some of these
     * fields, and both links stay null.
     */
    private static PolicyInfo createPolicyInfo() {
        PolicyInfo policyInfo = new PolicyInfo();
        policyInfo.title = ActivityMonitor.getContext().getString(R.string.policy_title);
        policyInfo.text = String.valueOf(Html.fromHtml(ActivityMonitor.getContext().getString(R.string.policy_content_new, "智能画图王","智能画图王")));
        policyInfo.replaceHolder = ActivityMonitor.getContext().getString(R.string.policy_replace_holder);
        policyInfo.privacyPolicyText = ActivityMonitor.getContext().getString(R.string.policy_privacy_text);
        policyInfo.userAgreementText = ActivityMonitor.getContext().getString(R.string.policy_user_agreement_text);
        policyInfo.teenagerText = ActivityMonitor.getContext().getString(R.string.policy_youth_privacy_text);
        policyInfo.privacySummaryText = ActivityMonitor.getContext().getString(R.string.policy_summary_text);
        policyInfo.privacyPolicyLink = null;
        policyInfo.userAgreementLink = null;
        policyInfo.retentionText = ActivityMonitor.getContext().getString(R.string.policy_retention_text);
        policyInfo.appNameHolder = ActivityMonitor.getContext().getString(R.string.policy_appname_holder);
        policyInfo.supplementText = ActivityMonitor.getContext().getString(R.string.policy_request_permission);

        return policyInfo;
    }

    /**
     * Each open method starts BridgeWebActivity on a fixed document address, with a title bar, a
     * title resource and no common parameters appended.
     */
    public static void openPrivacyPolicy()  {
        String url = "https://docs.example/agreement/p_13/agree_245.html";
        BridgeWebActivity.start(url, WebConfig.create()
                .setShowTitleBar(true)
                .setTitle(R.string.str_user_secret)
                .setAppendCommonParams(false));
    }

    /**
     * Private, unlike the other three open methods; it is reached only from the dialog's summary
     * click.
     */
    private static void openPrivacySummary() {
        String url = "https://docs.example/agreement/p_13/agree_250.html";
        BridgeWebActivity.start(url, WebConfig.create()
                .setShowTitleBar(true)
                .setTitle(R.string.str_summary_secret)
                .setAppendCommonParams(false));
    }

    public static void openUserAgreement() {
        String url = "https://docs.example/agreement/p_13/agree_246.html";
        BridgeWebActivity.start(url, WebConfig.create()
                .setShowTitleBar(true)
                .setTitle(R.string.str_user_agree)
                .setAppendCommonParams(false));
    }

    public static void openTeenagerPolicy() {
        String url = "https://docs.example/agreement/p_13/agree_249.html";
        BridgeWebActivity.start(url, WebConfig.create()
                .setShowTitleBar(true)
                .setTitle(R.string.str_youth_user_secret)
                .setAppendCommonParams(false));
    }

    /**
     * When acceptance is already stored, it reports success at once without a dialog. Otherwise it
     * builds the main consent config and a retention config that reuses the same titles and link
     * texts, then lets EPermission show them with forceShow set. Only onPrivacyAndProtocolAgreed
     * completes the flow.
     */
    private static void showPrivacyDialog(final FragmentActivity activity, final PermissionCallback callback) {
        if (ActivityUtils.isActivityInvalid(activity)) {
            return;
        }

        if (PrivacyStore.isPrivacyAccepted()) {
            invokeSuccess(callback);
            return;
        }

        PolicyInfo policyInfo = PermissionHelper.createPolicyInfo();
        PrivacyConfig config = new PrivacyConfig();
        PermissionDialogConfig uiConfig = new PermissionDialogConfig();
        uiConfig.mainTitle = policyInfo.title;
        uiConfig.text = policyInfo.text;
        uiConfig.placeholder = policyInfo.replaceHolder;
        uiConfig.privacyPolicyText = policyInfo.privacyPolicyText;
        uiConfig.userAgreementText = policyInfo.userAgreementText;
        uiConfig.supplementText = policyInfo.supplementText;
        uiConfig.minorProtectionText = policyInfo.teenagerText;
        uiConfig.privacySummaryText = policyInfo.privacySummaryText;

        final CleanPmsPrivacyDialog dialog = new CleanPmsPrivacyDialog();
        // The phrase must match the dialog's content text character for character, or
        // CleanPmsPrivacyDialog leaves it unstyled.
        dialog.setBoldText("请您阅读并同意《隐私政策》、《用户协议》与《青少年个人信息保护协议》,我们也向您提供《隐私协议摘要》");
        dialog.setUiConfig(uiConfig);
        // The config and the dialog point at each other, and setPrivacyConfig below also gives the
        // dialog the whole config.
        uiConfig.dialog = dialog;

        uiConfig.checked = true;
        Resources resources = activity.getResources();
        // Without resources, the permission list and both button labels stay unset.
        if (resources != null) {
            ArrayList<PermissionItem> permissionList = new ArrayList<>(3);
            PermissionItem storage = new PermissionItem();
            storage.description = resources.getString(R.string.policy_storage_des);
            storage.name = resources.getString(R.string.policy_storage_name);
            storage.icon = resources.getDrawable(R.drawable.pms_icon_storage);
            permissionList.add(storage);
            // The list is attached before the second item is added. Since the same list object is
            // shared, the config still ends up with both items.
            uiConfig.permissionList = permissionList;

            PermissionItem phoneState = new PermissionItem();
            phoneState.description = resources.getString(R.string.policy_phone_des);
            phoneState.name = resources.getString(R.string.policy_phone_name);
            phoneState.icon = resources.getDrawable(R.drawable.pms_icon_phone);
            permissionList.add(phoneState);

            uiConfig.negativeText = resources.getString(R.string.policy_disagree);
            uiConfig.positiveText = resources.getString(R.string.policy_agree);
        }
        PermissionDialogConfig warningUiConfig = new PermissionDialogConfig();
        warningUiConfig.mainTitle = policyInfo.title;
        warningUiConfig.text = policyInfo.retentionText;
        warningUiConfig.placeholder = policyInfo.replaceHolder;
        warningUiConfig.privacyPolicyText = policyInfo.privacyPolicyText;
        warningUiConfig.userAgreementText = policyInfo.userAgreementText;
        warningUiConfig.privacySummaryText = policyInfo.privacySummaryText;

        config.privacyUIConfig = uiConfig;
        config.privacyWarningUIConfig = warningUiConfig;
        config.userFromUpdateShow = false;
        config.forceShow = true;
        dialog.setPrivacyConfig(config);
        EPermission.checkAndShowPrivacyDialogIfNeed(activity, config, new OnPrivacyCallback() {
            @Override
            public void onError() {
                // do nothing
            }

            @Override
            public void onAgreeClick() {
                // do nothing
            }

            @Override
            public void onDisagreeClick() {
                // Disagreeing finishes the activity and never calls the callback.
                if (ActivityUtils.isActivityInvalid(activity)) {
                    return;
                }
                activity.finish();
            }

            @Override
            public void onUserProtocolClick() {
                if (!ActivityUtils.isActivityInvalid(activity)) {
                    PermissionHelper.openUserAgreement();
                }

            }

            @Override
            public void onPrivacyPolicyClick() {
                if (!ActivityUtils.isActivityInvalid(activity)) {
                    PermissionHelper.openPrivacyPolicy();
                }

            }

            @Override
            public void onTeenagerProtocolClick() {
                if (!ActivityUtils.isActivityInvalid(activity)) {
                    PermissionHelper.openTeenagerPolicy();
                }

            }

            @Override
            public void onPrivacySummaryClick() {
                if (!ActivityUtils.isActivityInvalid(activity)) {
                    PermissionHelper.openPrivacySummary();
                }

            }

            @Override
            public void onPrivacyAndProtocolAgreed() {
                // The acceptance flag is stored first. AppInitializer then runs with the context
                // cast to Application, which must therefore be the Application object, and only
                // after that is the caller told.
                PrivacyStore.setPrivacyAccepted(true);
                AppInitializer.init((Application) ActivityMonitor.getContext());
                invokeSuccess(callback);

            }
        });
    }

    /**
     * Entry point for the consent flow. Without an activity, the callback gets immediate success
     * when it is non-null. Exceptions thrown synchronously while building or showing the dialog
     * are printed and swallowed, and no callback follows.
     */
    public static void checkAndShowPrivacyDialog(final FragmentActivity activity, final PermissionCallback callback) {
        if (activity == null) {
            if (callback != null) {
                callback.onGranted(null, null);
            }
            return;
        }

        try {
            showPrivacyDialog(activity, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
