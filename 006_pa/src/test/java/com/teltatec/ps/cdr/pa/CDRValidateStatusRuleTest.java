/*
 * Registers unsigned software statements through the gateway, and sends an access request whose
 * bearer token names a client, to check the status rule. Clients of removed or paused software
 * products are refused with 403, and an active product's client passes. Statuses load
 * asynchronously, so the first request is retried until the rule answers. A bearer token whose
 * payload is no JWT is let through.
 */
package com.teltatec.ps.cdr.pa;

import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CDRValidateStatusRuleTest {
    private static HttpResponse<String> register(GatewayHarness run, String softwareId) throws Exception {
        // The statement's issuer is the software product id the rule looks up. The signature part
        // is not checked here.
        return run.post("/api/register", null, GatewayHarness.unsignedJwt("{\"iss\":\"" + softwareId + "\"}"));
    }

    private static String clientId(String softwareId) {
        // nameUUIDFromBytes gives a name-based UUID, so the same software id always yields the
        // same client id.
        return "dcr-" + UUID.nameUUIDFromBytes(softwareId.getBytes());
    }

    @Test
    void refusesClientsOfInactiveProducts() throws Exception {
        try (GatewayHarness run = new GatewayHarness("006-validate-status.json")) {
            HttpResponse<String> removed = register(run, "sp-removed");
            // the statuses load in the background when the rule is configured
            for (int i = 0; i < 50 && removed.statusCode() != 403; i++) {
                Thread.sleep(100);
                removed = register(run, "sp-removed");
            }
            // Up to 50 retries 100 ms apart allow about five seconds for the statuses to load.
            assertEquals(403, removed.statusCode());
            assertTrue(removed.body().contains("Client status not active"));
            // Once one status is known the others are too, so these calls are not retried.
            assertEquals(403, register(run, "sp-paused").statusCode());
            assertEquals(200, register(run, "sp-active").statusCode());
            // the access token's client decides, not a client_id parameter naming another client
            String bearer = GatewayHarness.unsignedJwt("{\"client_id\":\"" + clientId("sp-removed") + "\"}");
            assertEquals(403, run.get("/api/accounts?client_id=" + clientId("sp-active"), bearer).statusCode());
        }
    }

    @Test
    void passesABearerTokenWhosePayloadIsNoJwt() throws Exception {
        try (GatewayHarness run = new GatewayHarness("006-validate-status.json")) {
            // The token has three parts, but its payload is no JWT, and the request still gets
            // 200.
            assertEquals(200, run.get("/api/accounts", "x.y.z").statusCode());
        }
    }
}
