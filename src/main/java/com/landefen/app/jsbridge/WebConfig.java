package com.landefen.app.jsbridge;

import android.os.Parcel;
import android.os.Parcelable;

import com.landefen.app.os.ActivityMonitor;
import com.landefen.app.support.annotation.WebConfigMarker;

/**
 * Display options for a web page, passed around as a Parcelable.
 */
@WebConfigMarker
public class WebConfig implements Parcelable {

    /**
     * create a config with default values.
     *
     * @return builder
     */
    public static WebConfig create() {
        // Same as the no-arg constructor; all fields keep their declared defaults.
        return new WebConfig();
    }

    /**
     * Is immersive support for head.
     *
     * @param webConfig target web config
     * @return true if the config is null or the immersive status bar is enabled.
     */
    public static boolean isImmersiveStatusBar(WebConfig webConfig) {
        // A null config counts as immersive, matching the field default of true.
        return webConfig == null || webConfig.immersiveStatusBar;
    }

    /**
     * Is the use of the Status Bar for bold font color.
     *
     * @param webConfig target web config
     * @return true if the config is null or the dark status bar font is enabled.
     */
    public static boolean isStatusBarFontDark(WebConfig webConfig) {
        // A null config reports a dark font, although a new config defaults to false.
        return webConfig == null || webConfig.statusBarFontDark;
    }

    public WebConfig() {
    }

    /**
     * set whether common params are appended.
     *
     * @param appendCommonParams true or false (default is true)
     * @return builder
     */
    public WebConfig setAppendCommonParams(boolean appendCommonParams) {
        this.appendCommonParams = appendCommonParams;
        return this;
    }

    /**
     * set whether the page title is set automatically.
     *
     * @param autoTitle true or false (default is false)
     * @return builder
     */
    public WebConfig setAutoTitle(boolean autoTitle) {
        this.autoTitle = autoTitle;
        return this;
    }

    /**
     * forbid system long click on web page.
     *
     * @param forbidSysLongClick true or false (default is true)
     * @return builder
     */
    public WebConfig setForbidSysLongClick(boolean forbidSysLongClick) {
        this.forbidSysLongClick = forbidSysLongClick;
        return this;
    }

    /**
     * set web view header.
     *
     * @param header default is null.
     * @return builder
     */
    public WebConfig setHeader(String header) {
        this.header = header;
        return this;
    }

    /**
     * set immersive support for head.
     *
     * @param immersiveStatusBar true or false (default is true)
     * @return builder
     */
    public WebConfig setImmersiveStatusBar(boolean immersiveStatusBar) {
        this.immersiveStatusBar = immersiveStatusBar;
        return this;
    }

    /**
     * set show title bar.
     *
     * @param showTitleBar true or false (default is false)
     * @return builder
     */
    public WebConfig setShowTitleBar(boolean showTitleBar) {
        this.showTitleBar = showTitleBar;
        return this;
    }

    /**
     * set the status bar color.
     *
     * @param statusBarColor default is "#ffffff"
     * @return builder
     */
    public WebConfig setStatusBarColor(String statusBarColor) {
        this.statusBarColor = statusBarColor;
        return this;
    }

    /**
     * set the use of the Status Bar for bold font color.
     *
     * @param statusBarFontDark true or false (default is false)
     * @return builder
     */
    public WebConfig setStatusBarFontDark(boolean statusBarFontDark) {
        this.statusBarFontDark = statusBarFontDark;
        return this;
    }

    /**
     * set page title.
     *
     * @param title default is "".
     * @see #setAutoTitle(boolean)
     * @return builder
     */
    public WebConfig setTitle(String title) {
        this.title = title;
        return this;
    }

    @Override
    public String toString() {
        return "WebConfig{" +
                "immersiveStatusBar=" + immersiveStatusBar +
                ", statusBarColor=" + statusBarColor +
                ", statusBarFontDark=" + statusBarFontDark +
                ", showTitleBar=" + showTitleBar +
                ", title='" + title + '\'' +
                ", forbidSysLongClick=" + forbidSysLongClick +
                ", addCommonParams=" + appendCommonParams +
                ", header=" + header +
                '}';
    }

    /**
     * The order of writes must match the Parcel constructor read for read. Booleans go as single
     * bytes, 1 for true and 0 for false.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeByte((byte) (this.immersiveStatusBar ? 1 : 0));
        parcel.writeString(this.statusBarColor);
        parcel.writeByte((byte) (statusBarFontDark ? 1 : 0));
        parcel.writeByte((byte) (this.showTitleBar ? 1 : 0));
        parcel.writeString(this.title);
        parcel.writeByte((byte) (this.autoTitle ? 1 : 0));
        parcel.writeByte((byte) (this.forbidSysLongClick ? 1 : 0));
        parcel.writeByte((byte) (this.appendCommonParams ? 1 : 0));
        parcel.writeString(this.header);
    }

    /**
     * set page title from a string resource.
     *
     * @param title string resource id
     * @see #setAutoTitle(boolean)
     * @return builder
     */
    public WebConfig setTitle(int title) {
        // Resolves the resource through the global context from ActivityMonitor, which must be
        // available when this is called.
        this.title = ActivityMonitor.getContext().getString(title);
        return this;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any nonzero byte reads as true.
     */
    protected WebConfig(Parcel in) {
        this.immersiveStatusBar = in.readByte() != 0;
        this.statusBarColor = in.readString();
        this.statusBarFontDark = in.readByte() != 0;
        this.showTitleBar = in.readByte() != 0;
        this.title = in.readString();
        this.autoTitle = in.readByte() != 0;
        this.forbidSysLongClick = in.readByte() != 0;
        this.appendCommonParams = in.readByte() != 0;
        this.header = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WebConfig> CREATOR = new Creator<WebConfig>() {
        @Override
        public WebConfig createFromParcel(Parcel in) {
            return new WebConfig(in);
        }

        @Override
        public WebConfig[] newArray(int size) {
            return new WebConfig[size];
        }
    };

    public boolean immersiveStatusBar = true;
    public String statusBarColor = "#ffffff";
    public boolean statusBarFontDark = false;
    public boolean showTitleBar = false;
    public String title = "";
    public boolean autoTitle = false;
    public boolean forbidSysLongClick = true;
    public boolean appendCommonParams = true;

    /**
     * Null by default and, unlike the other string fields, has no non-null initial value.
     */
    public String header;
}
