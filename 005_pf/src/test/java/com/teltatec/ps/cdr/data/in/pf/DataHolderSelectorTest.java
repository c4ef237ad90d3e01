/*
 * Exercises data holder selection end to end through DataInStandIns, which starts once for the
 * whole class and is shared by every test. Browser tests clear cookies, load the authorization
 * page, take the resume path from it and post a selection form. API tests post JSON actions to
 * that same resume path. The last test reads the SCIM records left by the data holder refresh.
 */
package com.teltatec.ps.cdr.data.in.pf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.teltatec.ps.cdr.data.in.pf.model.DataHolder;
import com.teltatec.ps.cdr.data.in.pf.utils.SimpleStateEncryptionUtil;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 6 to 8 of the data-holder selection adapter, through the federation and remote servers stand-ins. */
class DataHolderSelectorTest {

    private static final String FORM = "application/x-www-form-urlencoded";
    private static final String API = "application/json";
    /**
     * Tests share SCIM data through this instance and separate only their cookie sessions, with
     * newSession.
     */
    private static DataInStandIns s;

    @BeforeAll
    static void start() throws Exception {
        s = new DataInStandIns("stubs/config/pf/005-data-in.json", "stubs/config/pf/005-remote.json");
    }

    @AfterAll
    static void stop() throws Exception {
        s.stop();
    }

    private String resumePath(String page) {
        // Finds the first /as/<segment>/resume in the page; the segment excludes quotes and
        // slashes, so the match stops at the end of an HTML attribute value.
        Matcher m = Pattern.compile("/as/[^\"/]+/resume").matcher(page);
        assertTrue(m.find(), page);
        return m.group();
    }

    private JsonNode select(String dataHolder) throws Exception {
        s.newSession();
        // client_id comes back later as the context attribute.
        String page = s.send("GET", "/as/authorization.oauth2?userid=alice&client_id=budget-app", null, null);
        return DataInStandIns.JSON.readTree(s.send("POST", resumePath(page), FORM,
                "selected_dataholder=" + URLEncoder.encode(dataHolder, StandardCharsets.UTF_8)));
    }

    /** Job 6, with PAR and without it (where one PKCE verifier must last from the request object to the code exchange). */
    @Test
    void browserSelectionEndsWithTheArrangement() throws Exception {
        for (String dataHolder : new String[]{"/dh-par", "/dh-plain"}) {
            JsonNode answer = select(s.remoteUrl + dataHolder);
            assertEquals("SUCCESS", answer.path("status").asText(), answer.toString());
            JsonNode attributes = answer.path("attributes");
            assertEquals(s.remoteUrl + dataHolder, attributes.path("dataholder_id").asText());
            assertEquals("alice", attributes.path("user_key").asText());
            assertEquals("budget-app", attributes.path("context").asText());
            assertTrue(attributes.path("approved_scopes").asText().contains("bank:accounts.basic:read"));
            // sharing_expires_at is in seconds, so the clock is divided by 1000; a missing value
            // reads as 0 and fails.
            assertTrue(attributes.path("sharing_expires_at").asLong() > System.currentTimeMillis() / 1000);
            String arrangement = attributes.path("dataholder_arrangement_key").asText();
            boolean stored = false;
            for (JsonNode token : s.scim("adr-token")) {
                // With |=, stored stays true once any adr-token record has this arrangement id and
                // active status, in whatever order the records come.
                stored |= token.path("cdr_arrangement_id").asText().equals(arrangement)
                        && token.path("status").asText().equals("active");
            }
            assertTrue(stored, "arrangement " + arrangement + " in SCIM");
        }
        JsonNode none = select("none");
        // The whole attributes JSON text is compared, so "none" must yield exactly software_id and
        // context, in that order, with no arrangement fields.
        assertEquals("{\"software_id\":\"recipient-software-1\",\"context\":\"budget-app\"}", none.path("attributes").toString());
    }

    @Test
    void unknownDataHolderIsRefused() throws Exception {
        s.newSession();
        String page = s.send("GET", "/as/authorization.oauth2?userid=alice", null, null);
        String answer = s.send("POST", resumePath(page), FORM, "selected_dataholder=https%3A%2F%2Fnowhere.example");
        assertTrue(answer.contains("Selected data holder does not exist"), answer);
    }

    /** The data holder's error comes back through the callback; its error_description is shown. */
    @Test
    void dataHolderErrorShowsItsDescription() throws Exception {
        s.newSession();
        String resume = resumePath(s.send("GET", "/as/authorization.oauth2?userid=alice", null, null));
        // The state is the resume path encrypted with SimpleStateEncryptionUtil and then
        // URL-encoded, so it survives the query string.
        String answer = s.send("GET", "/ext/cdr/data-in/callback?error=access_denied&error_description=The+user+declined"
                + "&state=" + URLEncoder.encode(SimpleStateEncryptionUtil.encrypt(resume), StandardCharsets.UTF_8), null, null);
        assertTrue(answer.contains("The user declined"), answer);
    }

    /** Job 7: the authentication API, with a refused action, a refused model and a failed code exchange. */
    @Test
    void apiSelectionEndsWithTheArrangement() throws Exception {
        // The wrong code runs first. Each pass opens a new session and restarts from the
        // authorization request, so the second pass does not rest on the first pass's flow.
        for (boolean wrongCode : new boolean[]{true, false}) {
            s.newSession();
            JsonNode state = api("/as/authorization.oauth2?userid=carol", "{}");
            assertEquals("DATAHOLDER_SELECTION_REQUIRED", state.path("status").asText());
            assertEquals(3, state.path("dataHolder").size(), state.toString());
            String resume = state.path("resumePath").asText();
            // The code action is sent before any selection, so it must be refused with
            // INVALID_ACTION_ID.
            assertEquals("INVALID_ACTION_ID", api(resume, "{\"action\":\"submitDataHolderAuthCode\",\"code\":\"x\"}").path("code").asText());
            // dataHolders is not an attribute of the selection model, so the first error detail
            // must be INVALID_ATTRIBUTE_NAME.
            JsonNode badModel = api(resume, "{\"action\":\"submitDataHolderSelection\",\"dataHolders\":\"x\"}");
            assertEquals("INVALID_ATTRIBUTE_NAME", badModel.path("details").path(0).path("code").asText(), badModel.toString());
            state = api(resume, "{\"action\":\"submitDataHolderSelection\",\"dataHolder\":\"" + s.remoteUrl + "/dh-plain\"}");
            assertEquals("DATAHOLDER_AUTHCODE_REQUIRED", state.path("status").asText(), state.toString());
            // Unlike send, exchange does not follow redirects, so the data holder's redirect can
            // be read and its Location header carries the code.
            String callback = s.exchange("GET", state.path("redirectUrl").asText(), null, null, null)
                    .headers().firstValue("Location").orElseThrow();
            // The regex keeps the code parameter's value; for a Location ending
            // ?state=s&code=abc&iss=y it gives abc.
            String code = wrongCode ? "wrong-code" : callback.replaceAll(".*[?&]code=([^&]*).*", "$1");
            JsonNode answer = api(resume, "{\"action\":\"submitDataHolderAuthCode\",\"code\":\"" + code + "\"}");
            if (wrongCode) {
                // The refused exchange must show as "invalid status code: 400" in the first
                // detail's message.
                assertTrue(answer.path("details").path(0).path("message").asText().contains("invalid status code: 400"), answer.toString());
            } else {
                assertEquals("SUCCESS", answer.path("status").asText(), answer.toString());
                assertEquals("carol", answer.path("attributes").path("user_key").asText());
                assertFalse(answer.path("attributes").path("dataholder_arrangement_key").asText().isEmpty());
            }
        }
    }

    private JsonNode api(String path, String body) throws Exception {
        return DataInStandIns.JSON.readTree(s.send("POST", path, API, body));
    }

    /** Two holders of one brand are one key, and a holder with its discovery document set serializes. */
    @Test
    void dataHolderIsKeyedByBrandAndSerializes() throws Exception {
        DataHolder first = new DataHolder("dh-par", s.remoteUrl + "/dh-par", "client-1", null, "banking");
        DataHolder second = new DataHolder("dh-par", s.remoteUrl + "/dh-par", "client-2", null, "banking");
        // The two holders differ only in the third argument, so the set holds one element only if
        // equals and hashCode ignore it.
        assertEquals(1, new HashSet<>(List.of(first, second)).size());
        first.setOpenIdConfig(new JSONObject().put("issuer", s.remoteUrl + "/dh-par"));
        // Writing to a discarded stream only checks that serializing with the attached JSONObject
        // throws nothing.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(first);
    }

    /**
     * Job 8: the refresh at configure time (with a register token for the default register scope) revoked the
     * inactive brand in SCIM and the page offers the others.
     */
    @Test
    void refreshRevokesInactiveBrands() throws Exception {
        // dh-old must be revoked; every other brand must be active, with its JWKS endpoint at
        // remoteUrl/<brand>/jwks.
        for (JsonNode record : s.scim("adr-dataholder")) {
            String brand = record.path("dh_brand_id").asText();
            assertEquals(brand.equals("dh-old") ? "revoked" : "active", record.path("status").asText(), brand);
            if (!brand.equals("dh-old")) {
                assertEquals(s.remoteUrl + "/" + brand + "/jwks", record.path("jwks_endpoint").asText());
            }
        }
        s.newSession();
        String page = s.send("GET", "/as/authorization.oauth2?userid=alice", null, null);
        assertTrue(page.contains(s.remoteUrl + "/dh-jarm") && !page.contains(s.remoteUrl + "/dh-old"), page);
    }
}
