/*
 * Starts the remote servers and the federation server from two JSON configs, each rewritten to
 * ports chosen at runtime. It gives tests an HTTP client that keeps one cookie session: send
 * follows redirects like a browser, exchange makes a single request and records Set-Cookie values,
 * and scim reads resources with a freshly fetched bearer token. The cookie map is the only
 * per-session state, and newSession clears it.
 */
package com.teltatec.ps.cdr.data.in.pf;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import standin.pf.FederationServer;
import standin.remote.RemoteServers;

/** Test helper: the README's two example configs on free ports, and a browser that follows redirects with cookies. */
final class DataInStandIns {

    static final ObjectMapper JSON = new ObjectMapper();
    final RemoteServers remote;
    final FederationServer federation;
    final String federationUrl;
    final String remoteUrl;
    final Path dataDirectory;
    private final HttpClient client;
    /**
     * Maps each cookie name to its value; a later Set-Cookie with the same name replaces the value
     * and keeps its position.
     */
    private final Map<String, String> cookies = new LinkedHashMap<>();

    DataInStandIns(String federationConfig, String remoteConfig) throws Exception {
        this(federationConfig, remoteConfig, (federation, remote) -> { });
    }

    /** The example configs as the edit leaves them. */
    DataInStandIns(String federationConfig, String remoteConfig, BiConsumer<ObjectNode, ObjectNode> edit) throws Exception {
        // Both ports are chosen before either file is read, because each config may name the other
        // server's address.
        int federationPort = freePort();
        int remotePort = freePort();
        federationUrl = "http://localhost:" + federationPort;
        remoteUrl = "https://localhost:" + remotePort;
        ObjectNode remoteData = read(remoteConfig, federationPort, remotePort);
        ObjectNode config = read(federationConfig, federationPort, remotePort);
        // The edit sees both configs after the port rewrite and before either server starts, so it
        // can change anything the servers load.
        edit.accept(config, remoteData);
        remote = RemoteServers.start(remoteData);
        dataDirectory = Files.createTempDirectory("pf-data");
        config.put("dataDirectory", dataDirectory.toString());
        ((ObjectNode) config.path("instances").path(1).path("fields")).put("Data Holder List Refresh Seconds", "0");
        federation = FederationServer.start(config);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Both check methods are empty, so the client accepts the remote server's certificate
        // whoever issued it, and the https remote URL can be called.
        ssl.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) { }
            public void checkServerTrusted(X509Certificate[] chain, String authType) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        client = HttpClient.newBuilder().sslContext(ssl).build();
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system pick a port; the socket closes on return, and only the number is
        // passed on to the server started later.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static ObjectNode read(String file, int federationPort, int remotePort) throws Exception {
        // Only the literal strings localhost:9031 and localhost:9447 are rewritten, to the
        // federation port and the remote port.
        ObjectNode config = (ObjectNode) JSON.readTree(Files.readString(Path.of(file))
                .replace("localhost:9031", "localhost:" + federationPort).replace("localhost:9447", "localhost:" + remotePort));
        // A path containing "remote", such as 005-remote.json, gets the remote port; any other
        // file gets the federation port.
        config.put("port", file.contains("remote") ? remotePort : federationPort);
        return config;
    }

    void stop() throws Exception {
        federation.stop();
        remote.stop();
    }

    void newSession() {
        cookies.clear();
    }

    /** The answer's body after following redirects, as curl -L does (a POST answered 302 goes on as GET). */
    String send(String method, String url, String contentType, String body) throws Exception {
        HttpResponse<String> response = exchange(method, url, contentType, body, null);
        // A relative Location is resolved against the URL just requested; a 3xx answer without
        // Location throws NoSuchElementException.
        while (response.statusCode() / 100 == 3) {
            url = response.request().uri().resolve(response.headers().firstValue("Location").orElseThrow()).toString();
            response = exchange("GET", url, null, null, null);
        }
        return response.body();
    }

    HttpResponse<String> exchange(String method, String url, String contentType, String body, String bearer) throws Exception {
        // A url starting with "/" is taken as a path on the federation server; any other url is
        // used whole.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url.startsWith("/") ? federationUrl + url : url))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        if (bearer != null) {
            request.header("Authorization", "Bearer " + bearer);
        }
        if (!cookies.isEmpty()) {
            request.header("Cookie", cookies.entrySet().stream().map(c -> c.getKey() + "=" + c.getValue())
                    .collect(Collectors.joining("; ")));
        }
        HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        // Each Set-Cookie is cut at its first ';' and then split at the first '=', so a value may
        // itself contain '='; a name=value pair must come before the first ';'.
        response.headers().allValues("Set-Cookie").forEach(c -> cookies.put(c.split(";")[0].split("=", 2)[0],
                c.split(";")[0].split("=", 2)[1]));
        return response;
    }

    /** The SCIM resources of an endpoint, read with a token from the federation server's token endpoint. */
    JsonNode scim(String endpoint) throws Exception {
        // This request bypasses exchange, so it sends no session cookies, and every call fetches a
        // new token.
        HttpResponse<String> token = client.send(HttpRequest.newBuilder(URI.create(federationUrl + "/as/token.oauth2"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("grant_type=client_credentials&client_id=scim-reader&client_secret=scim-secret"))
                .build(), HttpResponse.BodyHandlers.ofString());
        String bearer = JSON.readTree(token.body()).path("access_token").asText();
        // If Resources is absent, path returns a missing node, which iterates as empty.
        return JSON.readTree(exchange("GET", remoteUrl + "/scim/v2/" + endpoint, null, null, bearer).body()).path("Resources");
    }
}
