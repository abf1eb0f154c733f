/*
 * Checks ResponseConverter, which turns an HTTP body into a Response<T> through Gson. While the
 * static AES switch is on, a string "data" field is decrypted with ALGORITHM_1 before it is
 * parsed, and an object "data" is parsed as it is. With the switch off the body is parsed exactly
 * as sent, and text that is not JSON raises a ConvertException that carries the raw body.
 */
package com.landefen.app.library.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.landefen.app.library.http.bean.Response;
import com.landefen.app.library.http.exception.ConvertException;
import com.landefen.app.library.http.wrap.OkHttpResponseBody;
import com.landefen.app.library.security.SecJob;
import com.landefen.app.library.util.AppContextHolder;
import com.landefen.app.library.util.MmkvUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Type;

import okhttp3.Headers;
import okhttp3.MediaType;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResponseConverterTest {
    /**
     * The anonymous TypeToken subclass keeps the JsonObject type argument at runtime, so the
     * converter knows what to parse "data" into.
     */
    private static final Type TYPE = new TypeToken<Response<JsonObject>>() {
    }.getType();
    private final ResponseConverter converter = new ResponseConverter(new Gson());

    @Before
    public void setUp() {
        AppContextHolder.init(RuntimeEnvironment.getApplication());
        MmkvUtils.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // setUseAes is static, so the default true is restored after each test or the AES-off test
        // would leave later conversions without decryption.
        ResponseConverter.setUseAes(true);
    }

    /**
     * Wraps the text in an OkHttp body with a JSON media type and no headers, which gives the
     * converter the ResponseBody type it accepts.
     */
    private static ResponseBody body(String text) {
        return new OkHttpResponseBody(okhttp3.ResponseBody.create(text, MediaType.get("application/json")), Headers.of());
    }

    @Test
    public void encryptedDataIsDecryptedPlainObjectsPassAsTheyAre() throws Exception {
        String secret = SecJob.encrypt(AppContextHolder.getContext(), "{\"n\":7}", SecJob.ALGORITHM_1);
        // The ciphertext sits as a quoted string in "data". The converter decrypts it to {"n":7}
        // and parses that, while code and message are read from the outer object.
        Response<JsonObject> decrypted = converter.convert(body("{\"code\":200,\"message\":\"ok\",\"data\":\"" + secret + "\"}"), TYPE);
        assertEquals(7, decrypted.getData().get("n").getAsInt());
        assertEquals("ok", decrypted.getMessage());

        // Here "data" is already an object, so it is parsed without decryption and n is 8.
        Response<JsonObject> plain = converter.convert(body("{\"code\":200,\"data\":{\"n\":8}}"), TYPE);
        assertEquals(8, plain.getData().get("n").getAsInt());
    }

    @Test
    public void withAesOffTheAnswerIsParsedAsItCame() throws Exception {
        ResponseConverter.setUseAes(false);
        // With AES off, the string "text" stays a plain String, and code 500 is returned inside
        // the Response rather than thrown.
        Response<String> answer = converter.convert(body("{\"code\":500,\"data\":\"text\"}"),
                new TypeToken<Response<String>>() {
                }.getType());
        assertEquals(500, answer.getCode());
        assertEquals("text", answer.getData());
    }

    @Test
    public void malformedAnswersFailWithTheirText() {
        try {
            // "<html>" is not JSON, so convert must throw, and the exception's getResponse returns
            // the text exactly as received.
            converter.convert(body("<html>"), TYPE);
            fail();
        } catch (ConvertException e) {
            assertEquals("<html>", e.getResponse());
        }
    }
}
