package com.teltatec.ps.connectid.rp.pf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.unboundid.util.ssl.PEMFileTrustManager;
import com.unboundid.util.ssl.SSLUtil;

import java.io.File;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.pf.FederationServer;
import standin.remote.RemoteServers;

class ConnectIDRelyingPartyAdapterTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static RemoteServers remote;
    private static FederationServer server;

    /** The README's two example configs, the remote servers on a free port. */
    @BeforeAll
    static void start() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        remote = RemoteServers.start(read("stubs/config/connectid-remote.json", port).put("port", port));
        server = FederationServer.start(read("stubs/config/connectid-rp.json", port).put("port", 0));
    }

    private static ObjectNode read(String file, int port) throws Exception {
        return (ObjectNode) JSON.readTree(Files.readString(Path.of(file)).replace("localhost:9450", "localhost:" + port));
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        remote.stop();
    }

    /** A browser that keeps its cookies and follows redirects, trusting the stand-in's certificate, as curl -L does. */
    private static String login(String authServerId) throws Exception {
        HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager())
                .followRedirects(HttpClient.Redirect.ALWAYS)
                .sslContext(new SSLUtil(new PEMFileTrustManager(new File("stubs/config/tls/server-ca.pem"))).createSSLContext())
                .build();
        return browser.send(HttpRequest.newBuilder(URI.create(server.baseUrl()
                + "/as/authorization.oauth2?userid=alice&auth_server_id=" + authServerId)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    /** PAR, the provider's redirect relayed by the callback handler, then the code exchange with the callback URI. */
    @Test
    void loginAtTheChosenIdentityProvider() throws Exception {
        JsonNode answer = JSON.readTree(login("idp-bank"));
        assertEquals("SUCCESS", answer.path("status").asText(), answer.toString());
        assertEquals("alice", answer.path("attributes").path("userKey").asText());
        assertEquals(remote.baseUrl() + "/idp-bank", answer.path("attributes").path("issuer").asText());
        assertFalse(answer.path("attributes").path("access_token").asText().isEmpty());
        assertFalse(answer.path("attributes").path("id_token").asText().isEmpty());
    }

    /** Retired and inactive servers are left out of the list, so they are unknown; a provider that refuses the PAR. */
    @Test
    void unknownOrRetiredServerAndProviderErrorAreRefused() throws Exception {
        for (String id : new String[]{"idp-bank-old", "idp-suspended", "idp-nowhere"}) {
            assertTrue(login(id).contains("<h1>Error</h1>"), id);
        }
        assertTrue(login("idp-telco").contains("Failure initiating FAPI request"));
    }
}
