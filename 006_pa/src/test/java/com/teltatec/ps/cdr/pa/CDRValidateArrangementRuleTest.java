/*
 * Pushes unsigned request objects to the gateway's PAR path, each naming a cdr_arrangement_id for
 * client c1. Only an accepted arrangement of c1 is forwarded, with its body unchanged. Another
 * client's arrangement, an unknown one, or any arrangement once the consent API is down is refused
 * with 403.
 */
package com.teltatec.ps.cdr.pa;

import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CDRValidateArrangementRuleTest {
    private static final String CONFIG = "006-validate-arrangement.json";

    /**
     * The arrangement id is put into the JSON by concatenation, so it must not contain quotes or
     * backslashes. No Basic credentials are sent.
     */
    private static HttpResponse<String> par(GatewayHarness run, String arrangementId) throws Exception {
        return run.post("/api/par", null, "request=" + GatewayHarness.unsignedJwt(
                "{\"client_id\":\"c1\",\"claims\":{\"cdr_arrangement_id\":\"" + arrangementId + "\"}}"));
    }

    @Test
    void passesAnAcceptedArrangementOfTheClient() throws Exception {
        try (GatewayHarness run = new GatewayHarness(CONFIG)) {
            HttpResponse<String> response = par(run, "arr-1");
            assertEquals(200, response.statusCode());
            // The body the backend received is echoed back and must still be the request form
            // parameter.
            assertTrue(GatewayHarness.json(response).path("body").asText().startsWith("request="));
        }
    }

    @Test
    void refusesAnotherClientsOrAnUnknownArrangement() throws Exception {
        try (GatewayHarness run = new GatewayHarness(CONFIG)) {
            assertEquals(403, par(run, "arr-2").statusCode());
            assertEquals(403, par(run, "arr-unknown").statusCode());
            run.remote.stop(); // consent API down: the cached service token is refused, not a 500
            assertEquals(403, par(run, "arr-1").statusCode());
        }
    }
}
