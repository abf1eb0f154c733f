/*
 * Stand-in for the native library marketsec-mk-2345 behind com.landefen.app.library.security.SecJob
 * (the maker's library cannot be had here). Built by the Maven build with gcc and the JDK's JNI
 * headers into target/native. Encryption is a keyed XOR stream (the salt, else a built-in key, mixed
 * with the algorithm number) wrapped in Base64, so its output is text and decrypt reverses it.
 * The check o000000o always refuses.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static const char DEFAULT_KEY[] = "marketsec-mk-2345";
static const char B64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

static void xor_stream(unsigned char *data, jsize len, const unsigned char *key, jsize key_len, jint algorithm) {
    for (jsize i = 0; i < len; i++) {
        data[i] ^= (unsigned char) (key[i % key_len] + algorithm * 31 + i);
    }
}

static int b64_value(unsigned char c) {
    const char *p = c ? strchr(B64, c) : NULL;
    return p ? (int) (p - B64) : -1;
}

/* Copies the Java byte arrays, runs the XOR stream; the caller frees *out. */
static unsigned char *keyed_copy(JNIEnv *env, jbyteArray input, jbyteArray salt, jint algorithm, jsize *out_len) {
    jsize len = (*env)->GetArrayLength(env, input);
    unsigned char *data = malloc(len > 0 ? len : 1);
    (*env)->GetByteArrayRegion(env, input, 0, len, (jbyte *) data);
    jsize key_len = salt ? (*env)->GetArrayLength(env, salt) : 0;
    unsigned char *key = malloc(key_len > 0 ? key_len : sizeof(DEFAULT_KEY));
    if (key_len > 0) {
        (*env)->GetByteArrayRegion(env, salt, 0, key_len, (jbyte *) key);
    } else {
        key_len = (jsize) strlen(DEFAULT_KEY);
        memcpy(key, DEFAULT_KEY, key_len);
    }
    xor_stream(data, len, key, key_len, algorithm);
    free(key);
    *out_len = len;
    return data;
}

static jbyteArray to_java(JNIEnv *env, const unsigned char *data, jsize len) {
    jbyteArray result = (*env)->NewByteArray(env, len);
    if (result) {
        (*env)->SetByteArrayRegion(env, result, 0, len, (const jbyte *) data);
    }
    return result;
}

/* encrypt: XOR stream, then Base64 */
JNIEXPORT jbyteArray JNICALL Java_com_landefen_app_library_security_SecJob_O000000o(
        JNIEnv *env, jclass cls, jobject context, jbyteArray input, jbyteArray salt, jint algorithm) {
    if (!input) {
        return NULL;
    }
    jsize len;
    unsigned char *data = keyed_copy(env, input, salt, algorithm, &len);
    jsize out_len = (len + 2) / 3 * 4;
    unsigned char *out = malloc(out_len > 0 ? out_len : 1);
    jsize o = 0;
    for (jsize i = 0; i < len; i += 3) {
        unsigned int n = data[i] << 16;
        if (i + 1 < len) n |= data[i + 1] << 8;
        if (i + 2 < len) n |= data[i + 2];
        out[o++] = B64[(n >> 18) & 63];
        out[o++] = B64[(n >> 12) & 63];
        out[o++] = i + 1 < len ? B64[(n >> 6) & 63] : '=';
        out[o++] = i + 2 < len ? B64[n & 63] : '=';
    }
    jbyteArray result = to_java(env, out, out_len);
    free(data);
    free(out);
    return result;
}

/* decrypt: Base64 back to bytes, then the same XOR stream; NULL for text that is not Base64 */
JNIEXPORT jbyteArray JNICALL Java_com_landefen_app_library_security_SecJob_o000000O(
        JNIEnv *env, jclass cls, jobject context, jbyteArray input, jbyteArray salt, jint algorithm) {
    if (!input) {
        return NULL;
    }
    jsize len = (*env)->GetArrayLength(env, input);
    if (len % 4 != 0) {
        return NULL;
    }
    unsigned char *text = malloc(len > 0 ? len : 1);
    (*env)->GetByteArrayRegion(env, input, 0, len, (jbyte *) text);
    unsigned char *raw = malloc(len / 4 * 3 + 1);
    jsize r = 0;
    for (jsize i = 0; i < len; i += 4) {
        int a = b64_value(text[i]), b = b64_value(text[i + 1]);
        int c = text[i + 2] == '=' ? 0 : b64_value(text[i + 2]);
        int d = text[i + 3] == '=' ? 0 : b64_value(text[i + 3]);
        if (a < 0 || b < 0 || c < 0 || d < 0) {
            free(text);
            free(raw);
            return NULL;
        }
        unsigned int n = (a << 18) | (b << 12) | (c << 6) | d;
        raw[r++] = (n >> 16) & 255;
        if (text[i + 2] != '=') raw[r++] = (n >> 8) & 255;
        if (text[i + 3] != '=') raw[r++] = n & 255;
    }
    free(text);
    jbyteArray plain = to_java(env, raw, r);
    free(raw);
    jsize out_len;
    unsigned char *data = keyed_copy(env, plain, salt, algorithm, &out_len);
    jbyteArray result = to_java(env, data, out_len);
    free(data);
    return result;
}

/* the integrity check: always refuses */
JNIEXPORT jboolean JNICALL Java_com_landefen_app_library_security_SecJob_o000000o(
        JNIEnv *env, jclass cls, jobject context) {
    return JNI_FALSE;
}
