/*
 * STAND-IN for Flume's sign-in service, the page the app's sign-in screen loads
 * (ZaltaTro.FLUME_URL, pointed here by StandIns.pointAppHere). Reached only on this machine.
 *   GET  /login        the sign-in form (email, password), posting to /saml/login
 *   POST /saml/login   good credentials: a page that sets the cookie auth_code=<new code>;
 *                      bad ones: 401 Unauthorized
 * Each account has its Flume locations. The cloud stand-in trades an issued code, once, for the
 * locations of the account that signed in (as the vendor's cloud does with Flume).
 */
package com.zaltatro.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class FlumeSignInStandIn {
    public static final String EMAIL = "owner@example.com", PASSWORD = "flume-pass";

    /** email -> password */
    public final Map<String, String> passwords = new HashMap<>();
    /** email -> location id -> name */
    public final Map<String, Map<Integer, String>> locations = new HashMap<>();
    /** issued and not yet traded code -> email */
    public final Map<String, String> codes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextLocationId = 1001;
    private HttpServer http;

    public FlumeSignInStandIn() {
        account(EMAIL, PASSWORD, "Home", "Cabin");
    }

    public synchronized void account(String email, String password, String... locationNames) {
        passwords.put(email, password);
        Map<Integer, String> places = new LinkedHashMap<>();
        for (String name : locationNames) places.put(nextLocationId++, name);
        locations.put(email, places);
    }

    public FlumeSignInStandIn start(String host, int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), port), 8);
        http.createContext("/", this::serve);
        http.start();
        return this;
    }

    /** the sign-in page */
    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/login"; }

    public void stop() {
        if (http != null) http.stop(0);
    }

    /** the locations [{id, name}] of the account an issued code belongs to; null for a code not issued or already traded */
    public synchronized JsonArray trade(String code) {
        String email = codes.remove(code);
        if (email == null) return null;
        JsonArray out = new JsonArray();
        for (Map.Entry<Integer, String> place : locations.get(email).entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("id", place.getKey());
            o.addProperty("name", place.getValue());
            out.add(o);
        }
        return out;
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("POST".equals(exchange.getRequestMethod()) && path.equals("/saml/login")) {
                Map<String, String> form = new HashMap<>();
                for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    String[] kv = pair.split("=", 2);
                    if (kv.length == 2) form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
                String code = signIn(form.get("email"), form.get("password"));
                if (code == null) {
                    send(exchange, 401, "<html><body>Wrong email or password</body></html>");
                } else {
                    exchange.getResponseHeaders().add("Set-Cookie", "auth_code=" + code + "; Path=/");
                    send(exchange, 200, "<html><body>Signed in</body></html>");
                }
            } else if (path.equals("/login")) {
                send(exchange, 200, "<html><body><form method=\"post\" action=\"/saml/login\">"
                        + "<input name=\"email\" type=\"email\"><input name=\"password\" type=\"password\">"
                        + "<button type=\"submit\">Sign in</button></form></body></html>");
            } else {
                send(exchange, 404, "");
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized String signIn(String email, String password) {
        if (email == null || password == null || !password.equals(passwords.get(email))) return null;
        String code = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        codes.put(code, email);
        return code;
    }

    private static void send(HttpExchange exchange, int status, String html) throws IOException {
        byte[] out = html.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) try (OutputStream o = exchange.getResponseBody()) { o.write(out); }
    }
}
