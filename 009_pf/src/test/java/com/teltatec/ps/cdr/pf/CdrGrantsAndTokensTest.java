/*
 * Gets tokens from the shared CdrStandIns servers through a full authorization. Access tokens must
 * stay active under introspection until revoked. Each grant is stored as a consent in the remote
 * consent API and found by a digest of its refresh token. After a refresh, the consent keeps the
 * old digest as previous and adds the new one. The grant manager finds the same grant by user and
 * by client and can revoke it. A last test checks that the sharing duration decides whether
 * authorization yields a code.
 */
package com.teltatec.ps.cdr.pf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.sourceid.oauth20.token.TokenUtil;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;

/** 009 jobs of the token and grant issue: the revocable token manager and the consent-API grant storage. */
class CdrGrantsAndTokensTest {

    private static CdrStandIns s;

    @BeforeAll
    static void start() throws Exception {
        // The servers are fetched once before all tests of the class.
        s = CdrStandIns.get();
    }

    /**
     * Introspects as the resource-server client with Basic credentials and parses the body as JSON
     * whatever the status.
     */
    private JsonNode introspect(String token) throws Exception {
        return CdrStandIns.JSON.readTree(s.send("POST", s.fed + "/as/introspect.oauth2", "token=" + token,
                "Authorization", "Basic " + Base64.getEncoder().encodeToString("resource-server:rs-secret".getBytes()),
                "Content-Type", "application/x-www-form-urlencoded").body());
    }

    /**
     * Queries the consent API with the grant storage's credentials. It returns the embedded
     * consents array, or a missing node when the body has none.
     */
    private JsonNode consents(String query) throws Exception {
        return CdrStandIns.JSON.readTree(s.send("GET", s.remote + "/consent/v1/consents?" + query, null, "Authorization",
                "Basic " + Base64.getEncoder().encodeToString("pf-grants:grants-secret".getBytes())).body())
                .path("_embedded").path("consents");
    }

    @Test
    void revocableTokenIsActiveUntilRevoked() throws Exception {
        String token = s.authorizedTokens("openid bank:accounts.basic:read").path("access_token").asText();
        JsonNode active = introspect(token);
        assertTrue(active.path("active").asBoolean());
        assertEquals("alice", active.path("sub").asText());
        // A non-empty guid links the token to its grant, which the next test uses to find the
        // consent.
        assertFalse(active.path("guid").asText().isEmpty());

        // Revocation authenticates the client with a signed assertion whose audience is the
        // revocation endpoint.
        assertEquals(200, s.send("POST", s.fed + "/as/revoke_token.oauth2", "token=" + token + "&client_assertion_type="
                + CdrStandIns.ASSERTION_TYPE + "&client_assertion=" + s.assertion(s.fed + "/as/revoke_token.oauth2"),
                "Content-Type", "application/x-www-form-urlencoded").statusCode());
        assertFalse(introspect(token).path("active").asBoolean());
    }

    @Test
    void grantIsAConsentFoundByRefreshTokenUserAndClient() throws Exception {
        JsonNode tokens = s.authorizedTokens("openid bank:accounts.basic:read");
        String guid = introspect(tokens.path("access_token").asText()).path("guid").asText();
        // Consents are linked through a digest of the refresh token, never the token itself, so
        // the query uses TokenUtil's digest behind an "RT:" prefix.
        String hash = TokenUtil.digestToken(tokens.path("refresh_token").asText());
        JsonNode consent = consents("collaborator=RT:" + hash).path(0);
        assertEquals(guid, consent.path("id").asText());
        assertEquals("accepted", consent.path("status").asText());
        assertEquals("alice", consent.path("subject").asText());
        assertEquals(s.clientId, consent.path("audience").asText());
        assertEquals("openid bank:accounts.basic:read", consent.path("consentContext").path("scope").asText());
        // The stored expiry is in epoch seconds, so the millisecond clock is divided by 1000.
        assertTrue(consent.path("data").path("SHARING_DURATION_EXPIRES_AT").path(0).asLong() > System.currentTimeMillis() / 1000);

        JsonNode refreshed = s.grant("refresh_token", "refresh_token=" + tokens.path("refresh_token").asText());
        // After the refresh the collaborators must be, in this order, the old digest as
        // RT-PREVIOUS and the new token's digest as RT. The consent is picked from the user's
        // consents for the client by the old digest.
        assertEquals("[\"RT-PREVIOUS:" + hash + "\",\"RT:" + TokenUtil.digestToken(refreshed.path("refresh_token").asText())
                + "\"]", consents("subject=alice&audience=" + s.clientId).findValues("collaborators").stream()
                .filter(c -> c.toString().contains(hash)).findFirst().orElseThrow().toString());
        // The access token from the refresh must carry caValue CA.
        assertEquals("CA", introspect(refreshed.path("access_token").asText()).path("caValue").asText());

        assertTrue(MgmtFactory.getAccessGrantManager().getByUserKey("alice").stream().anyMatch(g -> g.getGuid().equals(guid)));
        assertTrue(MgmtFactory.getAccessGrantManager().getByClientId(s.clientId).stream().anyMatch(g -> g.getGuid().equals(guid)));
        // After revokeGrant the guid no longer resolves to a grant.
        MgmtFactory.getAccessGrantManager().revokeGrant(guid);
        assertNull(MgmtFactory.getAccessGrantManager().getByGuid(guid));
    }

    @Test
    void sharingExpiryDecidesWhetherTheGrantIsKept() throws Exception {
        // With no sharing_duration the authorization ends in access_denied with "Refresh token
        // expired". With 3600 seconds and the transactions scope it yields a code, and the whole
        // URL is shown if not.
        assertTrue(s.authorize("openid", "{\"id_token\":{\"acr\":{\"values\":[\"urn:cds.au:cdr:2\"]}}}")
                .contains("error=access_denied&error_description=Refresh+token+expired"));
        String mfaScope = s.authorize("openid bank:transactions:read",
                "{\"sharing_duration\":3600,\"id_token\":{\"acr\":{\"values\":[\"urn:cds.au:cdr:2\"]}}}");
        assertTrue(mfaScope.contains("code="), mfaScope);
    }
}
