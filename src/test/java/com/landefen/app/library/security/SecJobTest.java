/*
 * Checks SecJob round trips. encrypt gives Base64 text that decrypt turns back into the input, and
 * the four-argument forms also take a salt that must match on both sides. Empty input or input
 * that is not Base64 gives an empty string rather than an exception, and o000000o returns false in
 * this environment.
 */
package com.landefen.app.library.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.landefen.app.library.util.AppContextHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SecJobTest {
    private Context context;

    @Before
    public void setUp() {
        AppContextHolder.init(RuntimeEnvironment.getApplication());
        context = AppContextHolder.getContext();
    }

    @Test
    public void encryptedTextIsTextAndDecryptsBack() {
        // CJK characters inside JSON show that multi-byte text survives the round trip.
        String plain = "{\"name\":\"画图\",\"n\":1}";
        String secret = SecJob.encrypt(context, plain, SecJob.ALGORITHM_1);
        assertNotEquals(plain, secret);
        // The ciphertext uses only the standard Base64 alphabet, so it can be put inside a JSON
        // string, as the HTTP tests do.
        assertTrue(secret.matches("[A-Za-z0-9+/=]+"));
        assertEquals(plain, SecJob.decrypt(context, secret, SecJob.ALGORITHM_1));
    }

    @Test
    public void keyAndAlgorithmMatter() {
        String secret = SecJob.encrypt(context, "hello", "salt", SecJob.ALGORITHM_2);
        assertEquals("hello", SecJob.decrypt(context, secret, "salt", SecJob.ALGORITHM_2));
        // With a different salt the decryption does not give back the text, whatever it returns
        // instead.
        assertNotEquals("hello", SecJob.decrypt(context, secret, "other", SecJob.ALGORITHM_2));
        // The same text and salt under ALGORITHM_3 give a ciphertext different from the
        // ALGORITHM_2 one.
        assertNotEquals(secret, SecJob.encrypt(context, "hello", "salt", SecJob.ALGORITHM_3));
    }

    @Test
    public void emptyOrNonBase64InputGivesEmptyText() {
        assertEquals("", SecJob.encrypt(context, "", SecJob.ALGORITHM_1));
        assertEquals("", SecJob.decrypt(context, "not base64!", SecJob.ALGORITHM_1));
    }

    @Test
    public void integrityCheckRefuses() {
        // Under Robolectric this check returns false, and the test fixes that result.
        assertFalse(SecJob.o000000o(context));
    }
}
