/*
 * Holds one update check result as a plain Serializable bean. It carries the full package's
 * download address, name, size and md5, the build and user-visible versions, and the update log.
 * It also carries prompt and notice settings, plus a second set of diff_ fields for an incremental
 * package. Every member is a field with a getter and setter and no logic, so values are only what
 * a caller sets. The dialog reads an instance back from an Intent extra, and its
 * is_download_return, can_ignore, isTagApkReady and isFromManualCheck values decide which buttons
 * show and which path a click takes.
 */
package com.jaltetor.upgradecore.bean;

import java.io.Serializable;

/**
 * 统一的升级信息的response
 */
public class UnityUpdateResponse implements Serializable {
    /**
     * Fixed UID so an instance written into an Intent extra can be read back; changing it, or
     * changing field types incompatibly, makes reading an already serialized instance fail with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 123456L;
    private String appkey;
    private String downurl;
    private String packname;
    private String filename;
    /**
     * Kept as text, unlike diff_filesize which is a long; the dialog passes it unparsed into
     * UpgradeResponse.
     */
    private String filesize;
    private String md5;
    private String version;      // 打包版本号
    private String user_version; // 用户可见版本号
    private String updatelog;
    private String updatetype;
    private String need_update;
    /**
     * Starts at -1 rather than 0, so an unset level can be told apart from a level that was set to
     * 0.
     */
    private int update_level = -1; //升级提示级别
    private int notice_type; //公告类型
    private String notice_num; //公告id
    /**
     * When true, the dialog skips writing the ignored version and the notice record, so a manual
     * check never leaves those records behind.
     */
    private boolean isFromManualCheck; // 是否来自手动检查更新

    private String diff_downurl;
    private String diff_file_md5;
    /**
     * Separate from diff_file_md5; no md5 value is compared anywhere in this class.
     */
    private String diff_check_merge_md5;
    private String diff_filename;
    private long diff_filesize;
    @Deprecated
    private String diff_network_type;
    @Deprecated
    private float diff_g_ceil;
    private long next_time;
    /**
     * Defaults to false and is the one field toString leaves out.
     */
    private boolean onlyWifi = false;
    /**
     * Once true, the dialog shows its download-finished view and swaps the confirm text. It also
     * stops treating is_download_return == 1 as the hand-off case.
     */
    private boolean isTagApkReady = false;//下载完成是此变量变为true

    private int is_popup;// 是否弹框
    /**
     * Compared with 1 in the dialog. With value 1 and isTagApkReady false, confirm, ignore and
     * close clicks are passed to DialogClickDispatcher instead of being handled locally.
     */
    private int is_download_return;
    /**
     * The dialog hides its ignore-version button when this is exactly 1; any other value,
     * including the default 0, leaves it shown.
     */
    private int can_ignore;
    private String new_channel;
    private String test_id;
    /**
     * Exposed both directly and through getUpdateTypeAreaUpdate; nothing in this class compares
     * updatetype against it.
     */
    public static final String UPDATE_TYPE_AREA_UPDATE = "area-update";

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDownurl() {
        return downurl;
    }

    public void setDownurl(String downurl) {
        this.downurl = downurl;
    }

    public String getPackname() {
        return packname;
    }

    public void setPackname(String packname) {
        this.packname = packname;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getFilesize() {
        return filesize;
    }

    public void setFilesize(String filesize) {
        this.filesize = filesize;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getUser_version() {
        return user_version;
    }

    public void setUser_version(String user_version) {
        this.user_version = user_version;
    }

    public String getUpdatelog() {
        return updatelog;
    }

    public void setUpdatelog(String updatelog) {
        this.updatelog = updatelog;
    }

    public String getAppkey() {
        return appkey;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public long getNext_time() {
        return next_time;
    }

    public void setNext_time(long next_time) {
        this.next_time = next_time;
    }

    /**
     * 升级类型
     *
     * @return
     */
    public String getUpdatetype() {
        return updatetype;
    }

    public void setUpdatetype(String updatetype) {
        this.updatetype = updatetype;
    }

    public String getNeed_update() {
        return need_update;
    }

    public void setNeed_update(String need_update) {
        this.need_update = need_update;
    }

    /**
     * 升级提示级别
     *
     * @return
     */
    public int getUpdate_level() {
        return update_level;
    }

    public void setUpdate_level(int update_level) {
        this.update_level = update_level;
    }

    /**
     * 公告类型
     *
     * @return
     */
    public int getNotice_type() {
        return notice_type;
    }

    public void setNotice_type(int notice_type) {
        this.notice_type = notice_type;
    }

    /**
     * 公告id
     *
     * @return
     */
    public String getNotice_num() {
        return notice_num;
    }

    public void setNotice_num(String notice_num) {
        this.notice_num = notice_num;
    }

    public boolean isFromManualCheck() {
        return isFromManualCheck;
    }

    /**
     * Writes isFromManualCheck; the is-prefix is dropped from the setter name, as with
     * setTagApkReady.
     */
    public void setFromManualCheck(boolean fromManualCheck) {
        isFromManualCheck = fromManualCheck;
    }

    /**
     * 多增量的下载链接
     *
     * @return
     */
    public String getDiff_downurl() {
        return diff_downurl;
    }

    public void setDiff_downurl(String diff_downurl) {
        this.diff_downurl = diff_downurl;
    }

    /**
     * 多增量文件的md5
     *
     * @return
     */
    public String getDiff_file_md5() {
        return diff_file_md5;
    }

    public void setDiff_file_md5(String diff_file_md5) {
        this.diff_file_md5 = diff_file_md5;
    }

    public String getDiff_check_merge_md5() {
        return diff_check_merge_md5;
    }

    public void setDiff_check_merge_md5(String diff_check_merge_md5) {
        this.diff_check_merge_md5 = diff_check_merge_md5;
    }

    /**
     * 多增量文件的文件名
     *
     * @return
     */
    public String getDiff_filename() {
        return diff_filename;
    }

    public void setDiff_filename(String diff_filename) {
        this.diff_filename = diff_filename;
    }

    /**
     * 多增量文件的大小
     *
     * @return
     */
    public long getDiff_filesize() {
        return diff_filesize;
    }

    public void setDiff_filesize(long diff_filesize) {
        this.diff_filesize = diff_filesize;
    }

    /**
     * Static, so it returns the same serialization UID no matter which instance, if any, is at
     * hand.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public static String getUpdateTypeAreaUpdate() {
        return UPDATE_TYPE_AREA_UPDATE;
    }

    public boolean isOnlyWifi() {
        return onlyWifi;
    }

    public void setOnlyWifi(boolean onlyWifi) {
        this.onlyWifi = onlyWifi;
    }

    /**
     * 下载网络类型限制
     */
    @Deprecated
    public String getDiff_network_type() {
        return diff_network_type;
    }

    @Deprecated
    public void setDiff_network_type(String diff_network_type) {
        this.diff_network_type = diff_network_type;
    }

    @Deprecated
    public float getDiff_g_ceil() {
        return diff_g_ceil;
    }

    @Deprecated
    public void setDiff_g_ceil(float diff_g_ceil) {
        this.diff_g_ceil = diff_g_ceil;
    }

    public boolean isTagApkReady() {
        return isTagApkReady;
    }

    public void setTagApkReady(boolean tagApkReady) {
        isTagApkReady = tagApkReady;
    }

    public int getIs_popup() {
        return is_popup;
    }

    public void setIs_popup(int is_popup) {
        this.is_popup = is_popup;
    }

    public int getIs_download_return() {
        return is_download_return;
    }

    public void setIs_download_return(int is_download_return) {
        this.is_download_return = is_download_return;
    }

    public int getCan_ignore() {
        return can_ignore;
    }

    public void setCan_ignore(int can_ignore) {
        this.can_ignore = can_ignore;
    }

    public String getNew_channel() {
        return new_channel;
    }

    public void setNew_channel(String new_channel) {
        this.new_channel = new_channel;
    }

    public String getTest_id() {
        return test_id;
    }

    public void setTest_id(String test_id) {
        this.test_id = test_id;
    }

    @Override
    public String toString() {
        // Builds a one-line dump of the fields with string values quoted, except test_id and
        // new_channel, which are printed bare.
        return "UnityUpdateResponse{" +
                "appkey='" + appkey + '\'' +
                ", downurl='" + downurl + '\'' +
                ", packname='" + packname + '\'' +
                ", filename='" + filename + '\'' +
                ", filesize='" + filesize + '\'' +
                ", md5='" + md5 + '\'' +
                ", version='" + version + '\'' +
                ", user_version='" + user_version + '\'' +
                ", updatelog='" + updatelog + '\'' +
                ", updatetype='" + updatetype + '\'' +
                ", need_update='" + need_update + '\'' +
                ", update_level=" + update_level +
                ", notice_type=" + notice_type +
                ", notice_num='" + notice_num + '\'' +
                ", isFromManualCheck=" + isFromManualCheck +
                ", diff_downurl='" + diff_downurl + '\'' +
                ", diff_file_md5='" + diff_file_md5 + '\'' +
                ", diff_check_merge_md5='" + diff_check_merge_md5 + '\'' +
                ", diff_filename='" + diff_filename + '\'' +
                ", diff_filesize=" + diff_filesize +
                ", diff_network_type='" + diff_network_type + '\'' +
                ", diff_g_ceil=" + diff_g_ceil +
                ", next_time=" + next_time +
                ", isTagApkReady=" + isTagApkReady +
                ", test_id=" + test_id +
                ", new_channel=" + new_channel +
                ", can_ignore=" + can_ignore +
                ", is_popup=" + is_popup +
                ", is_download_return=" + is_download_return +
                '}';
    }
}
