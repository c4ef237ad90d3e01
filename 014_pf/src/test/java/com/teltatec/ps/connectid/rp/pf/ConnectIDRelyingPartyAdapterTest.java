/*
 * Runs the ConnectID relying-party login end to end. Remote servers come from
 * connectid-remote.json with an added idp-bank-2, and a federation server comes from
 * connectid-rp.json; both start once for the class and stop after it. login sends a cookie-keeping
 * browser through the authorization endpoint and returns the final page, which tests parse as JSON
 * or search for an error heading. One test instead calls OIDCHelper.processCodeExchange against a
 * small local server that serves a JWKS and a token answer, to check the id token's audience and
 * signature.
 */
package com.teltatec.ps.connectid.rp.pf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.teltatec.ps.connectid.rp.pf.utils.OIDCHelper;
import com.unboundid.util.ssl.PEMFileTrustManager;
import com.unboundid.util.ssl.SSLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500PrivateCredential;

import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jwk.RsaJwkGenerator;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.json.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.pf.FederationServer;
import standin.remote.RemoteServers;

class ConnectIDRelyingPartyAdapterTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static RemoteServers remote;
    private static FederationServer server;

    /**
     * The README's two example configs, the remote servers on a free port; one more server of the bank, idp-bank-2,
     * whose retirement date is not a day.
     */
    @BeforeAll
    static void start() throws Exception {
        // The socket is closed on leaving the try, which frees the port for the remote servers to
        // bind.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // read puts the chosen port in place of localhost:9450, so URLs in both configs reach
        // these remote servers.
        ObjectNode data = read("stubs/config/connectid-remote.json", port);
        // The first participant of the first role is the bank; withArray returns its
        // AuthorisationServers array for appending.
        ArrayNode bank = ((ObjectNode) data.path("roles").get(0).path("participants").get(0)).withArray("AuthorisationServers");
        // 2099-02-30 is not a real day, since February has no 30th. The new server reuses the
        // first bank server's discovery document, so logging in through it can succeed.
        bank.addObject().put("AuthorisationServerId", "idp-bank-2").put("RetirementDate", "2099-02-30")
                .set("OpenIDDiscoveryDocument", bank.get(0).path("OpenIDDiscoveryDocument"));
        remote = RemoteServers.start(data.put("port", port));
        // Port 0 leaves the port choice to the server; tests reach it through baseUrl.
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
        // The CookieManager keeps session cookies across every redirect. Redirect.ALWAYS follows
        // them even between schemes. The SSL context trusts server-ca.pem.
        HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager())
                .followRedirects(HttpClient.Redirect.ALWAYS)
                .sslContext(new SSLUtil(new PEMFileTrustManager(new File("stubs/config/tls/server-ca.pem"))).createSSLContext())
                .build();
        // userid picks the user and auth_server_id the identity provider; only the body of the
        // last response is returned.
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
        // The issuer is the remote base URL plus the provider path.
        assertEquals(remote.baseUrl() + "/idp-bank", answer.path("attributes").path("issuer").asText());
        assertFalse(answer.path("attributes").path("access_token").asText().isEmpty());
        assertFalse(answer.path("attributes").path("id_token").asText().isEmpty());
    }

    /** A retirement date that is not a day leaves that server listed, as one without a date; the others load too. */
    @Test
    void serverWithAnUnreadableRetirementDateStaysListed() throws Exception {
        // Only the status is checked: an unreadable date must not drop the server from the list.
        assertEquals("SUCCESS", JSON.readTree(login("idp-bank-2")).path("status").asText());
    }

    /** Retired and inactive servers are left out of the list, so they are unknown; a provider that refuses the PAR. */
    @Test
    void unknownOrRetiredServerAndProviderErrorAreRefused() throws Exception {
        // A retired, a suspended and a nonexistent id must each end on the error page.
        for (String id : new String[]{"idp-bank-old", "idp-suspended", "idp-nowhere"}) {
            assertTrue(login(id).contains("<h1>Error</h1>"), id);
        }
        // idp-telco is listed but refuses the PAR, which gives a different message from the
        // unknown-server error.
        assertTrue(login("idp-telco").contains("Failure initiating FAPI request"));
    }

    /** An id token that is not the provider's for this client is refused: one for another client, one signed with another key. */
    @Test
    void idTokenOfAnotherClientOrKeyIsRefused() throws Exception {
        RsaJsonWebKey key = RsaJwkGenerator.generateJwk(2048);
        // A one-element array lets the token handler read whichever token the loop sets later,
        // since a lambda can only capture effectively final variables.
        String[] idToken = new String[1];
        HttpServer provider = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        provider.createContext("/jwks", x -> answer(x, new JsonWebKeySet(key).toJson()));
        provider.createContext("/token", x -> answer(x, new JSONObject().put("access_token", "at").put("id_token", idToken[0]).toString()));
        provider.start();
        try {
            String issuer = "http://localhost:" + provider.getAddress().getPort();
            // The discovery document is built by hand, so issuer, token endpoint and JWKS all
            // point at this local server.
            JSONObject discovery = new JSONObject().put("issuer", issuer).put("token_endpoint", issuer + "/token").put("jwks_uri", issuer + "/jwks");
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream("stubs/config/tls/client.p12")) {
                store.load(in, "changeit".toCharArray());
            }
            // The first alias in client.p12 supplies both the certificate and the private key.
            String alias = store.aliases().nextElement();
            OIDCHelper helper = new OIDCHelper("connectid-rp", null, new X500PrivateCredential((X509Certificate) store.getCertificate(alias),
                    (PrivateKey) store.getKey(alias, "changeit".toCharArray())), alias, false);
            // The first token is signed with the served key but aimed at another-rp. The second
            // has the audience connectid-rp but is signed with a fresh key that is not in the
            // JWKS.
            for (String token : new String[]{idToken(key, issuer, "another-rp"), idToken(RsaJwkGenerator.generateJwk(2048), issuer, "connectid-rp")}) {
                idToken[0] = token;
                // The nonce nonce-1 matches the tokens' nonce claim, so each token differs from a
                // valid one only in audience or key.
                assertThrows(ConnectIDException.class, () -> helper.processCodeExchange(discovery, "verifier", "cb", "code", "nonce-1"));
            }
        } finally {
            provider.stop(0);
        }
    }

    /**
     * Issuer, audience, a five-minute expiry and nonce nonce-1 are signed with RS256 into compact
     * form.
     */
    private static String idToken(RsaJsonWebKey key, String issuer, String audience) throws Exception {
        JwtClaims claims = new JwtClaims();
        claims.setIssuer(issuer);
        claims.setAudience(audience);
        claims.setExpirationTimeMinutesInTheFuture(5);
        claims.setStringClaim("nonce", "nonce-1");
        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(claims.toJson());
        jws.setKey(key.getPrivateKey());
        jws.setAlgorithmHeaderValue("RS256");
        return jws.getCompactSerialization();
    }

    /**
     * Sends the UTF-8 body with its exact length; closing the stream ends the exchange.
     */
    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
