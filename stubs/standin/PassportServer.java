/*
 * Stand-in for the passport (sign-in) server of passport.account.example / login.account.example,
 * which cannot be had here: JSON routes under /v3/user on the StandInServer. Accounts, sessions and
 * codes are kept in memory; a code "sent by SMS" is logged (and kept for codeSentTo). Passwords
 * arrive MD5-hashed; code-sending and password login need a validate token from the captcha
 * stand-in.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.zendevan.captcha.CaptchaManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PassportServer {
    private static final String BASE = "/v3/user/";
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private int nextPassId = 1000;

    public static final class Account {
        public String uid;
        public int passid;
        public String username;
        public String phone;
        public String passwordMd5;
        public String nickname;
        /** A step the next login asks for ("phonebind", "pwdset"), and whether it may be skipped ("1"). */
        public String step;
        public String skip = "0";
    }

    private static final class Session {
        Account account;
        String syncCode;
        String fp;
        String cookie;
        String ticket;
        String bindToken;
    }

    private PassportServer() {
    }

    /** Adds the passport routes to the server and points the passport hosts at it. */
    public static PassportServer register(StandInServer server) {
        PassportServer passport = new PassportServer();
        server.route(BASE, passport::handle);
        server.pointHostsHere("passport.account.example", "login.account.example");
        return passport;
    }

    public synchronized Account addAccount(String username, String password, String phone) {
        Account account = new Account();
        account.passid = nextPassId++;
        account.uid = String.valueOf(account.passid);
        account.username = username;
        account.nickname = username;
        account.phone = phone;
        account.passwordMd5 = password == null ? null : md5(password);
        accounts.put(account.uid, account);
        return account;
    }

    public Account findAccount(String name) {
        for (Account account : accounts.values()) {
            if (name.equals(account.username) || name.equals(account.phone)) {
                return account;
            }
        }
        return null;
    }

    /** Signs the account in as a login and ticket check would: {syncCode, fp, ticket, cookie}. */
    public String[] signIn(Account account) {
        JsonObject login = login(account);
        Session session = sessions.get(login.get("syncCode").getAsString());
        session.ticket = UUID.randomUUID().toString();
        return new String[]{session.syncCode, session.fp, session.ticket, session.cookie};
    }

    /** The code last "sent by SMS" to the phone for the action, or null. */
    public String codeSentTo(String act, String phone) {
        return codes.get(act + ":" + phone);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(BASE.length());
        String body = new String(StandInServer.body(exchange), StandardCharsets.UTF_8);
        JsonObject params = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        Object[] answer = answer(path, params);
        JsonObject reply = new JsonObject();
        reply.addProperty("code", (Integer) answer[0]);
        reply.addProperty("message", (String) answer[1]);
        if (answer.length > 2 && answer[2] != null) {
            reply.add("data", gson.toJsonTree(answer[2]));
        }
        StandInServer.json(exchange, reply.toString());
    }

    private Object[] answer(String path, JsonObject params) {
        Session session;
        switch (path) {
            case "login/username": {
                if (!captcha(params, "captchaId")) {
                    return fail(300006, "请完成安全验证");
                }
                Account account = findAccount(param(params, "username"));
                if (account == null || account.passwordMd5 == null || !account.passwordMd5.equals(param(params, "password"))) {
                    return fail(400, "账号或密码错误");
                }
                return ok(login(account));
            }
            case "members/sendCode":
                if (!captcha(params, "captchaId")) {
                    return fail(300006, "请完成安全验证");
                }
                if (!param(params, "phone").matches("1\\d{10}")) {
                    return fail(400, "手机号码格式不正确");
                }
                return sendCode(param(params, "act"), param(params, "phone"));
            case "login/phone": {
                String phone = param(params, "phone");
                if (!takeCode("quick", phone, param(params, "smsCode"))) {
                    return fail(400, "验证码错误");
                }
                Account account = findAccount(phone);
                return ok(login(account != null ? account : addAccount(phone, null, phone)));
            }
            case "login/wxLogin":
            case "login/qqLogin": {
                String name = (path.startsWith("login/wx") ? "wx_" : "qq_") + param(params, "code");
                Account account = findAccount(name);
                return ok(login(account != null ? account : addAccount(name, null, null)));
            }
            case "sso/verifySsoForSdk": {
                session = sessions.get(param(params, "syncCode"));
                boolean restore = params.has("i");
                JsonObject data = new JsonObject();
                if (session == null || !session.fp.equals(param(params, "fp")) || (restore && !session.cookie.equals(param(params, "i")))) {
                    // a session the server does not know (any more): token and ticket invalid
                    data.addProperty("tokenStatus", "0");
                    data.addProperty("ticketStatus", "0");
                    return ok(data);
                }
                session.ticket = UUID.randomUUID().toString();
                data.addProperty("tokenStatus", "1");
                data.addProperty("ticketStatus", "1");
                data.addProperty("ticket", session.ticket);
                data.addProperty("i", "I=" + session.cookie + "; path=/");
                return ok(data);
            }
            case "sso/userInfoForSdk":
                session = byTicket(param(params, "ticket"));
                return session == null ? fail(401, "登录已失效") : ok(user(session.account));
            case "sso/clearSsoForSdk":
                session = byTicket(param(params, "ticket"));
                if (session == null) {
                    return fail(401, "登录已失效");
                }
                sessions.remove(session.syncCode);
                return ok(null);
            case "cloud/query": {
                JsonObject data = JsonParser.parseString("{\"sdkConfig\":{\"needShanyan\":false},\"neConfig\":{}}").getAsJsonObject();
                data.getAsJsonObject("neConfig").addProperty("captchaId", CaptchaManager.DEFAULT_CAPTCHA_ID);
                return ok(data);
            }
            case "members/popupCount":
                return sessions.containsKey(param(params, "syncCode")) ? ok(null) : fail(401, "登录已失效");
            case "members/setPassword":
                session = sessions.get(param(params, "syncCode"));
                if (session == null || !session.fp.equals(param(params, "fp"))) {
                    return fail(401, "登录已失效");
                }
                session.account.passwordMd5 = param(params, "password");
                if ("pwdset".equals(session.account.step)) {
                    session.account.step = null;
                }
                return ok(null);
            case "members/sendBindCodeForSdk":
                session = sessions.get(param(params, "syncCode"));
                if (session == null) {
                    return fail(401, "登录已失效");
                }
                if (!captcha(params, "captchaId")) {
                    return fail(300006, "请完成安全验证");
                }
                return sendCode(param(params, "act"), "oldBind".equals(param(params, "act")) ? session.account.phone : param(params, "phone"));
            case "members/checkBindCodeForSdk": {
                session = sessions.get(param(params, "syncCode"));
                if (session == null) {
                    return fail(401, "登录已失效");
                }
                if (!takeCode("oldBind", session.account.phone, param(params, "smsCode"))) {
                    return fail(400, "验证码错误");
                }
                session.bindToken = UUID.randomUUID().toString();
                JsonObject data = new JsonObject();
                data.addProperty("token", session.bindToken);
                return ok(data);
            }
            case "members/bindPhone":
            case "members/changePhoneForSdk": {
                session = sessions.get(param(params, "syncCode"));
                boolean change = path.endsWith("ForSdk");
                if (session == null || (change && !param(params, "token").equals(session.bindToken))) {
                    return fail(401, "登录已失效");
                }
                if (!takeCode(change ? "newBind" : "bind", param(params, "phone"), param(params, "smsCode"))) {
                    return fail(400, "验证码错误");
                }
                session.account.phone = param(params, "phone");
                if ("phonebind".equals(session.account.step)) {
                    session.account.step = null;
                }
                return ok(null);
            }
            case "logoff/sendCode":
                session = byTicket(param(params, "ticket"));
                if (session == null) {
                    return fail(401, "登录已失效");
                }
                if (!captcha(params, "CaptchaId")) {
                    return fail(300006, "请完成安全验证");
                }
                return sendCode("logoff", session.account.phone);
            case "logoff/logoff": {
                session = byTicket(param(params, "ticket"));
                if (session == null) {
                    return fail(401, "登录已失效");
                }
                if (!captcha(params, "CaptchaId")) {
                    return fail(300006, "请完成安全验证");
                }
                Account account = session.account;
                String code = param(params, "code");
                if (!code.equals(account.passwordMd5) && !takeCode("logoff", account.phone, code)) {
                    return fail(400, "验证失败");
                }
                accounts.remove(account.uid);
                sessions.values().removeIf(other -> other.account == account);
                return ok(null);
            }
            default:
                return fail(404, "unknown " + path);
        }
    }

    private Object[] sendCode(String act, String phone) {
        String code = String.valueOf(100000 + random.nextInt(900000));
        codes.put(act + ":" + phone, code);
        System.out.println("[passport stand-in] SMS to " + phone + " (" + act + "): code " + code);
        return ok(null);
    }

    private boolean takeCode(String act, String phone, String code) {
        return code != null && !code.isEmpty() && codes.remove(act + ":" + phone, code);
    }

    private boolean captcha(JsonObject params, String idKey) {
        return CaptchaManager.isValid(param(params, idKey), param(params, "NECaptchaValidate"));
    }

    private JsonObject login(Account account) {
        Session session = new Session();
        session.account = account;
        session.syncCode = UUID.randomUUID().toString();
        session.fp = UUID.randomUUID().toString();
        session.cookie = UUID.randomUUID().toString();
        sessions.put(session.syncCode, session);
        JsonObject data = new JsonObject();
        data.addProperty("syncCode", session.syncCode);
        data.addProperty("fp", session.fp);
        JsonObject processData = new JsonObject();
        processData.addProperty("isPop", account.step == null ? "0" : "1");
        processData.addProperty("step", account.step);
        processData.addProperty("skip", account.skip);
        processData.addProperty("subType", "1");
        data.add("processData", processData);
        return data;
    }

    private Session byTicket(String ticket) {
        for (Session session : sessions.values()) {
            if (ticket.equals(session.ticket)) {
                return session;
            }
        }
        return null;
    }

    private static JsonObject user(Account account) {
        JsonObject user = new JsonObject();
        user.addProperty("uid", account.uid);
        user.addProperty("passid", account.passid);
        user.addProperty("username", account.username);
        user.addProperty("name", account.username);
        user.addProperty("nickname", account.nickname);
        user.addProperty("phone", account.phone);
        user.addProperty("avatar", "");
        return user;
    }

    private static String param(JsonObject params, String key) {
        JsonElement value = params.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static Object[] ok(Object data) {
        return new Object[]{200, "success", data};
    }

    private static Object[] fail(int code, String message) {
        return new Object[]{code, message};
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
