/*
 * Part of the stand-in for the remote servers (see RemoteServers): one HTTP exchange as a role sees it.
 */
package standin.remote;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import javax.net.ssl.SSLPeerUnverifiedException;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public class Call {
    private final HttpExchange exchange;
    private final String prefix;
    private String body;
    private boolean answered;

    Call(HttpExchange exchange, String prefix) {
        this.exchange = exchange;
        this.prefix = prefix;
    }

    void run(RemoteServers.Role role) throws IOException {
        try {
            role.handle(this);
            if (!answered) {
                error(404, "not_found", "no such resource: " + method() + " " + exchange.getRequestURI().getPath());
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (!answered) {
                error(500, "server_error", String.valueOf(e.getMessage()));
            }
        } finally {
            exchange.close();
        }
    }

    public String method() {
        return exchange.getRequestMethod();
    }

    /** The path below the role's prefix, "" or starting with "/". */
    public String path() {
        String path = exchange.getRequestURI().getPath();
        return path.substring(Math.min(prefix.length(), path.length()));
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    public String query(String name) {
        return params(exchange.getRequestURI().getRawQuery()).get(name);
    }

    public String body() throws IOException {
        if (body == null) {
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }
        return body;
    }

    public JsonNode json() throws IOException {
        return RemoteServers.JSON.readTree(body());
    }

    /** The form parameters of an application/x-www-form-urlencoded body, the first value of each. */
    public Map<String, String> form() throws IOException {
        return params(body());
    }

    /** The bearer token of the Authorization header, or null. */
    public String bearer() {
        String auth = header("Authorization");
        return auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : null;
    }

    /** {user, password} of a Basic Authorization header, or null. */
    public String[] basic() {
        String auth = header("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        return colon < 0 ? null : new String[]{pair.substring(0, colon), pair.substring(colon + 1)};
    }

    /** The client's TLS certificate, or null when it showed none. */
    public X509Certificate clientCertificate() {
        if (!(exchange instanceof HttpsExchange)) {
            return null;
        }
        try {
            Certificate[] chain = ((HttpsExchange) exchange).getSSLSession().getPeerCertificates();
            return chain.length > 0 ? (X509Certificate) chain[0] : null;
        } catch (SSLPeerUnverifiedException e) {
            return null;
        }
    }

    public void respond(int status, String contentType, String text) throws IOException {
        answered = true;
        byte[] bytes = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
    }

    public void respondJson(int status, Object value) throws IOException {
        respond(status, "application/json", value instanceof String ? (String) value : RemoteServers.JSON.writeValueAsString(value));
    }

    public void setHeader(String name, String value) {
        exchange.getResponseHeaders().set(name, value);
    }

    /** An OAuth-style error: {"error":..., "error_description":...}. */
    public void error(int status, String error, String description) throws IOException {
        Map<String, String> body = new LinkedHashMap<>();
        body.put("error", error);
        body.put("error_description", description);
        respondJson(status, body);
    }

    static Map<String, String> params(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return params;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            // A repeated parameter silently keeps its first value, whereas the OAuth 2.0 standard
            // forbids sending a request parameter more than once, so a server following it would
            // reject such a request instead.
            params.putIfAbsent(name, value);
        }
        return params;
    }
}
