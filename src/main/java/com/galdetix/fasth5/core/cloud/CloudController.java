/*
 * Keeps the parsed cloud configurations in memory, warms the local cache from them, and answers
 * which cached md5 a requested URL may use. preloadAll fetches each configured config URL in turn
 * on the calling thread and stores the parsed config in the shared cache map keyed by its config
 * URL. It then hands prefetch to TaskRunner to download or store the listed files. getCachedMd5
 * later scans the stored configs, and after them the offline package configs, calling matchCache
 * on each. The map is guarded by synchronizing on it, while pendingCount is a plain static counter
 * that makes preloadAll return early while it is non-zero.
 */
package com.galdetix.fasth5.core.cloud;

import android.text.TextUtils;

import com.galdetix.fasth5.core.SdkInitializer;
import com.galdetix.fasth5.core.WebSource;
import com.galdetix.fasth5.core.cache.CacheStore;
import com.galdetix.fasth5.core.config.SdkConfig;
import com.galdetix.fasth5.core.offline.OfflinePackageLoader;
import com.galdetix.fasth5.core.remote.RemoteConfigFetcher;
import com.galdetix.fasth5.core.util.Logger;
import com.galdetix.fasth5.internal.net.DownloadCallback;
import com.galdetix.fasth5.internal.net.Downloader;
import com.galdetix.fasth5.internal.thread.TaskRunner;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * H5 核心控制逻辑，负责管理内置H5，线上H5列表，线上H5路由规则，从而控制内置H5版本更新，H5资源的修改预加载等功能
 */
public class CloudController {

    /**
     * 配置 url 和 cloudConfig 的映射
     */
    public static final Map<String, CloudConfig> cache = new HashMap<>();

    /**
     * 尚未处理完的配置数量
     */
    public static int pendingCount = 0;

    /**
     * 去掉 http:// 或 https:// 前缀
     */
    public static String stripScheme(String url) {
        return url.replaceFirst("http://", "").replaceFirst("https://", "");
    }

    /**
     * 根据传入的 url 检查是否与cloudConfig中的资源匹配，若匹配则返回对应的 md5
     */
    public static String matchCache(String url, CloudConfig cloudConfig) {

        // A config without a baseUrl never matches, even if it lists CDN addresses.
        if (TextUtils.isEmpty(cloudConfig.getBaseUrl())) {
            return null;
        }

        boolean matchResource = false;
        // url 以 baseUrl 或任一 cdnUrls 开头时才继续匹配
        matchResource = stripScheme(url).startsWith(stripScheme(cloudConfig.getBaseUrl()));
        if(cloudConfig.getCdnUrls() != null) {
            for (String cdnUrl : cloudConfig.getCdnUrls()){
                // Any one matching CDN prefix is enough; later iterations only set the flag and
                // never clear it.
                if (stripScheme(url).startsWith(stripScheme(cdnUrl))) {
                    matchResource = true;
                }
            }
        }

        if (matchResource) {
            // 1. 匹配 resources
            List<CloudConfig.Resource> resources = cloudConfig.getResources();
            for (CloudConfig.Resource resource : resources) {
                String absolutePath = "";
                if (resource.url.startsWith("http://") || resource.url.startsWith("https://")) {
                    absolutePath = resource.url;
                } else {
                    if (resource.cdnIndex >= 0) {
                        // cdnIndex is used directly as a list index, so it has to lie within
                        // cdnUrls.
                        absolutePath = cloudConfig.getCdnUrls().get(resource.cdnIndex) + resource.url;
                    } else {
                        absolutePath = cloudConfig.getBaseUrl() + resource.url;
                    }
                }
                if (stripScheme(url).equals(stripScheme(absolutePath))) {
                    Logger.info("资源可使用缓存:" + url + " md5:" + resource.md5);
                    return resource.md5;
                }
            }

            // 2. 匹配 router
            String absolutePath = "";
            List<CloudConfig.Router> routers = cloudConfig.getRouters();
            for (CloudConfig.Router router : routers) {
                // A router without a pattern or without an md5 cannot produce a result and is
                // passed over.
                if (TextUtils.isEmpty(router.getRegx())) {
                    continue;
                }
                if (TextUtils.isEmpty(router.md5)) {
                    continue;
                }

                if (router.cdnIndex >= 0) {
                    absolutePath = cloudConfig.getCdnUrls().get(router.cdnIndex);
                } else {
                    absolutePath = cloudConfig.getBaseUrl();
                }
                String pattern = "^" + stripScheme(absolutePath) + router.getRegx();
                if (Pattern.matches(pattern, stripScheme(url))) {
                    Logger.info("路由可使用缓存:" + url + " md5:" + router.md5);
                    return router.md5;
                }
            }
        }

        return null;
    }

    /**
     * 拉取cloud文件列表进行预加载并缓存，在当前线程阻塞执行
     */
    public static void preloadAll() {
        // Returns without setting initialized or counting down initLatch when initialization
        // already failed.
        if(SdkInitializer.initFailed) {
            return;
        }
        // 已在处理中则跳过
        if (pendingCount != 0) {
            return;
        }
        List<String> urlList = SdkConfig.getInstance().getConfigUrls();
        // pendingCount is set to the number of config URLs and decremented after each one, whether
        // it succeeded or threw, so it is back at zero when the loop ends. With an empty list, the
        // loop body never runs and initialization is marked complete at once.
        pendingCount = urlList.size();
        for (String url : urlList) {
            try {
                // 拉取cloud文件
                JSONObject remote = RemoteConfigFetcher.fetchConfigJson(url);

                CloudConfig cloudConfig = CloudConfig.parse(remote);

                // 将配置 url 和对应的cloudConfig的映射进行缓存
                synchronized (cache){
                    if (cloudConfig != null) {
                        cache.put(url, cloudConfig);
                    }
                }

                // 在子线程预加载资源
                TaskRunner.execute(() -> {
                    // Downloads run off the calling thread, so preloadAll can return and release
                    // the latch before any file is cached.
                    prefetch(cloudConfig);
                });
            } catch (Throwable e) {
                e.printStackTrace();
            }
            pendingCount--;
        }
        // Initialization is marked complete and initLatch counted down even when every config
        // failed, so any thread waiting on the latch is released once the loop finishes.
        SdkInitializer.initialized = true;
        SdkInitializer.initLatch.countDown();
    }

    /**
     * Routers are handled first, then resources. Each entry with both md5 and url is either left
     * alone because the cache already holds it, written from inline content, or handed to
     * Downloader under its md5. Nothing is awaited, and download outcomes are only logged.
     */
    public static void prefetch(CloudConfig cloudConfig) {
        if (cloudConfig == null) {
            return;
        }
        if(TextUtils.isEmpty(cloudConfig.getBaseUrl())){
            return;
        }

        // 处理 路由
        if (cloudConfig.getRouters() != null) {
            for (CloudConfig.Router router : cloudConfig.getRouters()) {
                if (TextUtils.isEmpty(router.getMd5())) {
                    continue;
                }
                if (TextUtils.isEmpty(router.getUrl())) {
                    continue;
                }
                String url;
                if (router.cdnIndex >= 0) {
                    url = cloudConfig.getCdnUrls().get(router.cdnIndex) + router.url;
                } else {
                    url = cloudConfig.getBaseUrl() + router.url;
                }
                // Inline content is cached directly without a network request (as UTF-8 when the
                // config names no charset); a charset the runtime does not know skips this router.
                if (!CacheStore.isValid(url, router.getMd5())) {
                    if (!TextUtils.isEmpty(router.getContent())) {
                        // 如果路由对应的资源直接有 content 写入缓存
                        WebSource webSource = new WebSource();
                        try {
                            webSource.setInputStream(
                                new ByteArrayInputStream(router.getContent().getBytes(TextUtils.isEmpty(cloudConfig.getCharset()) ? "UTF-8" : cloudConfig.getCharset()))
                            );
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            continue;
                        }
                        webSource.setMd5(router.getMd5());
                        webSource.setEncoding(cloudConfig.getCharset());
                        webSource.setMimeType("text/html");

                        boolean result = CacheStore.save(router.getMd5(), webSource, false);
                        Logger.info("配置资源 content 写入缓存 结果" + result + "url:" +
                                cloudConfig.getBaseUrl() + router.url);
                        // continue keeps a router whose content was stored directly from also
                        // being downloaded.
                        continue;
                    }
                    Downloader.getInstance().download(router.md5, url, new DownloadCallback() {
                        @Override
                        public void onFailure() {
                            Logger.error("FASTH5-CloudController", "downloadFail:" + url);
                        }

                        @Override
                        public void onSuccess(WebSource webSource) {
                            Logger.error("FASTH5-CloudController", "downloadSuccess:" + url);
                        }
                    }, false, false);
                }
            }
        }

        // 处理 资源
        if (cloudConfig.getResources() != null) {
            for (CloudConfig.Resource resource : cloudConfig.getResources()) {
                if (TextUtils.isEmpty(resource.getMd5())) {
                    continue;
                }
                if (TextUtils.isEmpty(resource.getUrl())) {
                    continue;
                }

                // The cache lookup uses baseUrl followed by url whatever cdnIndex is, and a hit
                // whose md5 equals the listed md5 skips the download.
                WebSource source = CacheStore.getResource(
                        cloudConfig.getBaseUrl() + resource.url, resource.getMd5());
                if (source != null && source.getMd5() != null) {
                    if (resource.getMd5().equals(source.getMd5())){
                       continue;
                    }
                }

                String url;
                // Absolute resource urls are used as they are; others get the chosen CDN address
                // or baseUrl in front, the same rule matchCache uses.
                if (resource.url.startsWith("http://") || resource.url.startsWith("https://")) {
                    url = resource.url;
                } else {
                    if (resource.cdnIndex >= 0) {
                        url = cloudConfig.getCdnUrls().get(resource.cdnIndex) + resource.url;
                    } else {
                        url = cloudConfig.getBaseUrl() + resource.url;
                    }
                }

                Downloader.getInstance().download(resource.md5, url, new DownloadCallback() {
                    @Override
                    public void onFailure() {
                        Logger.error("FASTH5-CloudController", "downloadFail:" + url);
                    }
                    @Override
                    public void onSuccess(WebSource webSource) {
                        Logger.error("FASTH5-CloudController", "downloadSuccess:" + url);
                    }
                }, false, false);
            }
        }
    }

    /**
     * 根据传入的 url 遍历所有cloudConfig，判断是否与cloudConfig中的资源文件相匹配
     */
    public static String getCachedMd5(String url) {
        // The whole lookup runs while holding the cache lock, so it waits while preloadAll is
        // storing a config. Any exception is printed and treated as no match.
        try {
            synchronized (cache) {
                if (TextUtils.isEmpty(url)) {
                    return null;
                }
                Collection<CloudConfig> cloudConfigs = cache.values();
                List<String> cloudConfigBaseUrls = new ArrayList<>();
                // cache is a HashMap, so when several online configs could match, which one
                // answers depends on its iteration order.
                for (CloudConfig cloudConfig : cloudConfigs) {
                    // 优先查找是否与线上的baseUrl或cdnUrls匹配
                    cloudConfigBaseUrls.add(cloudConfig.getBaseUrl());
                    String md5 = matchCache(url, cloudConfig);
                    if (!TextUtils.isEmpty(md5)) {
                        return md5;
                    }
                }

                // 检查离线包, 如果拉取的最新cloudConfig中存在离线包同名baseUrl，将跳过该离线包baseUrl的匹配
                Collection<CloudConfig> offlinePackages = OfflinePackageLoader.packages.values();
                for (CloudConfig cloudConfig : offlinePackages) {
                    // 与离线包的baseUrl或cdnUrls比较
                   if (cloudConfigBaseUrls.contains(cloudConfig.getBaseUrl())) {
                       continue;
                   }

                    String md5 = matchCache(url, cloudConfig);
                    if (!TextUtils.isEmpty(md5)) {
                        Logger.info("在离线资源配置中查找到缓存：" + url);
                        return md5;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }
}
