/*
 * Keeps H5 resources on disk by md5 and returns them as WebSource objects. init, called directly
 * or through prepare, sets the folder; until then save returns false and lookups find nothing.
 * save writes to a temp file and renames it into place. trim then deletes the least recently used
 * data files and their meta files until the total fits the limit. getResource touches a file's
 * modification time, which is the recency that trim sorts by.
 */
package com.galdetix.fasth5.core.cache;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.galdetix.fasth5.FastH5;
import com.galdetix.fasth5.core.WebSource;
import com.galdetix.fasth5.core.config.SdkConfig;
import com.galdetix.fasth5.core.util.Logger;
import com.galdetix.fasth5.core.util.StreamUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Disk cache of H5 resources under filesDir/fast_h5/cache, one file per md5 (its content) plus
 * "md5.meta" (mime type and encoding). Holds at most SdkConfig.getMaxCacheSize() bytes; the least
 * recently used entries go first.
 */
public final class CacheStore {
    private static final String META = ".meta";
    /**
     * Null until init; readers copy it to a local before use.
     */
    private static volatile File dir;

    private CacheStore() {
    }

    /** Opens the cache early, when the SDK already has a context. */
    public static void prepare() {
        Context context = FastH5.getContext();
        if (context != null) {
            init(context);
        }
    }

    public static synchronized void init(Context context) {
        File folder = new File(context.getFilesDir(), "fast_h5/cache");
        // An unusable folder makes init throw rather than set dir to a missing path.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IllegalStateException("cannot create " + folder);
        }
        dir = folder;
    }

    /**
     * Stores the source's stream under its md5 and closes the stream. An md5 already stored is kept
     * unless overwrite is set: the same md5 is the same content.
     */
    public static boolean save(String md5, WebSource source, boolean overwrite) {
        File folder = dir;
        if (folder == null || TextUtils.isEmpty(md5) || source == null || source.getInputStream() == null) {
            return false;
        }
        File data = new File(folder, md5);
        try (InputStream in = source.getInputStream()) {
            // Held across the exists check, the write, the rename and trim, so that saves of the
            // same md5 cannot interleave on its temp file.
            synchronized (CacheStore.class) {
                if (data.isFile() && !overwrite) {
                    // try-with-resources still closes the input stream on this early return.
                    return true;
                }
                // Writing to a temp file and renaming it keeps a partly written data file from
                // ever passing isValid.
                File temp = new File(folder, md5 + ".tmp");
                try (OutputStream out = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                // Meta is two lines, mime type then encoding, with null stored as empty; for
                // example text/html, a newline, then utf-8.
                String meta = nonNull(source.getMimeType()) + "\n" + nonNull(source.getEncoding());
                try (OutputStream out = new FileOutputStream(new File(folder, md5 + META))) {
                    out.write(meta.getBytes(StandardCharsets.UTF_8));
                }
                // After a failed rename the meta file written above stays behind.
                if (!temp.renameTo(data)) {
                    temp.delete();
                    return false;
                }
                trim(folder, data);
                return true;
            }
        } catch (IOException e) {
            Logger.error("CacheStore", "save failed " + md5 + ": " + e);
            return false;
        }
    }

    /** Whether the resource of this md5 is in the cache. */
    public static boolean isValid(String url, String md5) {
        File folder = dir;
        return folder != null && !TextUtils.isEmpty(md5) && new File(folder, md5).isFile();
    }

    /**
     * The cached resource of this md5, or null. Its mime type comes from the url's extension, else
     * from what was stored with it.
     */
    public static WebSource getResource(String url, String md5) {
        if (!isValid(url, md5)) {
            return null;
        }
        File data = new File(dir, md5);
        try {
            String[] meta = {"", ""};
            File metaFile = new File(dir, md5 + META);
            if (metaFile.isFile()) {
                // split with limit -1 keeps an empty encoding line, so text/css followed by a
                // newline gives two entries.
                meta = StreamUtil.readString(new FileInputStream(metaFile), false).split("\n", -1);
            }
            // Marks the entry as recently used for trim's oldest-first order.
            data.setLastModified(System.currentTimeMillis());
            WebSource source = new WebSource();
            source.setMd5(md5);
            source.setInputStream(new FileInputStream(data));
            source.setByteCount((int) data.length());
            source.setEncoding(meta.length > 1 ? meta[1] : null);
            String extension = url == null ? null : MimeTypeMap.getFileExtensionFromUrl(url);
            // A url ending in .PNG gives the extension PNG, looked up as png. A missing or unknown
            // extension falls back to the stored mime type, which may be empty.
            String mimeType = TextUtils.isEmpty(extension) ? null
                    : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            source.setMimeType(mimeType != null ? mimeType : meta[0]);
            return source;
        } catch (IOException e) {
            Logger.error("CacheStore", "read failed " + md5 + ": " + e);
            return null;
        }
    }

    private static void trim(File folder, File keep) {
        long max = SdkConfig.getInstance().getMaxCacheSize();
        // Only data files count toward the size; meta and temp files are left out.
        File[] files = folder.listFiles((d, name) -> !name.endsWith(META) && !name.endsWith(".tmp"));
        if (files == null) {
            return;
        }
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (File file : files) {
            if (total <= max) {
                break;
            }
            // The just-saved file is never deleted, even when it alone exceeds the limit. Example:
            // with limit 100, an old file of 60 bytes and a new one of 50, the old one goes and 50
            // remain.
            if (!file.equals(keep)) {
                total -= file.length();
                file.delete();
                new File(folder, file.getName() + META).delete();
            }
        }
    }

    private static String nonNull(String text) {
        return text == null ? "" : text;
    }
}
