package app.ui.config;

import com.galdetix.permissionsdk.bean.FunctionItem;
import com.galdetix.permissionsdk.bean.PermissionItem;
import com.galdetix.permissionsdk.ui.dialog.AbstractPmsDialog;

import java.util.List;

/**
 * Options for the privacy or permission dialog. Null or empty strings, and a zero linkColor, fall
 * back to the defaults in PrivacyTextHelper.
 */
public class PermissionDialogConfig extends DialogStyleConfig {
    /**
     * 是否勾选
     */
    public boolean checked;

    /**
     * 前面文本
     */
    public String text;

    /**
     * 占位符
     */
    public String placeholder;

    /**
     * 颜色
     */
    public int linkColor;

    /**
     * 隐私政策文案
     */
    public String privacyPolicyText;

    /**
     * 用户协议文案
     */
    public String userAgreementText;

    /**
     * 青少年协议文案
     */
    public String minorProtectionText;

    /**
     * 隐私政策摘要文案
     */
    public String privacySummaryText;

    /**
     * 标签
     */
    public String tag;

    /**
     * 隐私政策链接 (tab dialog)
     */
    public String privacyUrl;

    /**
     * 用户协议链接 (tab dialog)
     */
    public String agreementUrl;

    /**
     * 权限描述集合
     */
    public List<FunctionItem> permissionInfoList;

    /**
     * 权限描述集合
     */
    public List<PermissionItem> permissionList;

    /**
     * 弹窗类型
     */
    public int dialogType;

    /**
     * 弹框
     */
    public AbstractPmsDialog dialog;
}
