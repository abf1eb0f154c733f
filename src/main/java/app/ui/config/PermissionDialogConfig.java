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
     * 补充文案
     */
    public String supplementText;

    /**
     * 隐私政策链接 (tab dialog)
     */
    public String privacyUrl;

    /**
     * 用户协议链接 (tab dialog)
     */
    public String agreementUrl;

    /**
     * 功能开关集合 (tab dialog)
     */
    public List<FunctionItem> functionList;

    /**
     * 权限描述集合
     */
    public List<PermissionItem> permissionList;

    /**
     * 主题色 (tab dialog: indicator, selected tab text, function item border)
     */
    public int themeColor;

    /**
     * 弹框
     */
    public AbstractPmsDialog dialog;
}
