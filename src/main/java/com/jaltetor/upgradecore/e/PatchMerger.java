/*
 * Rebuilds the new APK on a worker thread by applying a bsdiff patch to the installed APK, then
 * checks it against the expected md5. It then writes the channel into the ZIP comment of the
 * end-of-central-directory record. Any failure deletes the merged file and yields null, and the
 * outcome is posted to the main thread.
 */
package com.jaltetor.upgradecore.e;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.jaltetor.commonlib.utils.CommonUtil;
import com.jaltetor.commonlib.utils.LogUtils;
import com.jaltetor.commonlib.utils.MD5;
import com.jaltetor.commonlib.utils.ThreadPool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import io.sigpipe.jbsdiff.Patch;

/**
 * Builds the new APK from a diff package (a bsdiff patch against the installed APK) and writes
 * the channel into an APK (as the ZIP comment).
 */
class PatchMerger {
    private static final String LOG_TAG = "PatchMerger";
    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final int EOCD_SIZE = 22;

    interface MergeCallback {
        void onMergeFailed();

        void onMergeSuccess(File mergeFile);
    }

    /** Merges on a worker thread; the callback runs on the main thread. */
    static void mergeDiff(final File patch, final String mergedMd5, final String channel, final MergeCallback callback) {
        ThreadPool.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                final File merged = merge(patch, mergedMd5, channel);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (merged == null) {
                            callback.onMergeFailed();
                        } else {
                            callback.onMergeSuccess(merged);
                        }
                    }
                });
            }
        });
    }

    private static File merge(File patch, String mergedMd5, String channel) {
        // Written next to the patch; FileOutputStream overwrites any earlier file with this name.
        File merged = new File(patch.getParentFile(), mergedMd5 + ".merged.apk");
        try {
            // The base is the APK the running app was installed from, so the patch only fits the
            // version it was made against.
            File base = new File(CommonUtil.getContext().getApplicationInfo().sourceDir);
            try (OutputStream out = new FileOutputStream(merged)) {
                // The base APK and the patch are both read fully into memory.
                Patch.patch(Files.readAllBytes(base.toPath()), Files.readAllBytes(patch.toPath()), out);
            }
            // The md5 is checked before the channel is written, because writing the comment
            // changes the file's bytes.
            if (!mergedMd5.equalsIgnoreCase(MD5.getFileMd5(merged))) {
                LogUtils.e(LOG_TAG, "merged file md5 mismatch");
                merged.delete();
                return null;
            }
            return writeChannelInfo(merged, channel);
        } catch (Exception e) {
            LogUtils.e(LOG_TAG, "merge failed: " + e);
            merged.delete();
            return null;
        }
    }

    /** The APK with the channel as its ZIP comment (unchanged without a channel), or null on failure. */
    static File writeChannelInfo(File apk, String channel) {
        if (apk == null || !apk.isFile()) {
            return null;
        }
        if (TextUtils.isEmpty(channel)) {
            return apk;
        }
        byte[] comment = channel.getBytes(StandardCharsets.UTF_8);
        try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
            long eocd = findEndOfCentralDirectory(file);
            // A comment longer than 65535 bytes cannot fit the record's 16-bit length field.
            if (eocd < 0 || comment.length > 0xffff) {
                LogUtils.e(LOG_TAG, "no zip end record in " + apk);
                return null;
            }
            // The comment length is the record's last two bytes, at offset 20, little-endian. For
            // example, a 5-byte channel writes 0x05 and then 0x00.
            file.seek(eocd + EOCD_SIZE - 2);
            file.write(comment.length & 0xff);
            file.write(comment.length >> 8);
            file.write(comment);
            // Cuts off any old, longer comment so the record still ends the file.
            file.setLength(eocd + EOCD_SIZE + comment.length);
            return apk;
        } catch (IOException e) {
            LogUtils.e(LOG_TAG, "write channel failed: " + e);
            return null;
        }
    }

    /** The offset of the end-of-central-directory record whose comment runs to the end, or -1. */
    private static long findEndOfCentralDirectory(RandomAccessFile file) throws IOException {
        long length = file.length();
        // Scans backward from the last spot where a record with an empty comment could start. It
        // goes back at most 65535 bytes further, since a comment can be no longer.
        for (long pos = length - EOCD_SIZE; pos >= 0 && pos >= length - EOCD_SIZE - 0xffff; pos--) {
            file.seek(pos);
            // readInt is big-endian while ZIP fields are little-endian, so the bytes are swapped
            // before comparing.
            if (Integer.reverseBytes(file.readInt()) == EOCD_SIGNATURE) {
                file.seek(pos + EOCD_SIZE - 2);
                int commentLength = file.read() | file.read() << 8;
                // A signature that falls inside comment data is skipped unless its stated comment
                // length reaches exactly to the end of the file.
                if (pos + EOCD_SIZE + commentLength == length) {
                    return pos;
                }
            }
        }
        return -1;
    }
}
