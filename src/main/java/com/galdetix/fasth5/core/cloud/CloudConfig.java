/*
 * Turns one cloud configuration JSON object into plain data: a default base address, a list of CDN
 * addresses, a charset, and lists of resources and routers. parse creates all three lists first
 * and fills them only from the arrays that are present, so after parse the list fields are never
 * null. Missing strings come back from org.json as empty strings. Resource and Router entries
 * point into cdnUrls through cdnIndex, which becomes -1 (meaning "use baseUrl") when the key is
 * absent.
 */
package com.galdetix.fasth5.core.cloud;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 包含一些全局的配置项，H5资源列表，H5路由规则列表。
 */
public class CloudConfig {
    /**
     * 默认的host地址
     */
    public String baseUrl;
    /**
     * 访问 h5 资源或路由的服务器地址
     */
    public List<String> cdnUrls;

    /**
     * h5的相关资源
     */
    public List<Resource> resources;

    /**
     * 资源文件路由表项
     */
    public List<Router> routers;

    /**
     * 默认的消息编码
     */
    public String charset;

    public static CloudConfig parse(JSONObject jsonObject) {
        CloudConfig config = new CloudConfig();

        // 读取但未使用
        jsonObject.optString("lastModified");
        config.baseUrl = jsonObject.optString("baseUrl");
        config.resources = new ArrayList<>();
        config.routers = new ArrayList<>();
        config.cdnUrls = new ArrayList<>();
        config.charset = jsonObject.optString("charset");

        // Entries are appended in JSON order, and that position is what Resource.cdnIndex and
        // Router.cdnIndex refer to; for example, cdnIndex 1 selects the second URL of this array.
        JSONArray cdnUrls = jsonObject.optJSONArray("cdnUrls");
        if (cdnUrls != null) {
            for(int i = 0; i < cdnUrls.length(); i++) {
                config.cdnUrls.add(cdnUrls.optString(i));
            }
        }

        JSONArray routers = jsonObject.optJSONArray("routers");
        if(routers != null) {
            for (int i = 0; i < routers.length(); i++) {
                // Routers keep their JSON order, which matters because CloudController.matchCache
                // returns the md5 of the first router whose pattern matches.
                config.routers.add(Router.parse(routers.optJSONObject(i)));
            }
        }

        JSONArray resources = jsonObject.optJSONArray("resources");
        if(resources != null) {
            for (int i = 0; i < resources.length(); i++) {
                // Resources also keep JSON order, and matchCache returns the md5 of the first
                // resource whose full address equals the requested url.
                config.resources.add(Resource.parse(resources.optJSONObject(i)));
            }
        }

        return config;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public List<String> getCdnUrls() {
        return cdnUrls;
    }

    public String getCharset() {
        return charset;
    }

    public List<Resource> getResources() {
        return resources;
    }

    public List<Router> getRouters() {
        return routers;
    }

    public static class Resource {
        /**
         * 资源 url，可为相对路径或以 http:// / https:// 开头的完整地址
         */
        public String url;
        /**
         * 	当前 url 文件资源的 md5 值
         */
        public String md5;
        /**
         * 下发的路由列表中对应的cdn服务器索引，取值为下发的cdnUrls字段对应的数组的索引。
         * 小于 0 时使用 baseUrl
         */
        public int cdnIndex;

        public Resource(String url, String md5, int cdnIndex) {
            this.url = url;
            this.md5 = md5;
            this.cdnIndex = cdnIndex;
        }

        /**
         * A missing cdnIndex becomes -1, so the resource falls back to baseUrl. A missing url or
         * md5 becomes an empty string, and CloudController.prefetch skips such entries.
         */
        public static Resource parse(JSONObject jsonObject) {
            return new Resource(jsonObject.optString("url"), jsonObject.optString("md5"),
                    jsonObject.optInt("cdnIndex", -1));
        }

        public String getMd5() {
            return md5;
        }

        public String getUrl() {
            return url;
        }
    }


    /**
     * A rule mapping every request whose scheme-less address matches the chosen base address
     * followed by regx to the single cached file identified by md5.
     */
    public static class Router {
        /**
         * 路由对应的资源 url，相对于 baseUrl 或 cdnUrls
         */
        public String url;
        /**
         * 组件文件正则
         */
        public String regx;
        /**
         * 配置文件原文，如果不为空，将会直接生成 WebSource
         */
        public String content;
        /**
         * 当前 url 文件资源的 md5 值
         */
        public String md5;
        /**
         * 下发的路由列表中对应的cdn服务器索引，取值为下发的cdnUrls字段对应的数组的索引。
         * 小于 0 时使用 CloudConfig 的 baseUrl
         */
        public int cdnIndex;

        public Router(String url, String regx, String content, String md5, int cdnIndex) {
            this.url = url;
            this.regx = regx;
            this.content = content;
            this.md5 = md5;
            this.cdnIndex = cdnIndex;
        }

        /**
         * regx, content and md5 default to empty strings. An empty regx or md5 makes matchCache
         * ignore this router. An empty content makes prefetch download url instead of storing
         * inline text.
         */
        public static Router parse(JSONObject jsonObject) {
            return new Router(jsonObject.optString("url"), jsonObject.optString("regx"),
                    jsonObject.optString("content"), jsonObject.optString("md5"),
                    jsonObject.optInt("cdnIndex", -1));
        }

        public String getContent() {
            return content;
        }

        public String getMd5() {
            return md5;
        }

        public String getRegx() {
            return regx;
        }

        public String getUrl() {
            return url;
        }
    }

}
