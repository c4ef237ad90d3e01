/*
 * Exercises /arrangements/revoke on the federation server that CdrStandIns starts. A client
 * assertion aimed at another audience gets 401. Revoking the client's own arrangement answers 204
 * and stops its refresh token from working. An arrangement of another client, or an unknown id,
 * gets 422 with that id echoed in detail.
 */
package com.teltatec.ps.cdr.pf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** 010's CDRArrangementServlet, the data holder's arrangement revocation endpoint, through the README's stand-ins. */
class CDRArrangementServletTest {

    /**
     * CdrStandIns.get returns one shared instance, so the servers and client registration are set
     * up once per JVM.
     */
    private static CdrStandIns s;

    @BeforeAll
    static void start() throws Exception {
        s = CdrStandIns.get();
    }

    /**
     * The audience is a parameter so a test can sign the assertion for the wrong endpoint.
     */
    private HttpResponse<String> revoke(String arrangementId, String audience) throws Exception {
        return s.send("POST", s.fed + "/arrangements/revoke", "cdr_arrangement_id=" + arrangementId
                + "&client_assertion_type=" + CdrStandIns.ASSERTION_TYPE + "&client_assertion=" + s.assertion(audience),
                "Content-Type", "application/x-www-form-urlencoded");
    }

    @Test
    void ownArrangementIsRevokedOthersAnswer422() throws Exception {
        JsonNode tokens = s.authorizedTokens("openid bank:accounts.basic:read");
        // The arrangement id is the access token's guid claim. The token is split on dots, and its
        // second part is base64url-decoded and parsed as JSON.
        String guid = CdrStandIns.JSON.readTree(new String(Base64.getUrlDecoder().decode(
                tokens.path("access_token").asText().split("\\.")[1]))).path("guid").asText();
        // The later 204 shows that this refused call revoked nothing.
        assertEquals(401, revoke(guid, "https://elsewhere.example").statusCode());

        assertEquals(204, revoke(guid, s.fed + "/arrangements/revoke").statusCode());
        // After revocation the refresh token is refused with invalid_grant.
        assertEquals("invalid_grant", s.grant("refresh_token", "refresh_token=" + tokens.path("refresh_token").asText())
                .path("error").asText());

        // This consent is created directly at the consent API, for bob and another-client, so its
        // id names an arrangement this client does not own.
        String foreign = CdrStandIns.JSON.readTree(s.send("POST", s.remote + "/consent/v1/consents",
                "{\"status\":\"accepted\",\"subject\":\"bob\",\"audience\":\"another-client\",\"data\":{},\"collaborators\":"
                + "[\"RT:x\"],\"consentContext\":{\"scope\":\"openid\",\"issued\":1,\"updated\":1,\"expires\":4102444800000}}",
                "Authorization", "Basic " + Base64.getEncoder().encodeToString("pf-grants:grants-secret".getBytes()),
                "Content-Type", "application/json").body()).path("id").asText();
        // An arrangement owned by someone else and one that does not exist get the same 422
        // answer.
        for (String arrangement : new String[]{foreign, "unknown-arrangement"}) {
            HttpResponse<String> refused = revoke(arrangement, s.fed + "/arrangements/revoke");
            assertEquals(422, refused.statusCode());
            assertEquals(arrangement, CdrStandIns.JSON.readTree(refused.body()).path("detail").asText());
        }
    }
}
