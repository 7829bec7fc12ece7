// Stand-in for the app's API server: an HTTP server on this machine that answers the app's
// requests from the in-memory state of Backend.
package com.kb.tikkio.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the app's API on localhost (port 8089, or the system property tikkio.api.port). Tests
 * reach its state through the admin paths under /__test/, which the app never uses, so that they
 * work whichever class loader started the server.
 */
public class ApiServer {

    /** An HTML page. */
    record Html(String text) { }

    /** A 302 redirect to a path on this server. */
    record Redirect(String path) { }

    private static ApiServer running;

    /** Root URL, as the app's http_base names it. */
    public final String base;
    private Backend backend;

    private ApiServer(int port) throws IOException, JSONException {
        base = "http://localhost:" + port;
        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (BindException e) {
            // Already served, by this JVM under another class loader or by a separate run.
            return;
        }
        backend = new Backend(base);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-server");
            t.setDaemon(true);
            return t;
        }));
        // The dispatcher thread inherits the daemon flag of the thread that starts it.
        Thread starter = new Thread(http::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Starts the server once per JVM and class loader; returns the running instance. */
    public static synchronized ApiServer start() {
        if (running == null) {
            try {
                running = new ApiServer(Integer.getInteger("tikkio.api.port", 8089));
            } catch (IOException | JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return running;
    }

    public static void main(String[] args) throws InterruptedException {
        ApiServer server = start();
        System.out.println("API stand-in " + (server.backend == null ? "already running at " : "serving ") + server.base);
        if (server.backend != null) Thread.currentThread().join();
    }

    /** Throws away all state and seeds it again from events.json. */
    public void reset() {
        admin("/__test/reset");
    }

    /**
     * Posts a form to an admin path (or any path) and returns the JSON reply. keyValues alternate
     * names and values.
     */
    public JSONObject admin(String path, String... keyValues) {
        try {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                form.append(form.length() > 0 ? "&" : "").append(keyValues[i]).append('=')
                        .append(URLEncoder.encode(keyValues[i + 1], StandardCharsets.UTF_8));
            }
            HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
            c.setRequestMethod(path.equals("/__test/state") ? "GET" : "POST");
            if (!path.equals("/__test/state")) {
                c.setDoOutput(true);
                c.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            boolean ok = c.getResponseCode() < 400;
            String body = new String((ok ? c.getInputStream() : c.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
            if (!ok) throw new IllegalStateException(c.getResponseCode() + " " + body);
            return new JSONObject(body);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One request: method, path, query and form parameters, JSON body and API token. */
    static final class Req {
        final String method;
        final String path;
        final Map<String, String> p = new HashMap<>();
        final JSONObject json;
        final String token;

        Req(HttpExchange ex) throws IOException, JSONException {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            token = ex.getRequestHeaders().getFirst("X-API-Token");
            parse(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            json = isJson(ex) ? new JSONObject(body.isEmpty() ? "{}" : body) : null;
            if (json == null) parse(body);
        }

        /** Repeated names are joined with commas. */
        private void parse(String s) {
            if (s == null || s.isEmpty()) return;
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                p.merge(k, v, (a, b) -> a + "," + b);
            }
        }

        Req need(String m) {
            if (!method.equals(m)) throw new Backend.Fail(405, "Use " + m + " for " + path);
            return this;
        }

        /** The path part after the given prefix. */
        String rest(String prefix) {
            return path.substring(prefix.length());
        }
    }

    static boolean isJson(HttpExchange ex) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        return type != null && type.startsWith("application/json");
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            Object reply;
            synchronized (backend) {
                reply = route(new Req(ex));
            }
            if (reply instanceof byte[] png) {
                type = "image/png";
                body = png;
            } else if (reply instanceof Html html) {
                type = "text/html; charset=utf-8";
                body = html.text().getBytes(StandardCharsets.UTF_8);
            } else if (reply instanceof Redirect r) {
                code = 302;
                ex.getResponseHeaders().set("Location", base + r.path());
                body = new byte[0];
            } else {
                body = reply.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            code = e instanceof Backend.Fail f ? f.code : e instanceof JSONException ? 400 : 500;
            if (code == 500) e.printStackTrace();
            body = ("{\"" + (isJson(ex) ? "errorMessage" : "error") + "\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}")
                    .getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private Object route(Req q) throws JSONException {
        Backend b = backend;
        switch (q.path) {
            case "/v2/events": return b.lists(q.need("POST").json, q.token);
            case "/v2/events/more": return b.more(q.need("POST").json, q.token);
            case "/events/search": return b.search(q.need("POST").p, q.token);
            case "/events/get": return b.event(q.need("POST").p, q.token);
            case "/user/register": return b.register(q.need("POST").p);
            case "/user/auth": return b.login(q.need("POST").p);
            case "/user/forgot": return b.forgot(q.need("POST").p);
            case "/user/facebook/authenticate": return b.facebookLogin(q.need("POST").p);
            case "/user/facebook/check": return b.facebookCheck(q.need("POST").p);
            case "/user/facebook/connect": return b.facebookConnect(b.auth(q.need("POST").token), q.p);
            case "/user/facebook/disconnect": return b.facebookDisconnect(b.auth(q.need("GET").token));
            case "/user/profile/name":
            case "/user/profile/email":
            case "/user/profile/phone":
            case "/user/profile/password": return b.edit(b.auth(q.need("POST").token), q.rest("/user/profile/"), q.p);
            case "/user/device": return b.device(b.auth(q.need("POST").token), q.p);
            case "/user/list": return b.bookmarks(b.auth(q.need("GET").token));
            case "/user/list/save": return b.bookmark(b.auth(q.need("POST").token), q.p, true);
            case "/user/list/delete": return b.bookmark(b.auth(q.need("POST").token), q.p, false);
            case "/user/context/home": return b.homeContext(b.auth(q.need("GET").token));
            case "/user/context/list": return b.listContext(b.auth(q.need("GET").token));
            case "/user/wallet": return b.wallet(b.auth(q.need("GET").token));
            case "/user/card/change": return b.cardChange(b.auth(q.need("GET").token));
            case "/user/card/save": return b.cardSave(b.auth(q.need("POST").token), q.p);
            case "/user/card/remove": return b.cardRemove(b.auth(q.need("GET").token));
            case "/cart/purchase": return b.purchase(b.auth(q.need("POST").token), q.p);
            case "/cart/easypayment": return b.easyPayment(b.auth(q.need("POST").token), q.p);
            case "/cart/capture": return b.capture(b.auth(q.need("POST").token), q.p);
            case "/__test/reset": b.reset(); return new JSONObject().put("status", 1);
            case "/__test/user": return b.testUser(q.need("POST").p);
            case "/__test/state": return b.state();
            default:
        }
        String[] parts = q.path.split("/");
        q.need("GET");
        if (q.path.startsWith("/events/image/")) return b.image(q.rest("/events/image/"));
        if (q.path.startsWith("/seatmap/session/")) return b.seatsChosen(q.rest("/seatmap/session/"), q.p.get("seat"));
        if (q.path.startsWith("/seatmap/") && parts.length == 4) return b.seatmap(b.auth(q.token), parts[2], parts[3]);
        if (q.path.startsWith("/cart/fields/")) {
            // /cart/fields/{tx}, /cart/fields/{tx}/save, /cart/fields/{tx}/done
            if (parts.length == 4) return b.fieldsPage(b.auth(q.token), parts[3]);
            if (parts.length == 5 && parts[4].equals("save")) return b.fieldsSave(parts[3], q.p);
            if (parts.length == 5 && parts[4].equals("done")) return new Html(Backend.page("Thank you", "<p>The ticket details are saved.</p>"));
        }
        if (q.path.startsWith("/pay/") || q.path.startsWith("/card/")) {
            // /pay/{tx}, /pay/{tx}/confirm, /pay/{tx}/done and the same under /card/
            boolean card = parts[1].equals("card");
            if (parts.length == 3) return b.payPage(parts[2], card, null);
            if (parts.length == 4 && parts[3].equals("confirm")) return b.payConfirm(parts[2], card, q.p);
            if (parts.length == 4 && parts[3].equals("done")) return new Html(Backend.page("Done", card ? "<p>The card is saved.</p>"
                    : "OK".equals(q.p.get("responseCode")) ? "<p>The payment is approved.</p>" : "<p>The payment is cancelled.</p>"));
        }
        throw new Backend.Fail(404, "No such path: " + q.path);
    }
}
