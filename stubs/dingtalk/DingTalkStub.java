/*
 * DingTalk stand-in: not DingTalk, a small local HTTP server for runs and tests on a machine that cannot reach it.
 * It answers the four calls of DingTalkAuthClient from the users listed in users.tsv:
 *   POST /v1.0/oauth2/userAccessToken   auth code + client id/secret -> user access token
 *   GET  /v1.0/contact/users/me         user access token -> profile
 *   POST /v1.0/oauth2/accessToken       app key/secret -> corp access token
 *   POST /topapi/user/getbyunionid      corp token + unionid -> errcode 0 / 60121 (not in the organisation) / 40014 (unknown token)
 * Run: java stubs/dingtalk/DingTalkStub.java [port, default 18080] [users file, default stubs/dingtalk/users.tsv]
 * The client id and secret it accepts come from DINGTALK_CLIENT_ID / DINGTALK_CLIENT_SECRET (default local-client / local-secret).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DingTalkStub {

    record User(String staffId, String authCode, String unionId, String openId, String nick, String mobile,
                String email, boolean inOrg) {
    }

    static final String CLIENT_ID = env("DINGTALK_CLIENT_ID", "local-client");
    static final String CLIENT_SECRET = env("DINGTALK_CLIENT_SECRET", "local-secret");
    static final Map<String, User> BY_CODE = new HashMap<>();
    static final Map<String, User> BY_UNION_ID = new HashMap<>();
    /**
     * Tokens issued here stay valid for the life of the process even though each reply states
     * expireIn 7200; DingTalk itself rejects an access token once that time has passed.
     */
    static final Map<String, User> USER_TOKENS = new ConcurrentHashMap<>();
    static final Set<String> CORP_TOKENS = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        Path users = Path.of(args.length > 1 ? args[1] : "stubs/dingtalk/users.tsv");
        List<String> lines = Files.readAllLines(users, StandardCharsets.UTF_8);
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).isBlank() || lines.get(i).startsWith("#")) {
                continue;
            }
            String[] f = lines.get(i).split("\t");
            User u = new User("staff" + i, f[0], f[1], f[2], f[3], f[4], f[5], Boolean.parseBoolean(f[6]));
            BY_CODE.put(u.authCode(), u);
            BY_UNION_ID.put(u.unionId(), u);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", DingTalkStub::handle);
        server.start();
        System.out.println("DingTalk stand-in on http://127.0.0.1:" + port + " with " + BY_CODE.size() + " users");
    }

    static void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
        switch (route) {
            case "POST /v1.0/oauth2/userAccessToken" -> {
                // Entries in BY_CODE are never removed, so one auth code can be exchanged for any
                // number of user tokens here, whereas DingTalk accepts each auth code only once.
                User u = BY_CODE.get(field(body, "code"));
                if (!CLIENT_ID.equals(field(body, "clientId")) || !CLIENT_SECRET.equals(field(body, "clientSecret"))) {
                    reply(ex, 400, json("code", "invalidClient", "message", "client id or secret is wrong"));
                } else if (u == null) {
                    reply(ex, 400, json("code", "invalidAuthCode", "message", "auth code is unknown"));
                } else {
                    String token = UUID.randomUUID().toString();
                    USER_TOKENS.put(token, u);
                    reply(ex, 200, json("accessToken", token, "expireIn", 7200));
                }
            }
            case "GET /v1.0/contact/users/me" -> {
                String token = ex.getRequestHeaders().getFirst("x-acs-dingtalk-access-token");
                User u = token == null ? null : USER_TOKENS.get(token);
                if (u == null) {
                    reply(ex, 401, json("code", "InvalidAuthentication", "message", "access token is unknown"));
                } else {
                    reply(ex, 200, json("nick", u.nick(), "unionId", u.unionId(), "openId", u.openId(),
                            "mobile", u.mobile(), "email", u.email()));
                }
            }
            case "POST /v1.0/oauth2/accessToken" -> {
                if (!CLIENT_ID.equals(field(body, "appKey")) || !CLIENT_SECRET.equals(field(body, "appSecret"))) {
                    reply(ex, 400, json("code", "invalidClient", "message", "app key or secret is wrong"));
                } else {
                    String token = UUID.randomUUID().toString();
                    CORP_TOKENS.add(token);
                    reply(ex, 200, json("accessToken", token, "expireIn", 7200));
                }
            }
            case "POST /topapi/user/getbyunionid" -> {
                String query = ex.getRequestURI().getQuery();
                String token = query != null && query.startsWith("access_token=") ? query.substring(13) : null;
                User u = BY_UNION_ID.get(field(body, "unionid"));
                if (token == null || !CORP_TOKENS.contains(token)) {
                    reply(ex, 200, json("errcode", 40014, "errmsg", "invalid access_token"));
                } else if (u == null || !u.inOrg()) {
                    reply(ex, 200, json("errcode", 60121, "errmsg", "user not found"));
                } else {
                    reply(ex, 200, "{\"errcode\":0,\"errmsg\":\"ok\",\"result\":" + json("contact_type", 0, "userid", u.staffId()) + "}");
                }
            }
            default -> reply(ex, 404, json("code", "notFound", "message", route));
        }
    }

    /** Reads a string field of a flat JSON object. */
    static String field(String body, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
        return m.find() ? m.group(1) : null;
    }

    /** Writes a flat JSON object from name/value pairs; numbers stay numbers. */
    static String json(Object... pairs) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            sb.append(i == 0 ? "" : ",").append('"').append(pairs[i]).append("\":");
            sb.append(v instanceof Number ? v : "\"" + String.valueOf(v).replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
        }
        return sb.append('}').toString();
    }

    static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    static String env(String name, String fallback) {
        String v = System.getenv(name);
        return v == null || v.isBlank() ? fallback : v;
    }
}
