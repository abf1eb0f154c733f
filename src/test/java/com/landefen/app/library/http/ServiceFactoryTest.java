/*
 * Runs ServiceFactory end to end. Api declares calls through annotations, create turns them into
 * Call objects, and a StandInServer answers on the declared paths. The /echo route reports the
 * method, URI, body and the draw-Ticket and Cookie headers back, encrypted with ALGORITHM_1, and
 * sets a sid cookie, so each test sees what the client sent once the converter has decrypted the
 * answer. setUp maps the request hosts to the server and picks the "test" environment, and
 * tearDown undoes the override, the header and the server.
 */
package com.landefen.app.library.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.landefen.app.library.http.bean.Response;
import com.landefen.app.library.http.exception.ConvertException;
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

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServiceFactoryTest {
    /**
     * Each method covers one way of declaring a call: a form POST, a GET with an optional param, a
     * JSON POST with a raw body, a custom verb on a fixed full URL, and a path that answers with
     * an error.
     */
    interface Api {
        @MethodFormPost
        @MethodPath("/echo")
        Call<Response<Echo>> form(@ParamName("q") String q);

        @MethodPath("/echo")
        Call<Response<Echo>> get(@ParamName("q") String q, @ParamOptional @ParamName("opt") String opt);

        @MethodJsonPost
        @MethodPath("/echo")
        Call<Response<Echo>> json(String body);

        @MethodVerb("PUT")
        @MethodUrl("http://api.example.test/echo?fixed=1")
        Call<Response<Echo>> put(@ParamName("q") String q);

        @MethodPath("/broken")
        Call<Response<Echo>> broken();
    }

    /**
     * The field names match the keys of the echo JSON, so Gson fills them from the decrypted data.
     */
    static class Echo {
        String method;
        String uri;
        String body;
        String ticket;
        String cookie;
    }

    private StandInServer server;
    /**
     * Filled inside the /echo handler, one entry per request, and read only after execute has
     * returned.
     */
    private final List<String> seen = new ArrayList<>();
    private Api api;

    @Before
    public void setUp() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        AppContextHolder.init(app);
        AppContextHolder.setChannel("gf_default");
        MmkvUtils.init(app);
        server = StandInServer.start(Files.createTempDirectory("sf").toFile())
                .route("/echo", exchange -> {
                    JsonObject echo = new JsonObject();
                    echo.addProperty("method", exchange.getRequestMethod());
                    echo.addProperty("uri", exchange.getRequestURI().toString());
                    echo.addProperty("body", new String(StandInServer.body(exchange), StandardCharsets.UTF_8));
                    echo.addProperty("ticket", exchange.getRequestHeaders().getFirst("draw-Ticket"));
                    echo.addProperty("cookie", exchange.getRequestHeaders().getFirst("Cookie"));
                    // Records method and Content-Type, because the echo report itself does not
                    // include the media type that the JSON POST test checks.
                    seen.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type"));
                    // The next request sends this cookie back in its Cookie header, which is how
                    // the second call in the first test sees sid=42.
                    exchange.getResponseHeaders().add("Set-Cookie", "sid=42; Path=/");
                    StandInServer.json(exchange, "{\"code\":200,\"message\":\"ok\",\"data\":\""
                            + SecJob.encrypt(app, echo.toString(), SecJob.ALGORITHM_1) + "\"}");
                })
                .route("/broken", exchange -> StandInServer.send(exchange, 500, "text/plain", "oops".getBytes()))
                .pointHostsHere("arti-k986.test", "api.example.test");
        // The environment override is static, so it is set before the factory is built and cleared
        // in tearDown.
        BaseUrlProvider.setEnvOverride("test");
        api = new ServiceFactory.ServiceFactoryBuilder().build().create(Api.class);
    }

    @After
    public void tearDown() {
        RequestHelper.removeHeader("draw-Ticket");
        BaseUrlProvider.setEnvOverride(null);
        server.stop();
    }

    @Test
    public void declaredCallsSendParamsHeadersAndCookiesAndConvertTheAnswer() throws Exception {
        // The form POST sends q=cat as the body, while the common params such as channel still go
        // into the query string.
        Response<Echo> first = api.form("cat").execute();
        assertEquals(200, first.getCode());
        assertEquals("POST", first.getData().method);
        assertEquals("q=cat", first.getData().body);
        assertTrue(first.getData().uri, first.getData().uri.startsWith("/echo?") && first.getData().uri.contains("channel=gf_default"));

        // Added after the first call, so only the second request carries the ticket; tearDown
        // removes it.
        RequestHelper.addHeader("draw-Ticket", "T-1");
        Echo second = api.get("dog", null).execute().getData();
        assertEquals("GET", second.method);
        // The URI ends with &q=dog: the common params come first, the declared param is appended
        // last, and the null optional opt adds nothing after it.
        assertTrue(second.uri, second.uri.endsWith("&q=dog"));
        assertEquals("T-1", second.ticket);
        assertEquals("sid=42", second.cookie);
    }

    @Test
    public void getParamsAreUrlEncoded() throws Exception {
        // The value mixes a space, &, =, # and a CJK character. Each must be percent-encoded as
        // UTF-8, with the space as %20, or the server would read extra params or a fragment.
        Echo echo = api.get("a b&c=d#画", null).execute().getData();
        assertTrue(echo.uri, echo.uri.endsWith("&q=a%20b%26c%3Dd%23%E7%94%BB"));
    }

    @Test
    public void jsonBodyAndFullUrlAsDeclared() throws Exception {
        Echo json = api.json("{\"a\":1}").execute().getData();
        assertEquals("{\"a\":1}", json.body);
        // seen.get(0) is this JSON POST, the first request in the test, and its Content-Type must
        // start with application/json, with any charset after it.
        assertTrue(seen.get(0), seen.get(0).startsWith("POST application/json"));

        Echo put = api.put("x").execute().getData();
        assertEquals("PUT", put.method);
        // The fixed URL's query is kept as given, with no common params appended, and q travels in
        // the PUT body as form data.
        assertEquals("/echo?fixed=1", put.uri);
        assertEquals("q=x", put.body);
    }

    @Test
    public void aRequiredParamMayNotBeNull() {
        try {
            // The null is rejected while the Call is being created, before any request is sent, so
            // execute is never reached.
            api.get(null, null);
            fail();
        } catch (IllegalArgumentException expected) {
            // @ParamName without @ParamOptional
        }
    }

    @Test
    public void errorsReachTheCallback() throws Exception {
        AtomicReference<Throwable> error = new AtomicReference<>();
        // The callback is expected through the main looper, which Robolectric runs only when
        // idled, so the loop below keeps idling it until the failure arrives.
        api.broken().enqueue(new Call.Callback<Response<Echo>>() {
            @Override
            public void onResponse(Response<Echo> response) {
                fail();
            }

            @Override
            public void onFailure(Throwable e) {
                error.set(e);
            }
        });
        // At most 500 rounds of 10 ms, about 5 seconds, idling the main looper each round so a
        // posted callback can run.
        for (int i = 0; i < 500 && error.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // /broken answers 500 with the plain text "oops", which the converter cannot parse, so the
        // failure is a ConvertException that holds that text.
        assertTrue(String.valueOf(error.get()), error.get() instanceof ConvertException);
        assertEquals("oops", ((ConvertException) error.get()).getResponse());

        // Once the server is stopped, the next synchronous call fails on the connection with an
        // IOException rather than with a converter error.
        server.stop();
        try {
            api.get("x", null).execute();
            fail();
        } catch (IOException expected) {
            // nobody listens any more
        }
    }
}
