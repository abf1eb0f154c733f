package app.ui.config;

/**
 * Title and button styles shared by the dialog configs. Zero colours and style resources, and
 * empty texts, keep the dialog's defaults.
 */
public class DialogStyleConfig {
    /**
     * 弹窗主标题
     */
    public String mainTitle;

    /**
     * Positive button: a zero colour or style, or empty text, keeps the default.
     */
    public String positiveText;
    public int positiveTextColor;
    public int positiveStyleRes;
    public int positiveBgColor;
    public int positiveStrokeColor;

    /**
     * Negative button, with the same zero and empty rules as the positive one.
     */
    public String negativeText;
    public int negativeTextColor;
    public int negativeStyleRes;
    public int negativeBgColor;
    public int negativeStrokeColor;
}
