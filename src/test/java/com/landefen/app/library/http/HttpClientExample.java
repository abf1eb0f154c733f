/*
 * Walks the declarative client end to end. ServiceFactory turns the annotated DrawApi into calls,
 * the "test" environment points them at arti-k986.test, and pointHostsHere sends that host to a
 * local StandInServer. Sign-in answers with a cookie and a ticket that is then added as a header,
 * and the works route refuses any call lacking either, so signIn has to run before works. A last
 * call to a path with no route shows what enqueue hands its callback; all three results are only
 * printed.
 */
package com.landefen.app.library.http;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.landefen.app.library.http.bean.Response;
import com.landefen.app.library.security.SecJob;
import com.landefen.app.library.util.AppContextHolder;
import com.landefen.app.library.util.MmkvUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandInServer;

/**
 * Example of the declarative HTTP client, doing what a caller does: declares an API, creates it
 * through ServiceFactory and calls it against the stand-in server on loopback (host arti-k986.test).
 * The server answers in the app's format, {code, message, data} with data encrypted by SecJob.
 * Run: mvn -q test -Dtest=HttpClientExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpClientExample {

    /**
     * signIn is marked as a form POST; the server echoes the request method in each message, so
     * the printed lines show which method each call used.
     */
    interface DrawApi {
        @MethodFormPost
        @MethodPath("/api/session")
        Call<Response<Session>> signIn(@ParamName("user") String user, @ParamName("password") String password);

        @MethodPath("/api/works")
        Call<Response<Works>> works(@ParamName("page") Integer page, @ParamOptional @ParamName("tag") String tag);
    }

    static class Session {
        /**
         * Field names match the keys the server puts into data.
         */
        String ticket;
        String nickname;
    }

    static class Works {
        String owner;
        int page;
        String[] titles;
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // App-wide holders are filled before ServiceFactory builds a client, as the app's start-up
        // would do.
        AppContextHolder.init(app);
        AppContextHolder.setVersionName("1.0.3");
        AppContextHolder.setVersionCode(10003);
        AppContextHolder.setChannel("gf_default");
        MmkvUtils.init(app);
        StandInServer server = StandInServer.start(Files.createTempDirectory("api").toFile())
                .route("/api/session", exchange -> {
                    Map<String, String> params = StandInServer.params(exchange);
                    // The session cookie sid=s-<user> is set here, and works needs it sent back.
                    exchange.getResponseHeaders().add("Set-Cookie", "sid=s-" + params.get("user") + "; Path=/");
                    JsonObject data = new JsonObject();
                    data.addProperty("ticket", "T-" + params.get("user"));
                    data.addProperty("nickname", params.get("user"));
                    StandInServer.json(exchange, answer(app, 200, exchange.getRequestMethod() + " ok", data));
                })
                .route("/api/works", exchange -> {
                    Map<String, String> params = StandInServer.params(exchange);
                    // Both the draw-Ticket header and a Cookie header must be present; missing
                    // either gives code 401 with no data.
                    String ticket = exchange.getRequestHeaders().getFirst("draw-Ticket");
                    String cookie = exchange.getRequestHeaders().getFirst("Cookie");
                    if (ticket == null || cookie == null) {
                        StandInServer.json(exchange, "{\"code\":401,\"message\":\"sign in first\"}");
                        return;
                    }
                    JsonObject data = new JsonObject();
                    // substring(2) drops the "T-" prefix, so ticket T-alice gives an owner
                    // starting "alice", followed by the cookie and a channel that DrawApi does not
                    // declare.
                    data.addProperty("owner", ticket.substring(2) + " (" + cookie + ", channel " + params.get("channel") + ")");
                    data.addProperty("page", Integer.parseInt(params.get("page")));
                    data.add("titles", new com.google.gson.Gson().toJsonTree(new String[]{"sunset", "cat"}));
                    StandInServer.json(exchange, answer(app, 200, exchange.getRequestMethod() + " ok", data));
                })
                .pointHostsHere("arti-k986.test");
        try {
            BaseUrlProvider.setEnvOverride("test");
            DrawApi api = new ServiceFactory.ServiceFactoryBuilder().build().create(DrawApi.class);

            Response<Session> session = api.signIn("alice", "secret").execute();
            System.out.println("signIn -> " + session.getCode() + " " + session.getMessage()
                    + ", ticket " + session.getData().ticket);
            // The ticket becomes a header on later requests, which is what the works route checks
            // for.
            RequestHelper.addHeader("draw-Ticket", session.getData().ticket);

            Response<Works> works = api.works(1, null).execute();
            System.out.println("works -> " + works.getCode() + " " + works.getMessage() + ", owner "
                    + works.getData().owner + ", page " + works.getData().page
                    + ", titles " + String.join("/", works.getData().titles));

            AtomicReference<Object> outcome = new AtomicReference<>();
            new ServiceFactory.ServiceFactoryBuilder().build().create(MissingApi.class).missing()
                    .enqueue(new Call.Callback<Response<Works>>() {
                        @Override
                        public void onResponse(Response<Works> response) {
                            outcome.set(response);
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            outcome.set(error);
                        }
                    });
            // The callback is run via the main looper, so the loop idles it and waits up to 500 ×
            // 10 ms, about five seconds; if nothing arrives, null is printed.
            for (int i = 0; i < 500 && outcome.get() == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            System.out.println("missing (async) -> callback got " + outcome.get());
        } finally {
            // The header, the environment override and the server are all global, so they are
            // undone even when a call fails.
            RequestHelper.removeHeader("draw-Ticket");
            BaseUrlProvider.setEnvOverride(null);
            server.stop();
        }
    }

    interface MissingApi {
        @MethodPath("/api/missing")
        Call<Response<Works>> missing();
    }

    /** The app server's answer: data as SecJob-encrypted JSON text. */
    private static String answer(Context context, int code, String message, JsonObject data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("message", message);
        answer.addProperty("data", SecJob.encrypt(context, data.toString(), SecJob.ALGORITHM_1));
        return answer.toString();
    }
}
