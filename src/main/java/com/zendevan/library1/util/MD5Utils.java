/*
 * Hashes a string to a 32-character lower-case hex MD5 digest.
 */
package com.zendevan.library1.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {
    /** The lower-case hex MD5 of the string's UTF-8 bytes. */
    public static String strMD5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff stops negative bytes from sign-extending, so each byte gives
                // exactly two digits; for example, -1 gives "ff".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms must provide MD5, so reaching this means the runtime is broken.
            throw new IllegalStateException(e);
        }
    }
}
