/*
 * An immutable value object: its eight fields are set once in the constructor and read through
 * getters. Nothing checks what is passed in.
 */
package com.jaltetor.commonlib.bean;

/**
 * The update information handed to the host app's callbacks (a copy of the SDK's own response).
 */
public class UpgradeResponse {
    /**
     * The only boolean; every other value, the size included, is kept as the text it was given.
     */
    private final boolean disableBackKey;
    private final String packname;
    private final String updatelog;
    private final String version;
    private final String userVersion;
    private final String downurl;
    /**
     * Kept as a String, so callers parse it themselves; no unit is fixed here.
     */
    private final String filesize;
    private final String newChannel;

    /**
     * Arguments come in field order. Seven of them are Strings, so the compiler won't catch two of
     * them swapped.
     */
    public UpgradeResponse(boolean disableBackKey, String packname, String updatelog, String version,
                           String userVersion, String downurl, String filesize, String newChannel) {
        this.disableBackKey = disableBackKey;
        this.packname = packname;
        this.updatelog = updatelog;
        this.version = version;
        this.userVersion = userVersion;
        this.downurl = downurl;
        this.filesize = filesize;
        this.newChannel = newChannel;
    }

    public boolean isDisableBackKey() {
        return disableBackKey;
    }

    public String getPackname() {
        return packname;
    }

    public String getUpdatelog() {
        return updatelog;
    }

    public String getVersion() {
        return version;
    }

    public String getUserVersion() {
        return userVersion;
    }

    public String getDownurl() {
        return downurl;
    }

    public String getFilesize() {
        return filesize;
    }

    public String getNewChannel() {
        return newChannel;
    }
}
