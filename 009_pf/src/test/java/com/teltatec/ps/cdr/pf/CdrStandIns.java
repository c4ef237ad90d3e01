package com.teltatec.ps.cdr.pf;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.pf.FederationServer;
import standin.remote.RemoteServers;

/**
 * Test helper: the README's remote servers and federation server (stubs/config/pf) on free ports, started once,
 * with the recipient's client registered once.
 */
public final class CdrStandIns {

    public static final ObjectMapper JSON = new ObjectMapper();
    public static final String ASSERTION_TYPE = "urn:ietf:params:oauth:client-assertion-type:jwt-bearer";
    private static CdrStandIns running;

    public final String fed;
    public final String remote;
    public final String clientId;
    private final HttpClient http;

    private CdrStandIns() throws Exception {
        int fedPort = freePort();
        int remotePort = freePort();
        RemoteServers.start(config("remote.json", fedPort, remotePort));
        fed = "http://localhost:" + fedPort;
        remote = "https://localhost:" + remotePort;
        FederationServer.start(config("cdr.json", fedPort, remotePort));
        http = HttpClient.newHttpClient(); // the federation server made its trusted CA the default
        HttpResponse<String> registered = send("POST", fed + "/as/clients.oauth2", registrationRequest(fed),
                "Content-Type", "application/jwt");
        clientId = JSON.readTree(registered.body()).path("client_id").asText();
    }

    public static synchronized CdrStandIns get() throws Exception {
        if (running == null) {
            running = new CdrStandIns();
        }
        return running;
    }

    private static JsonNode config(String file, int fedPort, int remotePort) throws Exception {
        return JSON.readTree(Files.readString(Path.of("stubs/config/pf", file))
                .replace("9031", String.valueOf(fedPort)).replace("9446", String.valueOf(remotePort)));
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The recipient's registration request JWT for that audience, with the register's software statement. */
    public String registrationRequest(String audience) throws Exception {
        return registrationRequest(audience, "recipient-app", "\"redirect_uris\":[\"https://recipient.example/callback\"],");
    }

    /** The registration request JWT of that software product, with those redirect_uris members (or none). */
    public String registrationRequest(String audience, String product, String redirectUris) throws Exception {
        String statement = send("GET", remote + "/register/ssa/" + product, null).body();
        return sign("{\"iss\":\"" + product + "\",\"aud\":\"" + audience + "\",\"software_statement\":\"" + statement
                + "\"," + redirectUris + "\"token_endpoint_auth_method\":\"private_key_jwt\","
                + "\"token_endpoint_auth_signing_alg\":\"ES256\",\"grant_types\":[\"client_credentials\",\"authorization_code\","
                + "\"refresh_token\"],\"response_types\":[\"code\"],\"authorization_signed_response_alg\":\"ES256\"}");
    }

    /** The claims signed with the data recipient's key. */
    public String sign(String claims) throws Exception {
        return send("POST", remote + "/recipient/sign", claims, "Content-Type", "application/json").body();
    }

    /** The recipient's client assertion for that audience. */
    public String assertion(String audience) throws Exception {
        return sign("{\"iss\":\"" + clientId + "\",\"sub\":\"" + clientId + "\",\"aud\":\"" + audience + "\"}");
    }

    /** A client-credentials access token of the recipient's client. */
    public String token(String scope) throws Exception {
        return JSON.readTree(send("POST", fed + "/as/token.oauth2", "grant_type=client_credentials&scope=" + scope
                + "&client_assertion_type=" + ASSERTION_TYPE + "&client_assertion=" + assertion(fed + "/as/token.oauth2"),
                "Content-Type", "application/x-www-form-urlencoded").body()).path("access_token").asText();
    }

    /**
     * Runs the authorization-code request of user alice with a request object of that scope and claims; the
     * Location it redirects to.
     */
    public String authorize(String scope, String claims) throws Exception {
        String request = sign("{\"client_id\":\"" + clientId + "\",\"response_type\":\"code\",\"response_mode\":\"jwt\","
                + "\"scope\":\"" + scope + "\",\"claims\":" + claims + "}");
        return send("GET", fed + "/as/authorization.oauth2?client_id=" + clientId + "&response_type=code&userid=alice"
                + "&redirect_uri=https://recipient.example/callback&scope=" + scope.replace(' ', '+') + "&request=" + request,
                null).headers().firstValue("Location").orElse("");
    }

    /** The token endpoint's answer to the client (authenticated by its assertion) for that grant. */
    public JsonNode grant(String grantType, String parameters) throws Exception {
        return JSON.readTree(send("POST", fed + "/as/token.oauth2", "grant_type=" + grantType + "&" + parameters
                + "&client_assertion_type=" + ASSERTION_TYPE + "&client_assertion=" + assertion(fed + "/as/token.oauth2"),
                "Content-Type", "application/x-www-form-urlencoded").body());
    }

    /** The access and refresh tokens of a new authorization with a sharing duration of an hour. */
    public JsonNode authorizedTokens(String scope) throws Exception {
        String location = authorize(scope, "{\"sharing_duration\":3600,\"id_token\":{\"acr\":{\"values\":[\"urn:cds.au:cdr:2\"]}}}");
        return grant("authorization_code", "redirect_uri=https://recipient.example/callback&code="
                + location.substring(location.indexOf("code=") + 5));
    }

    public HttpResponse<String> send(String method, String url, String body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
