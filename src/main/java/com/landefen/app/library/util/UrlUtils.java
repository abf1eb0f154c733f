/*
 * Static URL string helpers: appending encoded query parameters, taking the last path segment,
 * parsing a query into a map, and removing http or https prefixes. They work on plain strings with
 * indexOf and split rather than a URI parser, and keep no state between calls.
 */
package com.landefen.app.library.util;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class UrlUtils {

    /**
     * A null url gives null and a null map gives the url unchanged; entries with a null value are
     * skipped.
     */
    public static String appendParams(String originUrl, Map<String, String> extraParams) {
        String result = originUrl;
        if (originUrl == null) {
            return null;
        }
        if (extraParams == null) {
            return originUrl;
        }
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(originUrl);
            if (originUrl.indexOf('&') > 0 || originUrl.indexOf('?') > 0) {
                sb.append("&");
            } else {
                sb.append("?");
            }
            for (Map.Entry<String, String> entry : extraParams.entrySet()) {
                String value = entry.getValue();
                // A key is skipped when the url already contains it right after & or ?; the test
                // is a substring match on the key text, not on whole parameter names.
                if (value != null && !originUrl.contains("&" + entry.getKey())
                        && !originUrl.contains("?" + entry.getKey())) {
                    String encodeValue = URLEncoder.encode(value, "UTF-8");
                    sb.append(entry.getKey());
                    sb.append("=");
                    sb.append(encodeValue);
                    sb.append("&");
                }
            }
            // Drops the trailing &, or, when nothing was appended, the separator added above, so
            // an empty map returns the url unchanged.
            sb.deleteCharAt(sb.length() - 1);
            result = sb.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * @param contentDisposition ex: attachment; filename=xxx; filename*=utf-8xxx（含后缀名） ||
     *                           ex: attachment;filename="xxx";filename*=UTF-8''xxx（含后缀名）
     * @return 解析disposition 获取filename
     */
    private static String parseFileName(String contentDisposition) {
        String fileName;
        try {
            if (TextUtils.isEmpty(contentDisposition)) {
                return null;
            }
            fileName = contentDisposition.replace("attachment;filename=", "");
            fileName = fileName.replace("filename*=utf-8", "");
            fileName = fileName.replace("filename*=UTF-8", "");
            String[] parts = fileName.split("; ");
            if (parts.length <= 1 || parts[1] == null) {
                return null;
            }
            fileName = parts[1];

            fileName = fileName.replace("filename=", "");
            String separator = "''";
            if (!TextUtils.isEmpty(fileName)) {
                fileName = fileName.replace(separator, "");
            }
            if (TextUtils.isEmpty(fileName)) {
                return null;
            }
            return fileName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Null gives an empty string; a url without a slash, or whose only slash is at index 0, is
     * returned whole; a trailing slash gives an empty string.
     */
    public static String getLastPathSegment(String url) {
        if (url == null) {
            return "";
        }
        if (url.lastIndexOf("/") <= 0) {
            return url;
        }
        String segment = url.substring(url.lastIndexOf("/") + 1);
        if (TextUtils.isEmpty(segment)) {
            return "";
        }

        // The query is not part of the segment: "a/b.png?x=1" gives "b.png".
        if (segment.contains("?")) {
            return segment.substring(0, segment.indexOf("?"));
        }

        return segment;
    }

    public static HashMap<String, String> parseQuery(String url) {
        HashMap<String, String> result = new HashMap<>();
        // Always returns a map, empty when the url is empty or has no ?.
        if (TextUtils.isEmpty(url) || !url.contains("?")) {
            return result;
        }

        try {
            int startIndex = url.indexOf('?');
            // Everything after the first '?' is split on '&', each field at its first '='; a field
            // without '=' ends parsing through the exception, keeping only the pairs read so far.
            String[] fields = url.substring(startIndex + 1).split("&");
            for (String str : fields) {
                String[] arr = str.split("=", 2);
                // Values are UTF-8 decoded, turning + into a space; a repeated key keeps its last
                // value.
                result.put(arr[0], URLDecoder.decode(arr[1], "UTF-8"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Removes every occurrence anywhere in the string, not only a leading prefix, so a url inside
     * a query value loses its scheme too.
     */
    public static String stripScheme(String url) {
        if (!TextUtils.isEmpty(url)) {
            return url.replace("http://", "").replace("https://", "");
        }
        return url;
    }
}
