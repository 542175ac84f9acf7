// Backend stand-in for tests and the start: answers POST /api/v2/<action> from seed.json, state kept in memory.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class BackendServer {
    interface Action {
        JSONObject handle(JSONObject user, Map<String, String> params) throws JSONException;
    }

    interface Section {
        Object build(JSONObject user, Map<String, String> args) throws JSONException;
    }

    static final String BAD_TOKEN = "Token tidak benar, silakan login kembali";
    private static final Pattern REQUEST = Pattern.compile("requests\\[([^\\]]+)\\](?:\\[([^\\]]+)\\])?");

    final Map<String, Action> actions = new HashMap<>();
    final Map<String, Section> sections = new HashMap<>();
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    JSONObject seed;
    private final JSONObject users = new JSONObject();

    private BackendServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        actions.put("login", this::login);
        actions.put("validate-pin", this::validatePin);
        actions.put("get", this::get);
        SendMoney.register(this);
        Lists.register(this);
        Orders.register(this);
        Transactions.register(this);
        actions.put("update-security", (u, p) -> Settings.updateSecurity(seed, u, p));
        sections.put("settings", (u, a) -> Settings.section(seed, u, a));
        sections.put("account_details", (u, a) -> results(account(u).put("security", Settings.security(seed, u))));

        sections.put("products", (u, a) -> results(seed.getJSONArray("products")));
        sections.put("main_page", (u, a) -> results(seed.getJSONArray("main_page")));
        sections.put("regional", (u, a) -> results(seed.getJSONArray("regional")));
        sections.put("payments", (u, a) -> results(seed.getJSONArray("payments")));
        sections.put("config", (u, a) -> results(new JSONObject(seed.getJSONObject("config").toString()).put("pin_required", Settings.trxPin(seed, u))));
        sections.put("product_layout", (u, a) -> ok().put("result", seed.getString("product_layout")));
        sections.put("max_cart_item", (u, a) -> ok().put("result", seed.getInt("max_cart_item")));
        sections.put("top_menu", (u, a) -> optional("top_menu"));
        sections.put("bottom_menu", (u, a) -> optional("bottom_menu"));
        sections.put("splash_screen", (u, a) -> optional("splash_screen"));
        sections.put("popup", (u, a) -> optional("popup"));
        sections.put("privacy_policy", (u, a) -> ok().put("content", seed.getString("privacy_policy")));
        sections.put("navigation_menu", (u, a) -> results(seed.getJSONArray("navigation_menu")).put("override", false));
        sections.put("account", (u, a) -> results(account(u)));
        sections.put("unread_notification_count", (u, a) -> ok().put("result", unread(u)));
        sections.put("vouchers_by_id", (u, a) -> results(vouchersById(a.getOrDefault("id", ""))));
    }

    public static BackendServer start() throws IOException {
        BackendServer server = new BackendServer();
        Path path = Path.of("stubs/backend/seed.json");
        if (!Files.exists(path) && System.getProperty("backend.seed") != null) {
            path = Path.of(System.getProperty("backend.seed"));
        }
        try {
            server.seed = new JSONObject(Files.readString(path).replace("{base}", server.baseUrl()));
            JSONArray list = server.seed.getJSONArray("users");
            for (int i = 0; i < list.length(); i++) {
                server.users.put(list.getJSONObject(i).getString("username"), list.getJSONObject(i));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] png = placeholderPng();
        server.http.createContext("/api/v2/", server::serve);
        WebPages web = new WebPages(server, server.seed.optJSONObject("pages"));
        server.http.createContext("/api/v2/autologin", web::autologin);
        server.http.createContext("/", web::page);
        server.http.createContext("/assets/", exchange -> send(exchange, "image/png", png));
        server.http.setExecutor(server.executor);
        server.http.start();
        return server;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public synchronized JSONObject user(String username) {
        return users.optJSONObject(username);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        String action = exchange.getRequestURI().getPath().substring("/api/v2/".length());
        String body;
        synchronized (this) {
            try {
                body = answer(action, params).toString();
            } catch (JSONException | RuntimeException e) {
                body = "{\"success\":false,\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
            }
        }
        send(exchange, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject answer(String action, Map<String, String> params) throws JSONException {
        JSONObject user = users.optJSONObject(params.getOrDefault("auth_username", ""));
        if (!action.equals("login") && (user == null || user.getString("token").isEmpty()
                || !user.getString("token").equals(params.get("auth_token")))) {
            return fail(BAD_TOKEN);
        }
        Action handler = actions.get(action);
        return handler == null ? fail("Aksi tidak dikenal: " + action) : handler.handle(user, params);
    }

    private JSONObject login(JSONObject unused, Map<String, String> params) throws JSONException {
        JSONObject user = users.optJSONObject(params.getOrDefault("username", ""));
        if (user == null || !user.getString("password").equals(params.get("password"))) {
            return fail("Username atau password salah");
        }
        user.put("token", UUID.randomUUID().toString().replace("-", ""));
        return ok().put("token", user.getString("token"));
    }

    private JSONObject validatePin(JSONObject user, Map<String, String> params) throws JSONException {
        String pin = user.optString("pin");
        if (pin.isEmpty()) return fail("PIN belum diatur");
        return pin.equals(params.get("pin")) ? ok() : fail("PIN salah");
    }

    private JSONObject get(JSONObject user, Map<String, String> params) throws JSONException {
        if (user.optBoolean("unverified")) return fail("Silakan verifikasi akun kamu terlebih dahulu").put("error_code", "unverified");
        Map<String, Map<String, String>> requested = new LinkedHashMap<>();
        for (Map.Entry<String, String> param : params.entrySet()) {
            Matcher m = REQUEST.matcher(param.getKey());
            if (!m.matches()) continue;
            if (m.group(2) != null) {
                requested.computeIfAbsent(m.group(1), k -> new HashMap<>()).put(m.group(2), param.getValue());
            } else {
                requested.computeIfAbsent(m.group(1).matches("\\d+") ? param.getValue() : m.group(1), k -> new HashMap<>());
            }
        }
        // Home asks for the policy until the user agrees; its first request without it records the agreement.
        if (requested.containsKey("navigation_menu")) {
            if (!requested.containsKey("privacy_policy")) user.put("privacy_agreed", true);
            else if (user.optBoolean("privacy_agreed")) requested.remove("privacy_policy");
        }
        JSONObject out = ok();
        for (Map.Entry<String, Map<String, String>> request : requested.entrySet()) {
            Section section = sections.get(request.getKey());
            out.put(request.getKey(), section == null ? fail("Data tidak dikenal: " + request.getKey()) : section.build(user, request.getValue()));
        }
        return out;
    }

    private JSONObject account(JSONObject user) throws JSONException {
        long balance = user.getLong("balance");
        return new JSONObject().put("username", user.getString("username")).put("name", user.getString("name"))
                .put("email", user.getString("email")).put("phone", user.getString("phone")).put("balance", balance)
                .put("balance_str", String.format(new Locale("in", "ID"), "Rp%,d", balance));
    }

    private int unread(JSONObject user) throws JSONException {
        int count = 0;
        JSONArray notifications = user.getJSONArray("notifications");
        for (int i = 0; i < notifications.length(); i++) {
            if (!notifications.getJSONObject(i).getBoolean("read")) count++;
        }
        return count;
    }

    private JSONArray vouchersById(String ids) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray vouchers = seed.getJSONArray("vouchers");
        for (String id : ids.split(",")) {
            for (int i = 0; i < vouchers.length(); i++) {
                if (String.valueOf(vouchers.getJSONObject(i).getInt("id")).equals(id.trim())) out.put(vouchers.get(i));
            }
        }
        return out;
    }

    JSONObject voucher(int id) throws JSONException {
        JSONArray vouchers = seed.getJSONArray("vouchers");
        for (int i = 0; i < vouchers.length(); i++) {
            if (vouchers.getJSONObject(i).getInt("id") == id) return vouchers.getJSONObject(i);
        }
        return null;
    }

    private JSONObject optional(String key) throws JSONException {
        return seed.has(key) ? results(seed.get(key)) : new JSONObject().put("success", false);
    }

    static JSONObject ok() throws JSONException {
        return new JSONObject().put("success", true);
    }

    static JSONObject results(Object results) throws JSONException {
        return ok().put("results", results);
    }

    static JSONObject fail(String message) throws JSONException {
        return new JSONObject().put("success", false).put("message", message);
    }

    static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static byte[] placeholderPng() throws IOException {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 64; i++) image.setRGB(i % 8, i / 8, 0xBDBDBD);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
