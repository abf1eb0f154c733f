/*
 * Unpacks offline web packages bundled in the app's assets into the cache store, so that
 * configured URLs can be served locally. For each configured asset folder, extractPackage reads
 * its md5 and config.json and records the parsed config in packages. It skips the folder if the
 * md5 is already in the record file; otherwise it unzips dist.zip to a temporary directory, saves
 * each router and resource to CacheStore under its md5, appends the package md5 to the record and
 * deletes the temporary directory. The record is the file assetMd5s in the app's files directory,
 * holding md5 values each followed by a comma.
 */
package com.galdetix.fasth5.core.offline;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.galdetix.fasth5.FastH5;
import com.galdetix.fasth5.core.WebSource;
import com.galdetix.fasth5.core.cache.CacheInputStream;
import com.galdetix.fasth5.core.cache.CacheStore;
import com.galdetix.fasth5.core.cloud.CloudConfig;
import com.galdetix.fasth5.core.config.SdkConfig;
import com.galdetix.fasth5.core.util.Logger;
import com.galdetix.fasth5.core.util.StreamUtil;
import com.galdetix.fasth5.core.util.ZipUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class OfflinePackageLoader {

    // 存放解压的离线资源的配置
    public static Map<String, CloudConfig> packages = new HashMap<>();

    // 读取已解压离线包的 md5 记录
    public static String readMd5Record() {
        // Uses FastH5's context rather than a passed one. It returns an empty string when there is
        // no context or reading fails, and creates the file on the first read.
        try {
            if (FastH5.getContext() == null) {
                return "";
            }
            File file = new File(FastH5.getContext().getFilesDir() + "/assetMd5s");
            if (!file.exists()) {
                file.createNewFile();
            }
            FileInputStream inputStream = new FileInputStream(file);
            return StreamUtil.readString(inputStream,false);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    // 解压所有的离线包
    public static void extractAll(Context context) {
        // 遍历所有离线包进行解压操作
        List<String> packagePaths = SdkConfig.getInstance().getOfflinePackages();
        // A null list means no offline packages are configured.
        if (packagePaths == null) {
            return;
        }
        try {
            // extractPackage catches Exception inside its main body, so only what escapes it ends
            // this loop and skips the remaining packages.
            for (String path : packagePaths) {
                extractPackage(context, path);
            }
        } catch (Throwable e) {
            Logger.info("离线包解压出现异常"+e);
        }
    }

    // 解压单个的离线包
    public static void extractPackage(Context context, String path) {
        if (context == null || TextUtils.isEmpty(path)) {
            return;
        }
        AssetManager assets = context.getAssets();
        Logger.debug("AssetsManager", "start deal =>" + path);

        // 解压文件存放的tmp目录获取离线包
        String outDir = context.getFilesDir().getPath() + "/fast_h5/temp/" + path + "/";
        String[] list = null;
        try {
            list = assets.list(path);
        } catch (IOException e) {
            return;
        }
        // An unlistable or empty asset folder caches nothing and records nothing.
        if (list == null || list.length == 0) {
            Logger.debug("AssetsManager", "==========================");
            Logger.debug("AssetsManager", "=离线资源包内容为空，请添加离线包或去除配置 path=>" + path + "<===========");
            Logger.debug("AssetsManager", "==========================");

            return;
        }


        InputStream md5Stream = null;
        try {
            // A missing md5 file ends processing before config.json is read, so the package is not
            // added to packages.
            md5Stream = assets.open(path + "/md5");
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        try {
            InputStream config = assets.open(path + "/config.json");
            String configStr = StreamUtil.readString(config,false);
            if (TextUtils.isEmpty(configStr)){
                Logger.debug("AssetsManager", "==========================");
                Logger.debug("AssetsManager", "=离线资源配置信息有误，请检查config.json>" + path + "<===========");
                Logger.debug("AssetsManager", "==========================");
                return;
            }
            CloudConfig cloudConfig = CloudConfig.parse(new JSONObject(configStr));
            // The config is registered before the md5 check, so packages holds it on every run,
            // even when extraction is skipped.
            packages.put(path, cloudConfig);

            String packageMd5 = StreamUtil.readString(md5Stream,true);
            String allRecord = readMd5Record();
            // The check is a substring match on the whole record. For example, with the record
            // "a1,b2," a package md5 of "b2" is skipped. An empty md5 is also treated as already
            // extracted.
            if (TextUtils.isEmpty(packageMd5) || allRecord.contains(packageMd5)) {
                Logger.debug("AssetsManager", "该预置包已经解压过了，无需解压 path =>" + path);
                return;
            }

            Logger.debug("AssetsManager", "离线包解压开始 =>" + cloudConfig.toString());
            // If unzip fails, nothing is cached and the md5 is not recorded, so the package is
            // tried again on the next init; the finally block still removes outDir.
            boolean unzip = ZipUtil.unzip(assets.open(path + "/dist.zip"), outDir);
            if (!unzip) {
                Logger.debug("AssetsManager", "==========================");
                Logger.debug("AssetsManager", "=离线资源解压失败>" + path + "<===========");
                Logger.debug("AssetsManager", "==========================");
                return;
            }

            // 存放router资源
            for (CloudConfig.Router router : cloudConfig.getRouters()) {
                // Routers with an absolute http or https URL are skipped. Relative ones are keyed
                // by base URL plus path, for example base "/app/" and url "index.html" give
                // "/app/index.html". Inline content is used in preference to the unzipped file.
                if (!(router.getUrl().startsWith("http://") || router.getUrl().startsWith("https://"))) {
                    if (!TextUtils.isEmpty(router.getContent())) {
                        saveContentToCache(cloudConfig.getBaseUrl() + router.getUrl(), router.getMd5(),
                                router.getContent(), cloudConfig.getCharset());
                    } else {
                        saveToCache(cloudConfig.getBaseUrl() + router.getUrl(), router.getMd5(), outDir + router.getUrl(),
                                cloudConfig.getCharset());
                    }
                }
            }
            // 存放离线资源(配置的资源文件，比如js、css、图片等)
            for (CloudConfig.Resource resource : cloudConfig.getResources()) {
                // Resources are cached whatever their URL prefix, always from the unzipped file at
                // outDir plus their url.
                saveToCache(cloudConfig.getBaseUrl() + resource.getUrl(), resource.getMd5(), outDir + resource.getUrl(),
                        cloudConfig.getCharset());
            }

            Logger.debug("AssetsManager", "==========================");
            Logger.debug("AssetsManager", "=离线资源解压成功>" + path + "<===========");
            Logger.debug("AssetsManager", "==========================");

            // Save failures in saveToCache are only logged, so the md5 is recorded even if some
            // entries failed, and they are not retried on later runs.
            writeMd5Record(allRecord + packageMd5 + ",");

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // 删除tmp下的解压后的文件夹
            ZipUtil.delete(outDir);
            try {
                // md5Stream is non-null here, because a failed open returned before the try block.
                md5Stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // 写入已解压离线包的 md5 记录
    public static void writeMd5Record(String record) {
        // Overwrites the whole file, so callers pass the previous record with the new md5 and a
        // comma appended; the bytes use the platform default charset.
        try {
            if (FastH5.getContext() == null) {
                return;
            }
            File file = new File(FastH5.getContext().getFilesDir() + "/assetMd5s");
            if (!file.exists()) {
                file.createNewFile();
            }
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                outputStream.write(record.getBytes());
                outputStream.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 保存资源文件到缓存 从路径里面读取
    public static void saveToCache(String url, String md5, String path, String charset) {
        Logger.debug("AssetsManager", "save2Cache => " + url + "md5=>" + md5);

        try {
            // The stream is handed to CacheStore.save wrapped in a CacheInputStream and is not
            // closed in this method.
            FileInputStream stream = new FileInputStream(path);
            WebSource source = new WebSource();
            source.setByteCount(stream.available());
            source.setInputStream(new CacheInputStream(stream, url));
            // No mime type is set for file resources, so the WebSource's mimeType stays null.
            source.setEncoding(charset);
            source.setMd5(md5);
            // Entries are keyed by md5, not by URL; the URL only goes into the CacheInputStream.
            boolean save = CacheStore.save(md5, source, false);
            Logger.info("离线资源写入缓存 结果"+save+url);

        } catch (Exception e) {
            e.printStackTrace();
            Logger.info("资源写入缓存失败："+url);
        }

    }

    // 保存router资源到缓存 从字符里面读取
    public static void saveContentToCache(String url, String md5, String content, String charset) {
        Logger.debug("AssetsManager", "save2CacheUseContent => " + url + "md5=>" + md5);
        try {
            // An empty charset encodes the bytes as UTF-8, but setEncoding ignores the empty
            // value, so the source's encoding stays null.
            InputStream stream = new ByteArrayInputStream(content.getBytes(TextUtils.isEmpty(charset) ? "UTF-8" : charset));
            WebSource source = new WebSource();
            source.setByteCount(stream.available());
            source.setInputStream(new CacheInputStream(stream, url));
            source.setEncoding(charset);
            source.setMd5(md5);
            // Inline router content is always marked text/html, whatever its URL.
            source.setMimeType("text/html");
            boolean save = CacheStore.save(md5, source, false);
            Logger.info("离线资源写入缓存 结果"+save+url);

        } catch (Exception e) {
            e.printStackTrace();
            Logger.info("资源写入缓存失败："+url);
        }
    }
}
