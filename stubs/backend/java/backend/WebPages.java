// Backend stand-in for tests and the start: autologin (session cookie and redirect) and the web pages it serves from the seed.
package backend;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The web side of the stand-in: autologin opens a session, whose cookie then gets the seed's pages. */
class WebPages {
    private final BackendServer server;
    private final JSONObject pages;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    WebPages(BackendServer server, JSONObject pages) {
        this.server = server;
        this.pages = pages;
    }

    void autologin(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        BackendServer.parseForm(exchange.getRequestURI().getRawQuery(), params);
        JSONObject user = server.user(params.getOrDefault("auth_username", ""));
        if (user == null || user.optString("token").isEmpty() || !user.optString("token").equals(params.get("auth_token"))) {
            redirect(exchange, "/user/login");
            return;
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, user.optString("username"));
        exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/; HttpOnly");
        // The app sends the base64 unescaped, so a '+' arrives as a space.
        redirect(exchange, new String(Base64.getMimeDecoder().decode(params.getOrDefault("redirect", "").replace(' ', '+')), StandardCharsets.UTF_8));
    }

    void page(HttpExchange exchange) throws IOException {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie == null || !sessions.containsKey(cookie.replaceAll(".*session=([^;]*).*", "$1"))) {
            redirect(exchange, "/user/login");
            return;
        }
        String html = pages.optString(exchange.getRequestURI().getPath(), null);
        byte[] body = (html == null ? "Halaman tidak ditemukan" : html).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(html == null ? 404 : 200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }
}
