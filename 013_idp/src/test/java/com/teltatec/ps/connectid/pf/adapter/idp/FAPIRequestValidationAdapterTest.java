/*
 * Starts a federation server from the fapi-request-validation example config and checks that an
 * authorization page shows the adapter's usage-expired message.
 */
package com.teltatec.ps.connectid.pf.adapter.idp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.pf.FederationServer;
import standin.pf.TestBrowser;

class FAPIRequestValidationAdapterTest {

    /** The expiry date has passed, so the adapter refuses every request before it reads it. */
    @Test
    void refusesBecauseUsageExpired() throws Exception {
        FederationServer server = FederationServer.start(TestBrowser.exampleConfig("stubs/config/fapi-request-validation.json"));
        try {
            String page = new TestBrowser(server.baseUrl()).get("/as/authorization.oauth2?client_id=client-1&scope=openid");
            assertTrue(page.contains("FAPIRequestValidatorAdapter usage expired"), page);
        } finally {
            // Stops the server in finally, so a failed assertion does not leave it running.
            server.stop();
        }
    }
}
