package com.teltatec.ps.pge.selectors;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.pf.FederationServer;
import standin.pf.TestBrowser;

class SessionStateQueryStringSelectorTest {

    /**
     * The selector stores the first value of each query parameter, and "UNKNOWN" for one without "=";
     * the impersonation adapter after it reads them back from session state.
     */
    @Test
    void copiesQueryParametersIntoSessionState() throws Exception {
        FederationServer server = FederationServer.start(TestBrowser.exampleConfig("stubs/config/impersonation.json"));
        try {
            String page = new TestBrowser(server.baseUrl()).get("/as/authorization.oauth2?userid=csr1"
                    + "&vnd_pi_requested_resource=https%3A%2F%2Fbilling.example%2Fhome%3Fimpersonatee_id%3Duser1"
                    + "&vnd_pi_requested_resource=https%3A%2F%2Fbilling.example%2Fnone&vnd_pi_application_name");
            assertTrue(page.contains("No application mapping for: UNKNOWN"), page);
        } finally {
            server.stop();
        }
    }
}
