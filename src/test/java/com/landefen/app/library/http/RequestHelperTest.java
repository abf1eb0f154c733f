/*
 * Checks the static request helpers: the common query params built from AppContextHolder's app
 * identity, the shared header map that each ApiRequest built afterwards picks up, and the
 * encrypted and plain JSON bodies. The header map is static, so every key a test adds must be
 * removed again or later tests would still see it.
 */
package com.landefen.app.library.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.landefen.app.library.security.SecJob;
import com.landefen.app.library.util.AppContextHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RequestHelperTest {
    @Before
    public void setUp() {
        // getCommonParams reads the version code and channel from AppContextHolder, so they are
        // set here and the first test expects exactly these values back, e.g. 10003 as the string
        // "10003".
        AppContextHolder.init(RuntimeEnvironment.getApplication());
        AppContextHolder.setVersionCode(10003);
        AppContextHolder.setChannel("gf_default");
    }

    @After
    public void tearDown() {
        // Removing both keys after each test keeps the static header map empty for the next test,
        // including ServiceFactoryTest, which also sends "draw-Ticket".
        RequestHelper.removeHeader("draw-Ticket");
        RequestHelper.removeHeader("X-A");
    }

    @Test
    public void commonParamsCarryTheAppIdentity() {
        Map<String, String> params = RequestHelper.getCommonParams();
        assertEquals("10003", params.get("appVerCode"));
        assertEquals("gf_default", params.get("channel"));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), params.get("packageName"));
        // The timestamp changes on every call, so only its presence is checked.
        assertTrue(params.containsKey("timestamp"));
    }

    @Test
    public void commonHeadersGoIntoEveryRequestAndTheRequestsOwnWin() {
        RequestHelper.addHeader("draw-Ticket", "T-9");
        RequestHelper.addHeaders(Collections.singletonMap("X-A", "common"));
        // The request's own "X-A" wins over the shared "common" value, while the shared
        // "draw-Ticket" still comes through.
        ApiRequest request = new ApiRequest.RequestBuilder()
                .setHeaders(Collections.singletonMap("X-A", "own")).build();
        assertEquals("T-9", request.getHeaders().get("draw-Ticket"));
        assertEquals("own", request.getHeaders().get("X-A"));

        RequestHelper.removeHeader("draw-Ticket");
        // A builder created after the removal no longer carries the header, so removed shared
        // headers do not reach later requests.
        assertEquals(null, new ApiRequest.RequestBuilder().build().getHeaders().get("draw-Ticket"));
    }

    @Test
    public void encryptedBodiesWrapTheJsonThatDecryptsBack() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("a", "1");
        String body = RequestHelper.encryptParams(AppContextHolder.getContext(), params);
        JsonObject wrapped = JsonParser.parseString(body).getAsJsonObject();
        // The body is a JSON object whose "data" string is the ALGORITHM_1 ciphertext, and
        // decrypting it with the same context gives back the params as JSON.
        assertEquals("{\"a\":\"1\"}", SecJob.decrypt(AppContextHolder.getContext(), wrapped.get("data").getAsString(), SecJob.ALGORITHM_1));
        // With encryption off the params come back as plain JSON, and with null params the result
        // is an empty string even when encryption is asked for.
        assertEquals("{\"a\":\"1\"}", RequestHelper.buildJsonBody(null, params, false));
        assertEquals("", RequestHelper.buildJsonBody(null, null, true));
    }
}
