/*
 * Builds the User-Agent the app sends: it prefers the WebView default agent, falls back to the
 * http.agent system property with " Mobile" added, and finally to a hand-built Mozilla string from
 * Build and locale data. The app's package name, version name and version code are appended, and
 * any character outside printable ASCII is escaped.
 */
package com.landefen.app.library.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebSettings;

import java.util.Locale;

public class UserAgentHelper {
    /** The app's User-Agent, built once by getUserAgent() from AppContextHolder's identity. */
    private static volatile String userAgent;

    /**
     * Assembles a browser-style agent; for Android 10, locale zh_CN, model X and build ID Q1 it
     * gives Mozilla/5.0 (Linux; U; Android 10; zh-cn; X Build/Q1) AppleWebKit/533.1 (KHTML, like
     * Gecko) Version/5.0 Mobile Safari/533.1.
     */
    private static String buildSystemUserAgent() {
        //Platform
        StringBuilder appAgent = new StringBuilder();
        String version = Build.VERSION.RELEASE;
        if (!TextUtils.isEmpty(version) && version.length() > 0) {
            appAgent.append(version);
        } else {
            appAgent.append("1.0");
        }
        appAgent.append("; ");
        Locale locale = Locale.getDefault();
        if (locale != null) {
            String language = locale.getLanguage();
            if (language != null) {
                appAgent.append(language.toLowerCase(locale));
                String country = locale.getCountry();
                if (!TextUtils.isEmpty(country)) {
                    appAgent.append("-");
                    appAgent.append(country.toLowerCase(locale));
                }
            }
        } else {
            appAgent.append("en");
        }
        // The device model is included only on release builds, where the version codename is REL.
        if ("REL".equals(Build.VERSION.CODENAME)) {
            String model = Build.MODEL;
            if (!TextUtils.isEmpty(model)) {
                appAgent.append("; ");
                appAgent.append(model);
            }
        }

        String id = Build.ID;
        if (!TextUtils.isEmpty(id)) {
            appAgent.append(" Build/");
            appAgent.append(id);
        }

        String app = "Mobile ";
        return String.format(Locale.getDefault(), "Mozilla/5.0 (Linux; U; Android %s) AppleWebKit/533.1 (KHTML, like Gecko) Version/5.0 %sSafari/533.1", appAgent, app);
    }

    private static String escapeNonAscii(String input) {
        if (TextUtils.isEmpty(input)) {
            return input;
        }

        StringBuilder result = new StringBuilder();
        int inputLength = input.length();
        for (int i = 0; i < inputLength; ++i) {
            char c = input.charAt(i);
            // Keeps printable ASCII 0x20 to 0x7e and rewrites every other char as a backslash, the
            // letter u and four lowercase hex digits, so a tab (0x09) becomes backslash-u0009.
            if (c > 0x1f && c < 0x7f) {
                result.append(c);
            } else {
                result.append(String.format(Locale.getDefault(), "\\u%04x", (int) c));
            }
        }
        return result.toString();
    }

    /** The app's User-Agent; "" until AppContextHolder has a context. */
    public static String getUserAgent() {
        if (userAgent == null) {
            Context context = AppContextHolder.getContext();
            if (context == null) {
                return "";
            }
            userAgent = getUserAgent(context, AppContextHolder.getPackageName(),
                    AppContextHolder.getVersionName(), AppContextHolder.getVersionCode());
        }
        return userAgent;
    }

    /**
     * Tries three sources in order, each used only when the previous one gave null or empty;
     * buildSystemUserAgent always returns text, so the last step always supplies one.
     */
    public static String getUserAgent(Context context, String packageName, String versionName, int versionCode) {
        String agent = getWebViewUserAgent(context);
        if (TextUtils.isEmpty(agent)) {
            agent = getHttpAgent();
        }

        if (TextUtils.isEmpty(agent)) {
            agent = buildSystemUserAgent();
        }

        StringBuilder result = new StringBuilder();
        // A null packageName leaves the result empty, so the method returns an empty string;
        // Locale.US keeps versionCode in ASCII digits.
        if (!TextUtils.isEmpty(agent) && packageName != null) {
            result.append(agent);
            result.append(String.format(Locale.US, " package/%s versionName/%s versionCode/%d"
                    , packageName
                    , versionName
                    , versionCode));
        }

        return escapeNonAscii(result.toString());
    }

    /**
     * Adds " Mobile" only to a non-empty property value; null or empty is returned as it is,
     * sending the caller on to the next source.
     */
    private static String getHttpAgent() {
        try {
            String agent = System.getProperty("http.agent");
            return !TextUtils.isEmpty(agent) ? agent + " Mobile" : agent;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @SuppressLint("ObsoleteSdkInt")
    private static String getWebViewUserAgent(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                return WebSettings.getDefaultUserAgent(context);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }
}
