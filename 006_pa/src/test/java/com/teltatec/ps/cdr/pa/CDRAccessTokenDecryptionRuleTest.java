/*
 * Checks that an encrypted access token sent to a gateway set up with the decrypt-token config
 * reaches the backend as a signed token. The remote OAuth role must still validate that token for
 * the same client.
 */
package com.teltatec.ps.cdr.pa;

import org.junit.jupiter.api.Test;
import standin.remote.GatewayOAuthRole;

import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CDRAccessTokenDecryptionRuleTest {
    @Test
    void forwardsTheDecryptedToken() throws Exception {
        try (GatewayHarness run = new GatewayHarness("006-decrypt-token.json")) {
            String encrypted = run.token("c1");
            // In JOSE compact form, five dot-separated parts mark an encrypted token and three
            // mark a signed one.
            assertEquals(5, encrypted.split("\\.").length);
            HttpResponse<String> response = run.get("/api/accounts", encrypted);
            // The response body is JSON holding the Authorization header the backend received, so
            // the token follows the "Bearer " prefix.
            String forwarded = GatewayHarness.json(response).path("authorization").asText().substring("Bearer ".length());
            assertEquals(3, forwarded.split("\\.").length);
            assertEquals("c1", run.remote.role(GatewayOAuthRole.class).validate(forwarded).getClaimValue("client_id"));
        }
    }
}
