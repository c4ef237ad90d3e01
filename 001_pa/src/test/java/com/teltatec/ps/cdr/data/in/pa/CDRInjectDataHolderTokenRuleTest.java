/*
 * Drives the gateway through GatewayHarness with config 001-inject-token.json and checks the
 * status code and the forwarded authorization value for a known caller, for a request with no
 * token, for an unknown caller and for a data holder record edited to inactive.
 */
package com.teltatec.ps.cdr.data.in.pa;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.teltatec.ps.cdr.pa.GatewayHarness;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CDRInjectDataHolderTokenRuleTest {
    private static final String CONFIG = "001-inject-token.json";

    @Test
    void forwardsWithTheStoredDataHolderToken() throws Exception {
        try (GatewayHarness run = new GatewayHarness(CONFIG)) {
            // The second argument of run.get is the caller's token, here the one run.token gives
            // for "app"; null sends no token at all.
            HttpResponse<String> response = run.get("/api/accounts", run.token("app"));
            assertEquals(200, response.statusCode());
            assertEquals("Bearer dh1-token-of-user-1", GatewayHarness.json(response).path("authorization").asText());
        }
    }

    @Test
    void answersTheErrorWithoutIdentityOrRecord() throws Exception {
        try (GatewayHarness run = new GatewayHarness(CONFIG)) {
            HttpResponse<String> noIdentity = run.get("/api/accounts", null);
            assertEquals(403, noIdentity.statusCode());
            assertTrue(noIdentity.body().contains("An identity could not be derived from the request."));
            // A token for "stranger" must be refused with the same 403.
            assertEquals(403, run.get("/api/accounts", run.token("stranger")).statusCode());
        }
    }

    @Test
    void refusesAnInactiveDataHolder() throws Exception {
        // The lambda edits the harness data, setting status to inactive on the first
        // adr-dataholder-read resource of role index 1.
        try (GatewayHarness run = new GatewayHarness(CONFIG, data -> ((ObjectNode) data.at("/roles/1/resources/adr-dataholder-read/0"))
                .put("status", "inactive"))) {
            assertEquals(403, run.get("/api/accounts", run.token("app")).statusCode());
            // again with the cached service token
            assertEquals(403, run.get("/api/accounts", run.token("app")).statusCode());
        }
    }
}
