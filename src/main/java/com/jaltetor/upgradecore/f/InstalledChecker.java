package com.jaltetor.upgradecore.f;

import android.text.TextUtils;

import com.jaltetor.commonlib.utils.CommonUtil;
import com.jaltetor.commonlib.utils.SPUtil;
import com.jaltetor.upgradecore.bean.UnityUpdateResponse;
import com.jaltetor.upgradecore.e.ApkInstaller;

import java.io.File;

/**
 * Finds a package of the response that was downloaded before (stored under the full package's md5,
 * or under the diff package's md5 once merged).
 */
public class InstalledChecker {

    public static File getReadyApk(UnityUpdateResponse response) {
        // Tries the full package's md5 first, then the diff's. Each md5 key maps to a stored file
        // path, and an empty md5 is skipped.
        for (String md5 : new String[]{response.getMd5(), response.getDiff_file_md5()}) {
            if (!TextUtils.isEmpty(md5)) {
                String path = SPUtil.getValue(md5, "");
                // A recorded path whose file is gone counts as not ready, and the next md5 is
                // tried.
                if (!TextUtils.isEmpty(path) && new File(path).isFile()) {
                    return new File(path);
                }
            }
        }
        return null;
    }

    /** Installs the package when it is already downloaded; false when it is not. */
    public static boolean installIfReady(UnityUpdateResponse response) {
        // Null means neither package is recorded with an existing file.
        File apk = getReadyApk(response);
        if (apk == null) {
            return false;
        }
        ApkInstaller.installApk(CommonUtil.getContext(), apk, response);
        return true;
    }
}
