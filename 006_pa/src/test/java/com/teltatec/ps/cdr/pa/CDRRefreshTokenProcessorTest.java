/*
 * Sends client c1's requests through the gateway to the token, introspection and revocation
 * endpoints, using Basic credentials. A refresh token must come back wrapped as a five-part
 * encrypted token, and each endpoint must accept that wrapper in place of the inner token. Two
 * smaller tests check that a plain access token is introspected as it is. They also check that
 * wrapping still works when the token payload holds a URL-safe base64 character.
 */
package com.teltatec.ps.cdr.pa;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CDRRefreshTokenProcessorTest {
    private static final String CONFIG = "006-refresh-token.json";

    @Test
    void wrapsTheRefreshTokenAndUnwrapsItOnTheWayBack() throws Exception {
        try (GatewayHarness run = new GatewayHarness(CONFIG)) {
            // The cdr_arrangement_id of the issued tokens comes from the remote data for c1 and
            // must survive the wrapping.
            JsonNode issued = GatewayHarness.json(run.post("/as/token.oauth2", "c1", "grant_type=client_credentials"));
            String wrapper = issued.path("refresh_token").asText();
            assertEquals(5, wrapper.split("\\.").length);
            assertEquals("arr-1", issued.path("cdr_arrangement_id").asText());

            // The wrapper, not the inner token, is sent back. A different access token shows the
            // refresh went through, and software_id shows the response still carries the remote's
            // fields.
            JsonNode refreshed = GatewayHarness.json(run.post("/as/token.oauth2", "c1", "grant_type=refresh_token&refresh_token=" + wrapper));
            assertNotEquals(issued.path("access_token"), refreshed.path("access_token"));
            assertEquals("sw-1", refreshed.path("software_id").asText());

            JsonNode introspected = GatewayHarness.json(run.post("/as/introspect.oauth2", "c1", "token=" + wrapper));
            assertTrue(introspected.path("active").asBoolean());
            assertEquals("arr-1", introspected.path("cdr_arrangement_id").asText());
            assertEquals("c1", introspected.path("client_id").asText());

            // Revoking through the wrapper must reach the wrapped token, so a later introspection
            // of the same wrapper reports inactive.
            assertEquals(200, run.post("/as/revoke_token.oauth2", "c1", "token=" + wrapper).statusCode());
            assertFalse(GatewayHarness.json(run.post("/as/introspect.oauth2", "c1", "token=" + wrapper)).path("active").asBoolean());
        }
    }

    @Test
    void introspectsAnAccessTokenAsItIs() throws Exception {
        try (GatewayHarness run = new GatewayHarness(CONFIG)) {
            HttpResponse<String> response = run.post("/as/introspect.oauth2", "c1", "token=" + run.token("c1"));
            assertEquals(200, response.statusCode());
            assertTrue(GatewayHarness.json(response).path("active").asBoolean());
        }
    }

    /**
     * The test changes c1's claims before the remote starts, so the issued access token's payload
     * carries a '_'. A decoder for the basic base64 alphabet would refuse that character.
     */
    @Test
    void readsAnAccessTokenWhosePayloadUsesTheUrlSafeAlphabet() throws Exception {
        // six '?' give a base64 '/' (base64url '_') whatever the alignment
        try (GatewayHarness run = new GatewayHarness(CONFIG, data -> ((ObjectNode) data.path("roles").get(0)
                .path("clients").path("c1").path("claims")).put("note", "??????"))) {
            HttpResponse<String> response = run.post("/as/token.oauth2", "c1", "grant_type=client_credentials");
            // The response body is the failure message, so an error from the gateway shows its
            // cause.
            assertEquals(200, response.statusCode(), response.body());
            assertEquals(5, GatewayHarness.json(response).path("refresh_token").asText().split("\\.").length);
        }
    }
}
