// A small working replacement for the shop's server (mall.example, sc.shop.example,
// sc.shop-app.example), with a plain stand-in for WeChat's OAuth API (api.weixin.qq.com):
// one HTTPS server on 127.0.0.1:443, answering from users.tsv and the images under files/.
package shop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ShopServer {

    private static final Path DIR = Paths.get("stubs/server");
    private static final String[] FIELDS = {"openid", "unionid", "nickname", "headimgurl", "sex", "country", "province", "city"};

    /** When set, every request gets this body, as from a gateway in front of a shop that is down. */
    public static volatile String outage;

    private final Map<String, Map<String, String>> byOpenid = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> sessions = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> tokens = new ConcurrentHashMap<>();

    /** Starts the server unless one already listens on 127.0.0.1:443. */
    public static void start() throws Exception {
        HttpsServer server;
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException e) {
            return;
        }
        char[] pass = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(DIR.resolve("keystore.p12").toFile())) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        final ShopServer shop = new ShopServer();
        server.createContext("/", exchange -> {
            try {
                shop.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    private ShopServer() throws IOException {
        List<String> lines = Files.readAllLines(DIR.resolve("users.tsv"), StandardCharsets.UTF_8);
        List<String> columns = List.of(lines.get(0).split("\t"));
        for (String line : lines.subList(1, lines.size())) {
            Map<String, String> user = new HashMap<>();
            String[] values = line.split("\t");
            for (int i = 0; i < values.length; i++) {
                user.put(columns.get(i), values[i]);
            }
            byOpenid.put(user.get("openid"), user);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        if (outage != null) {
            ex.getResponseHeaders().set("Content-Type", "text/html");
            send(ex, outage.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/sns/oauth2/access_token")) {
            for (Map<String, String> user : byOpenid.values()) {
                // Codes here match any number of times, whereas WeChat accepts each code only
                // once; the appid, secret and grant_type parameters that WeChat requires are
                // ignored.
                if (user.get("code").equals(q.get("code"))) {
                    String token = UUID.randomUUID().toString();
                    // Tokens are kept until the server stops, although the reply says expires_in
                    // 7200, after which WeChat's tokens no longer work.
                    tokens.put(token, user);
                    json(ex, "{\"access_token\":\"" + token + "\",\"expires_in\":7200,\"openid\":\"" + user.get("openid")
                            + "\",\"scope\":\"snsapi_userinfo\",\"unionid\":\"" + user.get("unionid") + "\"}");
                    return;
                }
            }
            json(ex, "{\"errcode\":40029,\"errmsg\":\"invalid code\"}");
        } else if (path.equals("/sns/userinfo")) {
            Map<String, String> user = tokens.get(q.get("access_token"));
            if (user == null) {
                json(ex, "{\"errcode\":40001,\"errmsg\":\"invalid credential\"}");
                return;
            }
            StringBuilder profile = new StringBuilder("{\"privilege\":[]");
            for (String field : FIELDS) {
                profile.append(",\"").append(field).append("\":\"").append(user.get(field)).append('"');
            }
            json(ex, profile.append('}').toString());
        } else if (path.equals("/app/index.php")) {
            shop(ex, q);
        } else {
            Path file = DIR.resolve("files").resolve(path.substring(1)).normalize();
            if (!file.startsWith(DIR.resolve("files")) || !Files.isRegularFile(file)) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png" : "image/jpeg");
            ex.sendResponseHeaders(200, 0); // streamed with chunked transfer: no content length
            try (OutputStream out = ex.getResponseBody()) {
                Files.copy(file, out);
            }
        }
    }

    private void shop(HttpExchange ex, Map<String, String> q) throws IOException {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        String session = cookie == null ? "" : query(cookie.replace("; ", "&")).getOrDefault("PHPSESSID", "");
        switch (q.getOrDefault("do", "")) {
            case "app_login":
                String openid = q.getOrDefault("openid", "");
                if (openid.isEmpty() || q.getOrDefault("unionid", "").isEmpty()) {
                    json(ex, "{\"error_code\":1,\"message\":\"missing openid or unionid\"}");
                    return;
                }
                Map<String, String> user = byOpenid.computeIfAbsent(openid, id -> register(q));
                String id = UUID.randomUUID().toString().replace("-", "");
                sessions.put(id, user);
                ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + id + "; path=/");
                json(ex, "{\"error_code\":0,\"message\":\"ok\"}");
                return;
            case "app_api_wode":
                Map<String, String> account = sessions.get(session);
                if (account == null) {
                    json(ex, "{\"error_code\":1,\"message\":\"not logged in\"}");
                    return;
                }
                json(ex, "{\"error_code\":0,\"message\":\"\",\"data\":{\"user\":{\"uid\":\"" + account.get("uid")
                        + "\",\"credit2\":\"" + account.get("credit2") + "\",\"total_credit2\":\"" + account.get("total_credit2")
                        + "\",\"shopid\":\"" + account.get("shopid") + "\"}}}");
                return;
            case "app_logout":
                sessions.remove(session);
                json(ex, "{\"error_code\":0,\"message\":\"ok\"}");
                return;
            case "app_getshareimg":
                String name = q.getOrDefault("url", "");
                name = name.substring(name.lastIndexOf('/') + 1).replaceAll("\\.[^.]*$", "") + ".jpg";
                if (Files.isRegularFile(DIR.resolve("files/shares").resolve(name))) {
                    json(ex, "{\"error_code\":0,\"picurl\":\"https://sc.shop.example/shares/" + name + "\"}");
                } else {
                    json(ex, "{\"error_code\":1,\"message\":\"no share image\"}");
                }
                return;
            default:
                ex.sendResponseHeaders(404, -1);
        }
    }

    /** A new account for an openid the server has not seen, with empty balances. */
    private Map<String, String> register(Map<String, String> q) {
        Map<String, String> user = new HashMap<>(q);
        user.put("code", "");
        user.put("uid", String.valueOf(1001 + byOpenid.size()));
        user.put("credit2", "0.00");
        user.put("total_credit2", "0.00");
        user.put("shopid", String.valueOf(501 + byOpenid.size()));
        return user;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    private static void json(HttpExchange ex, String body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, byte[] body) throws IOException {
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
