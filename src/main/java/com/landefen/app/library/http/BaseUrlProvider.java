/*
 * Builds the scheme-and-host prefix for requests. It starts from the environment that EnvSwitcher
 * reports for projectName, unless a static override set through setEnvOverride replaces it.
 * getApiBaseUrl and getBaseUrl follow the same two steps: pick the environment, then return only
 * the scheme when that environment counts as online, or the scheme plus "projectName.env"
 * otherwise. getDefaultBaseUrl is the plain-http form of getBaseUrl.
 */
package com.landefen.app.library.http;

import android.text.TextUtils;

import com.galdetix.env.EnvSwitcher;

public class BaseUrlProvider {

    /**
     * Lookup key passed to EnvSwitcher, and also the first host label for environments that are
     * not online.
     */
    public static final String projectName = "arti-k986";

    private static final String httpPrefix = "http://";
    private static final String httpsPrefix = "https://";

    /**
     * A null, empty or "normal" value means no override, so the environment from EnvSwitcher is
     * used.
     */
    public static String envOverride;

    /**
     * 获取接口的基本链接。
     *
     * @param useHttps true 则表示使用Https,否则使用Http请求。
     * @return 项目所属的基本Url
     */
    public static String getApiBaseUrl(boolean useHttps) {
        String env = EnvSwitcher.getProjectEnv(projectName);
        if (!TextUtils.isEmpty(envOverride)) {
            if (!TextUtils.equals(envOverride, "normal")) {
                env = envOverride;
            }
        }
        String envString = EnvSwitcher.isOnline(env) ? "" : projectName + "." + env + "";
        return (useHttps ? httpsPrefix : httpPrefix) + envString;
    }

    /**
     * 是否是Http链接。
     *
     * @param url
     * @return
     */
    public static boolean isHttpUrl(String url) {
        // Only the prefix is checked; the rest of the string is not parsed.
        return !TextUtils.isEmpty(url) && (url.startsWith("http") || url.startsWith("https"));
    }

    /**
     * 获取默认的链接，用于网络请求。
     *
     * @return
     */
    public static String getDefaultBaseUrl() {
        return getBaseUrl(false);
    }

    /**
     * 获取远程链接。
     *
     * @param useHttps true 则表示使用Https,否则使用Http请求。
     * @return 项目所属的基本Url
     */
    public static String getBaseUrl(boolean useHttps) {
        String env = EnvSwitcher.getProjectEnv(projectName);
        if (!TextUtils.isEmpty(envOverride)) {
            if (!TextUtils.equals(envOverride, "normal")) {
                env = envOverride;
            }
        }
        String envString = EnvSwitcher.isOnline(env) ? "" : projectName + "." + env + "";
        return (useHttps ? httpsPrefix : httpPrefix) + envString;
    }

    public static void setEnvOverride(String env) {
        envOverride = env;
    }

}
