/*
 * Runs the admin actions in a fixed order, because each step reads what the one before it stored:
 * registration, then download, then persist. The revocation test has no @Order, so it takes
 * JUnit's default order and runs after them. The setup adds two copies of instance 1 that skip the
 * local statement check, one of them under another brand. It also points the register role's JWKS
 * at /no-jwks.
 */
package com.teltatec.ps.cdr.data.in.pf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jose4j.jwk.RsaJwkGenerator;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Jobs 9 to 12: the admin actions in order (registration, download, persist) and the arrangement revocation servlet.
 * The register's discovery names a JWKS that is not there, so only the instance that bypasses the local check of
 * the software statement can register; for a brand the register does not know, it answers no statement.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DataInAdminActionsTest {

    private static DataInStandIns s;

    @BeforeAll
    static void start() throws Exception {
        s = new DataInStandIns("stubs/config/pf/005-data-in.json", "stubs/config/pf/005-remote.json", (federation, remote) -> {
            // The deep copy keeps the new instance's fields object apart, so editing it does not
            // change instance 1.
            ObjectNode bypass = federation.withArray("instances").addObject().setAll((ObjectNode) federation.path("instances").path(1).deepCopy());
            bypass.put("id", "data-in-bypass");
            ((ObjectNode) bypass.path("fields")).put("Bypass Local SSA Validation", "true");
            // This is copied from bypass after bypass's fields were set, so it also skips the
            // local check; only the brand differs.
            ObjectNode otherBrand = federation.withArray("instances").addObject().setAll(bypass.deepCopy());
            otherBrand.put("id", "data-in-other-brand");
            ((ObjectNode) otherBrand.path("fields")).put("CDR Brand ID", "recipient-brand-2");
            ((ObjectNode) remote.path("roles").path(0)).put("jwksUri", remote.path("roles").path(0).path("prefix").asText() + "/no-jwks");
        });
    }

    @AfterAll
    static void stop() throws Exception {
        s.stop();
    }

    private String action(String instance, String name) throws Exception {
        // Spaces in the action name become %20 in the path; other characters are sent as they are.
        return s.send("POST", "/admin/actions/" + instance + "/" + name.replace(" ", "%20"), null, null);
    }

    @Test
    @Order(1)
    void registrationWithAndWithoutTheLocalStatementCheck() throws Exception {
        // No client configuration is stored before registration, so download and persist both fail
        // with FileNotFoundException.
        assertTrue(action("data-in", "Download Updated Client Configuration").startsWith("FileNotFoundException"));
        String persisted = action("data-in", "Persist Configuration");
        assertTrue(persisted.startsWith("Unable to read the stored client configuration. FileNotFoundException"), persisted);
        // The register answers 404 for recipient-brand-2's statement, so dh-new is skipped.
        String unknownBrand = action("data-in-other-brand", "Execute Dynamic Client Registration");
        assertTrue(unknownBrand.contains("software_statement from register - invalid status code: 404. dh-new has been skipped."), unknownBrand);
        String checked = action("data-in", "Execute Dynamic Client Registration");
        assertTrue(checked.contains("Failed verifying software statement. dh-new has been skipped."), checked);
        // Only the bypass instance registers dh-new and updates dh-par's existing client.
        String bypassed = action("data-in-bypass", "Execute Dynamic Client Registration");
        assertTrue(bypassed.contains("SUCCESS - dh-new was successfully registered.")
                && bypassed.contains("SUCCESS - dh-par was successfully updated. Client Id = client-at-dh-par."), bypassed);
    }

    @Test
    @Order(2)
    void downloadAnswersTheRegistrations() throws Exception {
        // This reads what Order 1 stored; run alone, the action answers the FileNotFoundException
        // text and readTree fails on it.
        JsonNode file = DataInStandIns.JSON.readTree(action("data-in", "Download Updated Client Configuration"));
        for (JsonNode dataHolder : file.path("data_holders")) {
            assertEquals("active", dataHolder.path("registration-status").path("status").asText(), dataHolder.toString());
            if (dataHolder.path("iss").asText().endsWith("/dh-new")) {
                // dh-new's registration must record the remote server's base URL as
                // base_uri_override.
                assertEquals(s.remoteUrl, dataHolder.path("base_uri_override").asText());
            }
        }
        assertEquals(3, file.path("data_holders").size());
    }

    @Test
    @Order(3)
    void persistWritesSoftwareAndDataHolders() throws Exception {
        String report = action("data-in", "Persist Configuration");
        assertTrue(report.contains("Successfully stored data holder dh-new."), report);
        // The software record must carry recipient-brand-1, the brand of the data-in instance.
        assertEquals("recipient-brand-1", s.scim("adr-software").path(0).path("brand_id").asText());
        boolean stored = false;
        for (JsonNode record : s.scim("adr-dataholder")) {
            // All three must hold on one record: brand dh-new, a client id of 36 characters and
            // active status.
            stored |= record.path("dh_brand_id").asText().equals("dh-new") && record.path("client_id").asText().length() == 36
                    && record.path("status").asText().equals("active");
        }
        assertTrue(stored);
    }

    /** Job 12, with a wrong signature (401), an unknown arrangement and one whose data holder has no record (422). */
    @Test
    void revocationMarksTheArrangementRevoked() throws Exception {
        s.newSession();
        // A fresh browser flow for erin that selects dh-par creates the arrangement to revoke.
        Matcher resume = Pattern.compile("/as/[^\"/]+/resume").matcher(s.send("GET", "/as/authorization.oauth2?userid=erin", null, null));
        assertTrue(resume.find());
        String arrangement = DataInStandIns.JSON.readTree(s.send("POST", resume.group(), "application/x-www-form-urlencoded",
                "selected_dataholder=" + URLEncoder.encode(s.remoteUrl + "/dh-par", StandardCharsets.UTF_8)))
                .path("attributes").path("dataholder_arrangement_key").asText();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/config/tls/server.p12")) {
            store.load(in, "changeit".toCharArray());
        }
        // The signing key is the "server" entry of the TLS keystore, matching the kid the JWT
        // names.
        PrivateKey dataHolderKey = (PrivateKey) store.getKey("server", "changeit".toCharArray());
        // A fresh 2048-bit RSA key, unknown to the data holder, to provoke the 401.
        PrivateKey otherKey = RsaJwkGenerator.generateJwk(2048).getRsaPrivateKey();

        assertEquals(401, revoke(otherKey, arrangement));
        assertEquals(204, revoke(dataHolderKey, arrangement));
        String status = null;
        for (JsonNode token : s.scim("adr-token")) {
            // Keeps the status of the last record with this arrangement id; if no record matches
            // it stays null and the assertion fails.
            status = token.path("cdr_arrangement_id").asText().equals(arrangement) ? token.path("status").asText() : status;
        }
        assertEquals("revoked", status);
        assertEquals(422, revoke(dataHolderKey, "no-such-arrangement"));
        assertEquals(422, revoke(dataHolderKey, "arrangement-at-closed-bank"));
    }

    private int revoke(PrivateKey key, String arrangement) throws Exception {
        // The claims are issuer dh-par, the federation revoke URL as audience, a five-minute
        // expiry and a generated jti; the token is signed with PS256 under kid "server".
        JwtClaims claims = new JwtClaims();
        claims.setIssuer("dh-par");
        claims.setAudience(s.federationUrl + "/arrangements/revoke");
        claims.setExpirationTimeMinutesInTheFuture(5);
        claims.setGeneratedJwtId();
        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(claims.toJson());
        jws.setKey(key);
        jws.setKeyIdHeaderValue("server");
        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_PSS_USING_SHA256);
        // The JWT travels as the bearer token and the arrangement id as a form field; only the
        // status code is returned.
        return s.exchange("POST", "/arrangements/revoke", "application/x-www-form-urlencoded",
                "cdr_arrangement_id=" + arrangement, jws.getCompactSerialization()).statusCode();
    }
}
