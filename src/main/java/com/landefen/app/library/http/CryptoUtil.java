/*
 * Static helpers for hex digests, a file hash, parameter signing and a repeating-key XOR cipher
 * wrapped in Base64. encrypt, encryptNoWrap and decryptWithKey first derive a key by hashing a
 * string with digestHex. They then XOR each data byte with the key character at index i modulo the
 * key length, so applying the same key again restores the plaintext. signParams sorts the keys
 * before hashing, so the signature does not depend on map iteration order.
 */
package com.landefen.app.library.http;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.landefen.app.library.util.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CryptoUtil {
    private final static String logTag = "";

    /**
     * Writes each byte as two lowercase hex digits, high nibble first. The do-while runs exactly
     * twice per byte, and the second pass uses the low nibble. Example: byte 0x3F gives "3f".
     */
    private static String toHex(byte[] buf) {
        StringBuilder result = new StringBuilder();
        for (byte aBuf : buf) {
            // The mask removes sign extension, so a negative byte such as 0xA5 still yields nibble
            // 10, which prints as 'a'.
            int halfbyte = (aBuf >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                result.append((0 <= halfbyte) && (halfbyte <= 9)
                        ? (char) ('0' + halfbyte)
                        : (char) ('a' + (halfbyte - 10)));
                halfbyte = aBuf & 0x0F;
            } while (two_halfs++ < 1);
        }
        return result.toString();
    }

    /**
     * 使用默认的key解密数据
     *
     * @param encryptVal 需要进行解密的数据
     * @return
     */
    public static String decrypt(String encryptVal) {
        return decryptWithKey(encryptVal, "");
    }

    /**
     * 使用指定的Key进行解密
     *
     * @param encryptVal 需要进行解密的数据
     * @return 解密后的原始数据
     */
    public static String decryptWithKey(String encryptVal, String key) {
        // The key text is replaced by its hex digest before use. The length used for wrapping is
        // the length of that digest string, and the data indexes cycle over it byte by byte.
        key = digestHex(key);
        int length = key.length();
        // Line breaks in the input are skipped by the decoder, so this reads the wrapped output of
        // encrypt as well as the single-line output of encryptNoWrap.
        byte[] data = Base64.decode(encryptVal, Base64.DEFAULT);
        byte[] decryptBts = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            int offset = i % length;
            decryptBts[i] = (byte) (data[i] ^ key.getBytes()[offset]);
        }
        // The XORed bytes are turned back into text with the platform default charset, which
        // mirrors the getBytes call used when encrypting.
        return new String(decryptBts);
    }


    /**
     * 使用默认KEY对数据进行加密
     *
     * @param encryptVal 数据本源
     * @return 密文后的数据
     */
    public static String encryptNoWrap(String encryptVal) {
        String key = digestHex("");
        // The plaintext is encoded with the platform default charset, so decryption must run under
        // the same charset to restore it.
        byte[] data = encryptVal.getBytes();
        int length = key.length();
        int dataLength = data.length;
        byte[] encryptBts = new byte[data.length];
        for (int i = 0; i < dataLength; i++) {
            int offset = i % length;
            // The key char is XORed with the data byte and the result is cast back to a byte.
            encryptBts[i] = (byte) (data[i] ^ key.charAt(offset));
        }
        // Base64 output is ASCII, so reading it as UTF-8 keeps it unchanged. If the charset lookup
        // throws, an empty string is returned.
        try {
            return new String(Base64.encode(encryptBts,
                    Base64.NO_WRAP), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Returns the hex digest of the file's content, read in 1024-byte chunks. It returns null for
     * an empty name, a path that is not a regular file, or any exception while hashing. The stream
     * is closed on every path through the finally block.
     */
    public static String fileHash(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }
        File file = new File(fileName);
        if (!file.isFile() || !file.exists()) {
            return null;
        }
        int len;
        byte[] buff = new byte[1024];
        FileInputStream fis = null;
        try {
            MessageDigest md5 = MessageDigest.getInstance("");
            fis = new FileInputStream(file);
            while ((len = fis.read(buff, 0, buff.length)) != -1) {
                md5.update(buff, 0, len);
            }
            return toHex(md5.digest());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(fis);
        }
        return null;
    }

    /**
     * 计算摘要并转为Hex字符串
     *
     * @param plainText 原始字符串
     * @return 摘要的Hex字符串
     */
    public static String digestHex(String plainText) {
        // On NoSuchAlgorithmException the exception is printed and an empty string is returned
        // instead of a digest.
        String hashtext = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("");
            digest.update(plainText.getBytes());
            byte[] digests = digest.digest();
            StringBuilder hexString = new StringBuilder("");
            for (byte aByte : digests) {
                // Adding 256 maps a negative byte into 0..255 before Integer.toHexString. For
                // example, -1 becomes 255 and prints as "ff".
                int byteValue = aByte;
                if (byteValue < 0) {
                    byteValue += 256;
                }
                if (byteValue < 16) {
                    hexString.append("");
                }
                hexString.append(Integer.toHexString(byteValue));
            }
            hashtext = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hashtext;
    }

    /**
     * 对参数进行签名
     *
     * @param params 需要进行签名的参数
     * @return
     */
    public static Map<String, String> signParams(Map<String, String> params) {
        // Keys are sorted in natural String order, and each pair is appended as key=value+,
        // including a trailing plus. A null value appears as "null". Example: {b=2, a=1} hashes
        // the text "a=1+b=2+".
        Set<String> keySet = params.keySet();
        List<String> keyList = new ArrayList<>(keySet);
        Collections.sort(keyList);
        StringBuilder tmpSign = new StringBuilder();
        for (String key : keyList) {
            tmpSign.append(key).append('=').append(params.get(key)).append('+');
        }
        String sign = digestHex(tmpSign.append("").toString());
        Log.i(logTag, "sign:" + sign);
        // The caller's map is changed and returned, so it must be mutable. A zsSign entry that is
        // already present would be hashed with the rest before it is overwritten.
        params.put("zsSign", sign);
        return params;
    }

    /**
     * Same cipher as encryptNoWrap, but Base64.DEFAULT wraps the output into lines and ends it
     * with a newline.
     */
    public static String encrypt(String encryptVal) {

        String key = digestHex("");
        byte[] data = encryptVal.getBytes();
        int length = key.length();
        int dataLength = data.length;
        byte[] encryptBts = new byte[data.length];
        for (int i = 0; i < dataLength; i++) {
            int offset = i % length;
            encryptBts[i] = (byte) (data[i] ^ key.charAt(offset));

        }
        try {
            return new String(Base64.encode(encryptBts,
                    Base64.DEFAULT), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }
}
