/*
 * Produces the clickable consent text for the privacy dialog. buildPrivacyText formats a string
 * resource with the app name from getAppName and can take custom text and labels from a
 * PermissionDialogConfig. It fills up to four placeholders in a fixed order and marks each label
 * found with a PrivacyClickableSpan carrying an id from 0 to 3 and the link color. Failures are
 * caught and printed, so callers get a builder back, possibly empty.
 */
package app.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import app.ui.config.PermissionDialogConfig;
import com.galdetix.permissionsdk.callback.InnerPrivacyCallback;
import com.galdetix.permissionsdk.listener.OnConfirmClickListener;
import com.galdetix.permissionsdk.ui.dialog.PrivacyClickableSpan;

public class PrivacyTextHelper {
    private static final String PRIVACY_POLICY_LABEL = "《Example隐私政策》";
    private static final String USER_AGREEMENT_LABEL = "《用户协议》";
    private static final String MINOR_PROTECTION_LABEL = "《青少年信息保护协议》";
    private static final String PRIVACY_SUMMARY_LABEL = "《隐私政策摘要》";
    private static final String PLACEHOLDER = "#HOLDER#";

    /**
     * Reads the app's label from the package manager; returns null for a null context, an empty
     * package name or any lookup failure.
     */
    public static String getAppName(Context context) {
        if (context == null) {
            return null;
        }

        String appName = null;
        String packageName = context.getPackageName();
        if (!TextUtils.isEmpty(packageName)) {
            try {
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
                appName = String.valueOf(packageManager.getApplicationLabel(info));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return appName;
    }

    /**
     * strId is formatted with three arguments, each the app name, and a null name is formatted as
     * "null". Spans get the listener only when it is an InnerPrivacyCallback; otherwise they
     * receive null.
     */
    public static SpannableStringBuilder buildPrivacyText(Context context, int strId, PermissionDialogConfig privacyDialogConfig, OnConfirmClickListener listener) {
        SpannableStringBuilder spannableBuild = new SpannableStringBuilder();
        // A null context gives an empty builder with no spans.
        if (context == null) {
            return spannableBuild;
        }

        InnerPrivacyCallback callback = null;
        if (listener instanceof InnerPrivacyCallback) {
            callback = (InnerPrivacyCallback) listener;
        }
        try {
            // 应用名称
            String appName = getAppName(context);
            // 原文本
            String text = context.getString(strId, appName, appName, appName);
            // 隐私政策
            String privacyPolicy = PRIVACY_POLICY_LABEL;
            // 用户协议
            String userAgreement = USER_AGREEMENT_LABEL;
            // 青少年信息保护协议
            String minorProtection = MINOR_PROTECTION_LABEL;
            // 隐私政策摘要
            String privacySummary = PRIVACY_SUMMARY_LABEL;
            // 占位符
            String placeholder = PLACEHOLDER;
            // 链接文本颜色
            int linkColor = Color.parseColor("#3097FD");
            if (privacyDialogConfig != null) {
                // 文本
                if (!TextUtils.isEmpty(privacyDialogConfig.text) && !TextUtils.isEmpty(privacyDialogConfig.placeholder)) {
                    text = privacyDialogConfig.text;
                    placeholder = privacyDialogConfig.placeholder;
                }

                // 颜色
                if (privacyDialogConfig.linkColor != 0) {
                    linkColor = privacyDialogConfig.linkColor;
                }

                // 隐私政策
                if (!TextUtils.isEmpty(privacyDialogConfig.privacyPolicyText)) {
                    privacyPolicy = privacyDialogConfig.privacyPolicyText;
                }

                // 用户协议
                if (!TextUtils.isEmpty(privacyDialogConfig.userAgreementText)) {
                    userAgreement = privacyDialogConfig.userAgreementText;
                }

                // 青少年信息保护协议
                if (!TextUtils.isEmpty(privacyDialogConfig.minorProtectionText)) {
                    minorProtection = privacyDialogConfig.minorProtectionText;
                }

                // 隐私政策摘要
                if (!TextUtils.isEmpty(privacyDialogConfig.privacySummaryText)) {
                    privacySummary = privacyDialogConfig.privacySummaryText;
                }
            }

            // Placeholders are filled in order: the first becomes the privacy policy label, the
            // second the user agreement, then minor protection, then summary. With two
            // placeholders only the first two labels are inserted, and the later lookups find -1
            // unless that label text is already present.
            if (text.indexOf(placeholder) != -1) {
                // replaceFirst reads the placeholder as a regular expression and the label as a
                // replacement pattern, so '$' or '\' in custom values change the result.
                text = text.replaceFirst(placeholder, privacyPolicy);
            }
            // indexOf returns the first occurrence in the whole text, so if the label text also
            // appears earlier, the span is placed there.
            int privacyPolicyStart = text.indexOf(privacyPolicy);

            if (text.indexOf(placeholder) != -1) {
                text = text.replaceFirst(placeholder, userAgreement);
            }
            // Each replacement takes the first remaining placeholder, which lies to the right of
            // the earlier ones, so start positions recorded earlier stay valid when later labels
            // change the length.
            int userAgreementStart = text.indexOf(userAgreement);


            if (text.indexOf(placeholder) != -1) {
                text = text.replaceFirst(placeholder, minorProtection);
            }
            int minorProtectionStart = text.indexOf(minorProtection);


            if (text.indexOf(placeholder) != -1) {
                text = text.replaceFirst(placeholder, privacySummary);
            }
            int privacySummaryStart = text.indexOf(privacySummary);


            spannableBuild.append(text);

            // Span ids are 0 policy, 1 user agreement, 2 minor protection and 3 summary; each span
            // ends at its start plus the label's length, and EXCLUSIVE_EXCLUSIVE keeps text
            // inserted at the edges out of the link.
            if (privacyPolicyStart != -1) {
                spannableBuild.setSpan(new PrivacyClickableSpan(0, linkColor, callback), privacyPolicyStart, privacyPolicyStart + privacyPolicy.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (userAgreementStart != -1) {
                spannableBuild.setSpan(new PrivacyClickableSpan(1, linkColor, callback), userAgreementStart, userAgreementStart + userAgreement.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (minorProtectionStart != -1) {
                spannableBuild.setSpan(new PrivacyClickableSpan(2, linkColor, callback), minorProtectionStart, minorProtectionStart + minorProtection.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (privacySummaryStart != -1) {
                spannableBuild.setSpan(new PrivacyClickableSpan(3, linkColor, callback), privacySummaryStart, privacySummaryStart + privacySummary.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } catch (Exception e) {
            // A missing resource or a bad format lands here; whatever was appended and spanned
            // before the failure is still returned.
            e.printStackTrace();
        }

        return spannableBuild;
    }
}
