/*
 * Tests the terms-and-conditions adapter end to end against a stub consent API and a stub
 * federation server. Both are started once for the class and shared by every test, so state
 * written to the consent API persists from one test to the next. After raiseVersion runs, the
 * en-US localization of TnC stays at version 2.0 for any test that follows. Other tests start a
 * second server, call ConsentRESTAccessor directly, or configure TnCAdapterConfiguration by hand
 * against a port with no listener.
 */
package com.teltatec.ps.pf.adapter.idp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.teltatec.ps.pf.adapter.idp.ds.ConsentRESTAccessor;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.conf.Field;

import standin.pf.FederationServer;
import standin.pf.TestBrowser;
import standin.remote.RemoteServers;

class TnCAdapterTest {

    /**
     * Shared stub consent API; its baseUrl feeds both the adapter's config and the directly built
     * accessors.
     */
    private static RemoteServers remote;
    private static FederationServer server;

    /** The README's example, and one more definition, TnC-fr, in French alone. */
    @BeforeAll
    static void start() throws Exception {
        // The extra definition has to be added to the first role's definitions before
        // RemoteServers.start reads the data.
        ObjectNode data = (ObjectNode) new ObjectMapper().readTree(new File("stubs/config/tnc-remote.json"));
        ((ObjectNode) data.path("roles").get(0)).withArray("definitions").add(new ObjectMapper().readTree("{\"id\":\"TnC-fr\","
                + "\"localizations\":[{\"locale\":\"fr-FR\",\"version\":\"1.0\",\"titleText\":\"Conditions\",\"dataText\":\"Nom\",\"purposeText\":\"Compte\"}]}"));
        // Port 0 lets the system pick a free port, so baseUrl is known only after start.
        remote = RemoteServers.start(data.put("port", 0));
        // Started after the remote, because config reads remote.baseUrl().
        server = FederationServer.start(config("TnC"));
    }

    /**
     * Copies the example adapter config and points its first instance at the running stub and at
     * the given definition ID.
     */
    private static ObjectNode config(String definitionId) throws Exception {
        ObjectNode config = TestBrowser.exampleConfig("stubs/config/tnc.json");
        ((ObjectNode) config.path("instances").get(0).path("fields")).put("Consent API Base URL", remote.baseUrl())
                .put("Consent Definition ID for this Adapter", definitionId);
        return config;
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        remote.stop();
    }

    private static String login(TestBrowser browser, String user) throws Exception {
        return browser.get("/as/authorization.oauth2?userid=" + user);
    }

    /** Raises the en-US version of the definition through the consent API, as its administrator would. */
    private static void raiseVersion(String version) throws Exception {
        // Writes the TnC en-US localization directly, with the admin credentials, and not through
        // the adapter.
        HttpsURLConnection conn = (HttpsURLConnection) new URL(remote.baseUrl() + "/consent/v1/definitions/TnC/localizations/en-US").openConnection();
        conn.setRequestMethod("PUT");
        conn.setDoOutput(true);
        conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("consent-admin:consent-secret".getBytes()));
        try (OutputStream out = conn.getOutputStream()) {
            out.write(("{\"version\":\"" + version + "\",\"titleText\":\"Terms of use\",\"dataText\":\"New terms\",\"purposeText\":\"p\"}").getBytes());
        }
        // A 200 here means the new version is in place before the next login reads it.
        assertEquals(200, conn.getResponseCode());
    }

    @Test
    void acceptStoresConsentThenPassesUntilTheVersionGoesUp() throws Exception {
        TestBrowser browser = new TestBrowser(server.baseUrl());
        String page = login(browser, "alice");
        assertTrue(page.contains("<h1>Terms of use</h1>") && page.contains("We keep your name"), page);
        String success = "{\"status\":\"SUCCESS\",\"subject\":\"alice\"";
        assertTrue(browser.post(TestBrowser.resumePath(page), "tncAccept", "accept").startsWith(success));
        assertTrue(login(browser, "alice").startsWith(success));

        raiseVersion("2.0");
        page = login(browser, "alice");
        assertTrue(page.contains("New terms"), page);
        assertTrue(browser.post(TestBrowser.resumePath(page), "tncAccept", "accept").startsWith(success));
        assertTrue(login(browser, "alice").startsWith(success));
    }

    @Test
    void pageInTheBrowsersLocaleAndDeclineFails() throws Exception {
        // A plain HttpClient is used so the request can carry an Accept-Language header of fr-FR.
        HttpResponse<String> french = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create(server.baseUrl() + "/as/authorization.oauth2?userid=bob")).header("Accept-Language", "fr-FR").build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        assertTrue(french.body().contains("Conditions d'utilisation") && french.body().contains(">Refuser<"), french.body());
        // Declining on the French page's resume path has to end in a FAILURE answer.
        String answer = new TestBrowser(server.baseUrl()).post(TestBrowser.resumePath(french.body()), "tncAccept", "decline");
        assertTrue(answer.startsWith("{\"status\":\"FAILURE\""), answer);
    }

    @Test
    void unknownDefinitionLetsTheUserThrough() throws Exception {
        // This separate server is configured with a definition ID the stub doesn't hold, and the
        // finally block stops it even when the assertion fails.
        FederationServer unknown = FederationServer.start(config("NoSuchTnC"));
        try {
            String answer = new TestBrowser(unknown.baseUrl()).get("/as/authorization.oauth2?userid=carol");
            assertTrue(answer.startsWith("{\"status\":\"SUCCESS\",\"subject\":\"carol\""), answer);
        } finally {
            unknown.stop();
        }
    }

    /**
     * Builds the accessor directly, taking the consent endpoint and the definition ID as
     * arguments, with the stub's base URL, definitions path and admin credentials fixed.
     */
    private static ConsentRESTAccessor accessor(String consentEndpoint, String definitionId) {
        return new ConsentRESTAccessor(remote.baseUrl(), consentEndpoint, "/consent/v1/definitions", "consent-admin", "consent-secret", definitionId);
    }

    /**
     * A lookup the consent API answers with 404 (no record) gives the revoked fallback; a record made with the default
     * texts (no en-US in TnC-fr) is updated.
     */
    @Test
    void lookupWithoutRecordAndUpdateOfARecordWithDefaultTexts() throws Exception {
        // The consent API answers this endpoint with 404, and the result must be neither accepted
        // nor a real record.
        TnC none = accessor("/consent/v1/consents/none", "TnC").getConsent("erin", "en_US");
        assertTrue(!none.isAccepted() && none.isNullConsent());
        ConsentRESTAccessor french = accessor("/consent/v1/consents", "TnC-fr");
        // TnC-fr has only fr-FR, so a record for en_US is made with the default texts; the update
        // that follows must still succeed and leave the record accepted.
        french.createConsentRecord("frank", "en_US");
        french.updateConsentRecord("frank", "en_US");
        assertTrue(french.getConsent("frank", "en_US").isAccepted());
    }

    /** With the consent API out of reach, storing or updating the user's consent fails instead of passing. */
    @Test
    void consentThatCannotBeWrittenFails() throws Exception {
        // Copies every field of the example config as text, so the adapter configuration sees the
        // same values except for the base URL.
        Map<String, Field> fields = new HashMap<>();
        config("TnC").path("instances").get(0).path("fields").fields()
                .forEachRemaining(f -> fields.put(f.getKey(), new Field(f.getKey(), f.getValue().asText())));
        // The socket only reserves a free port and is closed when the try ends, so nothing listens
        // there and connections to it are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            fields.put("Consent API Base URL", new Field("Consent API Base URL", "https://localhost:" + closed.getLocalPort()));
        }
        TnCAdapterConfiguration unreachable = new TnCAdapterConfiguration();
        unreachable.configure(new Configuration(fields, Map.of()));
        // Both writes must throw AuthnAdapterException, not let the user through.
        assertThrows(AuthnAdapterException.class, () -> unreachable.createUserTnC("dave", Locale.US));
        assertThrows(AuthnAdapterException.class, () -> unreachable.updateUserTnC("dave", Locale.US));
    }
}
