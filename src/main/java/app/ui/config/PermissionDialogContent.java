/*
 * Holds the title, message, optional top and bottom icons and the dialog instance for a permission
 * dialog, extending DialogStyleConfig.
 */
package app.ui.config;

import android.graphics.drawable.Drawable;

import com.galdetix.permissionsdk.ui.dialog.AbstractPmsDialog;

public class PermissionDialogContent extends DialogStyleConfig {
    /**
     * 弹窗标题
     */
    public String title;

    /**
     * 弹窗提示内容
     */
    public String message;

    /**
     * 弹窗顶部icon
     */
    public Drawable topIcon;

    /**
     * 弹窗底部icon
     */
    public Drawable bottomIcon;

    /**
     * 弹框
     */
    public AbstractPmsDialog dialog;
}
