/*
 * Starts the remote servers, then a gateway pointed at them, both on ports the system picks, and
 * sends HTTP requests to the gateway for the tests. The gateway config's fixed remote base URL is
 * replaced by the remote's actual one, so the remote has to start first. close stops the gateway
 * before the remote. Tests hold the harness in try-with-resources, so both stop even when an
 * assertion fails.
 */
package com.teltatec.ps.cdr.pa;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import standin.pa.AccessGateway;
import standin.remote.GatewayOAuthRole;
import standin.remote.RemoteServers;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.function.Consumer;

/** Starts the remote servers and a gateway from the README's configs, on free ports, for the access gateway tests. */
public class GatewayHarness implements AutoCloseable {
    /**
     * Public so that tests can reach a remote role's state or stop the remote partway through a
     * test.
     */
    public final RemoteServers remote;
    public final AccessGateway gateway;
    private final HttpClient client = HttpClient.newHttpClient();

    /** @param remoteData changes a test makes to the remote servers' data before they start */
    public GatewayHarness(String gatewayConfig, Consumer<ObjectNode> remoteData) throws Exception {
        // The remote data is read fresh from the file for each harness, so a test's changes never
        // reach another test.
        ObjectNode data = (ObjectNode) AccessGateway.JSON.readTree(new File("stubs/config/pa/remote.json"));
        // Port 0 is set before the test's changes are applied, so a change could still override
        // it. put returns the same node that is passed to accept.
        remoteData.accept(data.put("port", 0));
        remote = RemoteServers.start(data);
        // Every occurrence of the fixed URL in the config text is replaced before parsing, so URLs
        // anywhere in the JSON point at the remote's real port.
        String config = Files.readString(Path.of("stubs/config/pa", gatewayConfig)).replace("https://localhost:9443", remote.baseUrl());
        gateway = AccessGateway.start(((ObjectNode) AccessGateway.JSON.readTree(config)).put("port", 0));
    }

    public GatewayHarness(String gatewayConfig) throws Exception {
        this(gatewayConfig, data -> { });
    }

    /** An access token the remote token endpoint issues to that client. */
    public String token(String clientId) throws Exception {
        // The token has the accounts scope.
        return remote.role(GatewayOAuthRole.class).accessToken(clientId, "accounts");
    }

    public HttpResponse<String> get(String path, String bearer) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(gateway.baseUrl() + path));
        // A null bearer sends no Authorization header at all.
        if (bearer != null) {
            request.header("Authorization", "Bearer " + bearer);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * A null basicClient sends no credentials. The body is sent as given, so callers encode its
     * values themselves.
     */
    public HttpResponse<String> post(String path, String basicClient, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(gateway.baseUrl() + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body));
        if (basicClient != null) {
            // The Basic password is the client id followed by "-secret".
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                    (basicClient + ":" + basicClient + "-secret").getBytes(StandardCharsets.UTF_8)));
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    public static JsonNode json(HttpResponse<String> response) throws Exception {
        return AccessGateway.JSON.readTree(response.body());
    }

    /** A JWT with these claims and no signature to check, as the rules read it. */
    public static String unsignedJwt(String claims) {
        // The header and claims are encoded URL-safe without padding. The third part is the fixed
        // text "sig", not a signature over the first two parts.
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".sig";
    }

    @Override
    public void close() {
        // The gateway stops first, while the remote it calls is still up.
        gateway.stop();
        remote.stop();
    }
}
