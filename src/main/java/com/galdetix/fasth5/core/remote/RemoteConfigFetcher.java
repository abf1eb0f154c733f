/*
 * Fetches a cloud config JSON over HTTP using conditional requests, with a locally stored copy as
 * fallback. Two KeyValueStore entries are kept per URL, both keyed by the md5 of the URL: the last
 * Last-Modified value and the last body received. A 304 reply or any failed request is answered
 * from the stored body. A fresh body replaces both stored values before it is parsed.
 */
package com.galdetix.fasth5.core.remote;

import com.galdetix.fasth5.FastH5;
import com.galdetix.fasth5.core.util.KeyValueStore;
import com.galdetix.fasth5.core.util.Logger;
import com.galdetix.fasth5.internal.net.HttpClient;
import com.galdetix.fasth5.internal.net.HttpResponse;
import com.statistic2345.util.encrypt.WlbMd5Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfigFetcher {
    public static JSONObject fetchConfigJson(String url) throws IOException, JSONException {
        // Hashing the URL gives each config URL its own fixed-form key for its pair of stored
        // entries.
        String key = WlbMd5Utils.md5String(url);
        String lastModified = KeyValueStore.get(FastH5.getContext(), "HTTP_LAST_MODIFIED" + key);
        // 从云端拉取最新配置文件信息, 带上请求lastModified 查询服务器是否更新 未更新返回304
        HttpResponse response = new HttpClient().get(url, lastModified, 1500);
        if (response != null) {
            if(response.isSuccess()) {
                if (response.getStatusCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    // 服务器未更新，直接读本地缓存
                    String cachedResponse = KeyValueStore.get(FastH5.getContext(), "HTTP_REQUEST" + key);
                    Logger.debug("[url]=>" + url + "\n[response 304]=>" + cachedResponse);
                    // When nothing parseable was stored earlier, building the JSONObject throws;
                    // preloadAll catches this and skips the URL.
                    return new JSONObject(cachedResponse);
                } else {
                    InputStream in = response.getStream();
                    // The reader decodes with the charset the response reports.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, response.getCharset()));
                    StringBuilder builder = new StringBuilder();
                    String line;
                    try {
                        while((line = reader.readLine()) != null) {
                            // Lines are joined without their line breaks. The JSON stays
                            // equivalent because line breaks in JSON text can only appear between
                            // tokens.
                            builder.append(line);
                        }
                    } finally {
                        // Closing in finally releases the stream even when reading fails.
                        in.close();
                    }
                    String body = builder.toString();

                    // 服务器更新: 1.写入缓存 2.使用解析结果
                    KeyValueStore.put(FastH5.getContext(), "HTTP_LAST_MODIFIED" + key, response.getLastModified());
                    KeyValueStore.put(FastH5.getContext(), "HTTP_REQUEST" + key, body);

                    Logger.debug("[url]=>" + url + "\n[response]=>" + body);
                    return new JSONObject(body);
                }
            }
        }

        // 从云端拉取配置失败，直接读缓存
        Logger.debug("[url]=>" + url + "\n[response =>" + response);
        String cachedResponse = KeyValueStore.get(FastH5.getContext(), "HTTP_REQUEST" + key);
        Logger.info("线上配置链接请求失败，使用缓存配置json:" + cachedResponse);
        // The same stored body serves when the response is null or unsuccessful; if none was
        // stored, this throws, as in the 304 case.
        return new JSONObject(cachedResponse);
    }

}
