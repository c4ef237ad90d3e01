/*
 * Tests dynamic client registration, checks on authorization requests, pushed authorization
 * requests, the correlation-id filter and the admin API's cache refresh against the shared
 * CdrStandIns servers. Most tests send real HTTP requests. Some reconfigure the registration
 * plugin, run servlets in a private Jetty, build a request from a proxy, or capture standard
 * output to read audit and trace lines. The registration test deletes the client it reads, then
 * posts the same statement again and expects 201.
 */
package com.teltatec.ps.cdr.pf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.teltatec.ps.cdr.pf.cdr.adminapi.CDRAdminAPIServlet;
import com.teltatec.ps.cdr.pf.cdr.par.PARRequestServlet;
import com.teltatec.ps.cdr.pf.clientregistration.CDRAUPlugin;
import com.teltatec.ps.cdr.pf.utils.RequestParameterWrapper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.conf.Field;

/** 009/010 jobs 1-5 of the client registration issue, through the README's stand-ins. */
class CdrRegistrationAndAuthorizationTest {

    private static CdrStandIns s;

    @BeforeAll
    static void start() throws Exception {
        s = CdrStandIns.get();
    }

    /**
     * Parses any body as JSON, whatever the status.
     */
    private static JsonNode json(HttpResponse<String> response) throws Exception {
        return CdrStandIns.JSON.readTree(response.body());
    }

    /**
     * Reads, updates or deletes the registered client at its own registration URL with a bearer
     * token. A body, when given, is sent as a JWT.
     */
    private HttpResponse<String> client(String method, String token, String body) throws Exception {
        return s.send(method, s.fed + "/as/clients.oauth2/" + s.clientId, body, "Authorization", "Bearer " + token,
                "Content-Type", "application/jwt");
    }

    @Test
    void registrationPluginCreatesReadsUpdatesAndDeletesTheClient() throws Exception {
        // Registered client ids carry the dcr- prefix.
        assertTrue(s.clientId.startsWith("dcr-"));
        // The read, update and delete below all use one token with the cdr:registration scope.
        String token = s.token("cdr:registration");
        HttpResponse<String> read = client("GET", token, null);
        assertEquals(200, read.statusCode());
        assertEquals("Recipient App", json(read).path("client_name").asText());
        assertEquals("http://" + s.fed.substring(7), json(read).path("dh_host").asText());

        // The plugin is configured with another issuer and audience, the register's JWKS URL, the
        // jwt token manager, openid as the common scope, and code as the response type.
        Map<String, Field> fields = new HashMap<>();
        for (String[] field : new String[][] {{"Issuer", "another-register"}, {"Audience", "https://elsewhere.example"},
                {"JWKS URL", s.remote + "/register/jwks"}, {"CDR Access Token Manager", "jwt"}, {"Common Scopes", "openid"},
                {"Supported Response Types", "code"}}) {
            fields.put(field[0], new Field(field[0], field[1]));
        }
        new CDRAUPlugin().configure(new Configuration(fields, Map.of()));
        JsonNode updated = json(client("PUT", token, s.registrationRequest(s.fed)));
        // The update must still succeed, and its scope must begin with "openid profile ". The
        // whole answer is shown if it does not.
        assertTrue(updated.path("scope").asText().startsWith("openid profile "), updated.toString());
        assertEquals("PRIVATE_KEY_JWT", updated.path("token_endpoint_auth_method").asText());

        // After DELETE the same token reads nothing and gets 401. A POST without any token then
        // registers the statement again with 201.
        assertEquals(204, client("DELETE", token, null).statusCode());
        assertEquals(401, client("GET", token, null).statusCode());
        assertEquals(201, s.send("POST", s.fed + "/as/clients.oauth2", s.registrationRequest(s.fed),
                "Content-Type", "application/jwt").statusCode());
    }

    @Test
    void registrationRefusesBadAudienceSignatureAndTokens() throws Exception {
        // A statement whose audience is not the federation base is refused with 403 and
        // invalid_payload.
        HttpResponse<String> audience = s.send("POST", s.fed + "/as/clients.oauth2",
                s.registrationRequest("https://elsewhere.example"), "Content-Type", "application/jwt");
        assertEquals(403, audience.statusCode());
        assertEquals("invalid_payload", json(audience).path("error").asText());

        String request = s.registrationRequest(s.fed);
        // The header and payload are kept up to the last dot, and the signature is replaced by 64
        // zero bytes, so only the signature check can fail. That failure gives 400 and
        // invalid_client_metadata.
        String forged = request.substring(0, request.lastIndexOf('.') + 1) + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(new byte[64]);
        HttpResponse<String> signature = s.send("POST", s.fed + "/as/clients.oauth2", forged, "Content-Type", "application/jwt");
        assertEquals(400, signature.statusCode());
        assertEquals("invalid_client_metadata", json(signature).path("error").asText());

        // Standard output is captured only around the one call, and finally restores it even if
        // the request throws.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        HttpResponse<String> badToken;
        try {
            badToken = client("GET", "not-a-token", null);
        } finally {
            System.setOut(out);
        }
        assertEquals(401, badToken.statusCode());
        assertEquals("invalid_access_token", json(badToken).path("error").asText());
        // The audit line must record a failed get from the loopback address with two null fields,
        // since the token identifies no one.
        assertTrue(log.toString().contains("AUDIT | dcr | OAuth | get | null | null | 127.0.0.1 | fail"), log.toString());

        // A valid token without cdr:registration gets 401, and the description names the missing
        // scope.
        HttpResponse<String> noScope = client("GET", s.token("bank:accounts.basic:read"), null);
        assertEquals(401, noScope.statusCode());
        assertEquals("Bearer token missing scope cdr:registration", json(noScope).path("error_description").asText());
    }

    /** 23 and 31: a statement with one redirect URI as a string, and one with none, which an update leaves alone. */
    @Test
    void statementsWithASingleOrNoRedirectUri() throws Exception {
        // A statement whose only redirect URI is on another host is refused with
        // invalid_redirect_uri. The same app with a recipient.example URI registers with 201.
        HttpResponse<String> elsewhere = s.send("POST", s.fed + "/as/clients.oauth2", s.registrationRequest(s.fed,
                "single-uri-app", "\"redirect_uris\":[\"https://elsewhere.example/callback\"],"), "Content-Type", "application/jwt");
        assertEquals(400, elsewhere.statusCode());
        assertEquals("invalid_redirect_uri", json(elsewhere).path("error").asText());
        assertEquals(201, s.send("POST", s.fed + "/as/clients.oauth2", s.registrationRequest(s.fed, "single-uri-app",
                "\"redirect_uris\":[\"https://recipient.example/callback\"],"), "Content-Type", "application/jwt").statusCode());

        // The empty fragment leaves redirect_uris out of the statement entirely.
        String none = s.registrationRequest(s.fed, "no-uri-app", "");
        String client = json(s.send("POST", s.fed + "/as/clients.oauth2", none, "Content-Type", "application/jwt"))
                .path("client_id").asText();
        // The new client authenticates itself: the assertion's issuer and subject are its client
        // id, and its audience is the token endpoint.
        String assertion = s.sign("{\"iss\":\"" + client + "\",\"sub\":\"" + client + "\",\"aud\":\"" + s.fed + "/as/token.oauth2\"}");
        String token = json(s.send("POST", s.fed + "/as/token.oauth2", "grant_type=client_credentials&scope=cdr:registration"
                + "&client_assertion_type=" + CdrStandIns.ASSERTION_TYPE + "&client_assertion=" + assertion,
                "Content-Type", "application/x-www-form-urlencoded")).path("access_token").asText();
        // The update resends the same statement without redirect URIs and must succeed with 200.
        assertEquals(200, s.send("PUT", s.fed + "/as/clients.oauth2/" + client, none, "Authorization", "Bearer " + token,
                "Content-Type", "application/jwt").statusCode());
    }

    /**
     * Signs a request object for the shared client that asks for a code in a JWT response, with
     * the scope and the claims JSON inserted exactly as given.
     */
    private String requestObject(String scope, String claims) throws Exception {
        return s.sign("{\"client_id\":\"" + s.clientId + "\",\"response_type\":\"code\",\"response_mode\":\"jwt\","
                + "\"scope\":\"" + scope + "\",\"redirect_uri\":\"https://recipient.example/callback\",\"claims\":" + claims + "}");
    }

    /**
     * The query always asks for openid and the shared client, and the extra query text follows.
     */
    private HttpResponse<String> authorize(String query) throws Exception {
        return s.send("GET", s.fed + "/as/authorization.oauth2?client_id=" + s.clientId + "&scope=openid&" + query, null);
    }

    /**
     * Asks for a sharing duration of 3600 seconds and the acr value urn:cds.au:cdr:2 in the id
     * token.
     */
    private static final String ACR_CA = "{\"sharing_duration\":3600,\"id_token\":{\"acr\":{\"values\":[\"urn:cds.au:cdr:2\"]}}}";

    @Test
    void selectorAnswersTheAcrResultAndRefusesBrokenRequestObjects() throws Exception {
        // The answer lists the selector's attributes. With this request object the CA value is CA,
        // the requested acr is the first listed, and the sharing expiry in epoch seconds lies
        // ahead.
        JsonNode ca = json(authorize("request=" + requestObject("openid", ACR_CA))).path("attributes");
        assertEquals("CA", ca.path("caValue").asText());
        assertEquals("urn:cds.au:cdr:2", ca.path("claims_requestedACR").path(0).asText());
        assertTrue(ca.path("claims_sharingDurationExpiresAt").asLong() > System.currentTimeMillis() / 1000);

        // Without a request object the CA value is NotApplicable. With bank:transactions:read in
        // the query scope it is SCA, even though the request object asks only for openid.
        assertEquals("NotApplicable", json(authorize("response_type=code")).path("attributes").path("caValue").asText());
        assertEquals("SCA", json(s.send("GET", s.fed + "/as/authorization.oauth2?client_id=" + s.clientId
                + "&scope=openid+bank:transactions:read&request=" + requestObject("openid", ACR_CA), null))
                .path("attributes").path("caValue").asText());

        // A request object whose scope lacks openid gets 400, as does one naming an arrangement id
        // that does not exist for this client.
        HttpResponse<String> noOpenid = authorize("request=" + requestObject("bank:accounts.basic:read", ACR_CA));
        assertEquals(400, noOpenid.statusCode());
        assertTrue(noOpenid.body().contains("Request object missing 'openid' scope"));
        HttpResponse<String> foreign = authorize("request=" + requestObject("openid",
                "{\"cdr_arrangement_id\":\"someone-elses\",\"id_token\":{\"acr\":{\"values\":[\"urn:cds.au:cdr:2\"]}}}"));
        assertEquals(400, foreign.statusCode());
        assertTrue(foreign.body().contains("specified arrangement_id does not exist"));
    }

    /**
     * Pushes a signed request object, with a client assertion aimed at the PAR endpoint. It checks
     * the 201 and the 90-second lifetime, then returns the request_uri URL-encoded for a query
     * string.
     */
    private String pushedRequestUri() throws Exception {
        HttpResponse<String> pushed = s.send("POST", s.fed + "/as/par.oauth2", "client_assertion_type="
                + CdrStandIns.ASSERTION_TYPE + "&client_assertion=" + s.assertion(s.fed + "/as/par.oauth2")
                + "&request=" + requestObject("openid", ACR_CA), "Content-Type", "application/x-www-form-urlencoded");
        assertEquals(201, pushed.statusCode());
        assertEquals(90, json(pushed).path("expires_in").asInt());
        return URLEncoder.encode(json(pushed).path("request_uri").asText(), StandardCharsets.UTF_8);
    }

    @Test
    void pushedAuthorizationRequestRunsThePolicyWithItsParameters() throws Exception {
        // Redeeming the pushed request for its own client runs the policy with the pushed claims,
        // so the CA value is CA.
        HttpResponse<String> run = s.send("GET", s.fed + "/as/authorization.oauth2?client_id=" + s.clientId
                + "&request_uri=" + pushedRequestUri(), null);
        assertEquals("CA", json(run).path("attributes").path("caValue").asText());

        // A newly pushed request_uri redeemed under another client_id is refused with 400.
        HttpResponse<String> differs = s.send("GET", s.fed + "/as/authorization.oauth2?client_id=another"
                + "&request_uri=" + pushedRequestUri(), null);
        assertEquals(400, differs.statusCode());
        assertTrue(differs.body().contains("Unknown or invalid request_uri"));

        // Plain parameters are pushed without a request object. The redirect_uri decides the
        // result: 201 for the recipient.example callback, 400 with invalid_request for another
        // host.
        String plain = "client_assertion_type=" + CdrStandIns.ASSERTION_TYPE + "&client_assertion="
                + s.assertion(s.fed + "/as/par.oauth2") + "&response_type=code&scope=openid&client_id=" + s.clientId;
        assertEquals(201, s.send("POST", s.fed + "/as/par.oauth2", plain + "&redirect_uri=https://recipient.example/callback",
                "Content-Type", "application/x-www-form-urlencoded").statusCode());
        HttpResponse<String> elsewhere = s.send("POST", s.fed + "/as/par.oauth2", plain
                + "&redirect_uri=https://elsewhere.example/callback", "Content-Type", "application/x-www-form-urlencoded");
        assertEquals(400, elsewhere.statusCode());
        assertEquals("invalid_request", json(elsewhere).path("error").asText());
    }

    /** 15: the PAR filter's wrapper lists the names of its own parameters, each once. */
    @Test
    void parameterWrapperListsEachParameterOnce() {
        // The proxy answers getParameterNames with two names and every other call with a
        // one-element array.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> method.getName().equals("getParameterNames")
                        ? Collections.enumeration(List.of("client_id", "request_uri")) : new String[] {"value"});
        RequestParameterWrapper wrapper = new RequestParameterWrapper(request);
        // After request_uri is removed, only client_id is listed, and only once.
        wrapper.removeParameter("request_uri");
        assertEquals(List.of("client_id"), Collections.list(wrapper.getParameterNames()));
    }

    /** 29 and 13: the PAR servlet without the reference agent's credentials, the admin API without an audience. */
    @Test
    void servletsWithoutSomeSettingsAnswerErrors() throws Exception {
        // A private Jetty on a free port runs the PAR servlet with only a base URL and the admin
        // servlet with only the register's JWKS URL.
        Server jetty = new Server(new InetSocketAddress("localhost", 0));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(PARRequestServlet.class, "/par").setInitParameter("PFBaseURL", s.fed);
        ServletHolder admin = context.addServlet(CDRAdminAPIServlet.class, "/admin");
        admin.setInitParameter("CDR_REGISTER_JWKS", s.remote + "/register/jwks");
        jetty.setHandler(context);
        jetty.start();
        try {
            String base = "http://localhost:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
            // A valid push to this PAR servlet answers 500, and its body appears in the failure
            // message.
            HttpResponse<String> pushed = s.send("POST", base + "/par", "client_assertion_type=" + CdrStandIns.ASSERTION_TYPE
                    + "&client_assertion=" + s.assertion(base + "/par") + "&request=" + requestObject("openid", ACR_CA),
                    "Content-Type", "application/x-www-form-urlencoded");
            assertEquals(500, pushed.statusCode(), pushed.body());
            // The admin servlet refuses the refresh with 401.
            assertEquals(401, s.send("POST", base + "/admin", "{\"data\":{\"action\":\"REFRESH\"}}", "Authorization",
                    "Bearer x").statusCode());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            jetty.stop();
        }
    }

    @Test
    void correlationIdComesFromCookieParameterOrHeaderAndReachesTheHost() throws Exception {
        // Standard output is captured so the filter's trace line can be checked, and it is
        // restored in finally.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        HttpResponse<String> fromParameter;
        try {
            fromParameter = s.send("GET", s.fed + "/as/token.oauth2?correlation-id=from-parameter", null);
        } finally {
            System.setOut(out);
        }
        // An id from the query is echoed in X-CorrelationId and stored in a PF_TRACKING cookie,
        // and the trace line names the path and the id.
        assertEquals("from-parameter", fromParameter.headers().firstValue("X-CorrelationId").orElse(null));
        assertTrue(fromParameter.headers().firstValue("Set-Cookie").orElse("").startsWith("PF_TRACKING=from-parameter;"));
        assertTrue(log.toString().contains("/as/token.oauth2 X-CorrelationId: from-parameter"), log.toString());

        // An id from the header is echoed. An id from the cookie is echoed without the cookie
        // being set again. With neither, a new 36-character id of hex digits and hyphens, the
        // shape of a UUID string, is made up.
        assertEquals("from-header", s.send("GET", s.fed + "/as/token.oauth2", null, "X-CorrelationId", "from-header")
                .headers().firstValue("X-CorrelationId").orElse(null));
        HttpResponse<String> fromCookie = s.send("GET", s.fed + "/as/token.oauth2", null, "Cookie", "PF_TRACKING=from-cookie");
        assertEquals("from-cookie", fromCookie.headers().firstValue("X-CorrelationId").orElse(null));
        assertFalse(fromCookie.headers().firstValue("Set-Cookie").isPresent());
        assertTrue(s.send("GET", s.fed + "/as/token.oauth2", null).headers().firstValue("X-CorrelationId").orElse("")
                .matches("[0-9a-f-]{36}"));
    }

    @Test
    void adminApiRefreshRemovesNextUpdateFromEveryCacheEntry() throws Exception {
        // The same claims are signed twice: by s.sign they get 401, and by the register's signing
        // endpoint they get 200.
        String claims = "{\"iss\":\"cdr-register\",\"aud\":\"" + s.fed + "/ext/cdr/admin\"}";
        String registerJwt = s.send("POST", s.remote + "/register/sign", claims, "Content-Type", "application/json").body();
        String refresh = "{\"data\":{\"action\":\"REFRESH\"}}";
        assertEquals(401, s.send("POST", s.fed + "/ext/cdr/admin", refresh, "Authorization", "Bearer " + s.sign(claims))
                .statusCode());
        assertEquals(200, s.send("POST", s.fed + "/ext/cdr/admin", refresh, "Authorization", "Bearer " + registerJwt)
                .statusCode());

        // A client-credentials token of the resource server reads the cache entries through SCIM.
        // After the refresh, both entries must have lost next-update.
        String reader = json(s.send("POST", s.fed + "/as/token.oauth2", "grant_type=client_credentials",
                "Authorization", "Basic " + Base64.getEncoder().encodeToString("resource-server:rs-secret".getBytes()),
                "Content-Type", "application/x-www-form-urlencoded")).path("access_token").asText();
        JsonNode entries = json(s.send("GET", s.remote + "/scim/v2/adh-cache", null, "Authorization", "Bearer " + reader))
                .path("Resources");
        assertEquals(2, entries.size());
        entries.forEach(entry -> assertFalse(entry.has("next-update"), entry.toString()));
    }
}
