/*
 * Accepts POST requests that carry a bearer JWT from the issuer "cdr-register" and checks each
 * token against keys from the JWKS endpoint configured in init. If the body's data.action is
 * REFRESH, it mints its own access token, lists the SCIM resources by id, and sends each one a
 * PatchOp that removes "next-update". Any other action gets an empty 200. init must run before
 * doPost, since it sets every configuration field and the JWKS handler. Errors end the request
 * with a JSON object holding error and error_description.
 */
package com.teltatec.ps.cdr.pf.cdr.adminapi;

import com.teltatec.ps.cdr.data.in.pf.utils.http.JwksHandler;
import com.teltatec.ps.connectid.pds.utilities.HttpResponseObj;
import com.teltatec.ps.connectid.pds.utilities.MASSLClientUtils;
import com.teltatec.sdk.oauth20.AccessTokenIssuer;
import com.teltatec.sdk.oauth20.registration.ClientRegistrationException;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.jwt.consumer.JwtContext;
import org.jose4j.keys.resolvers.VerificationKeyResolver;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class CDRAdminAPIServlet extends HttpServlet {

    private final Log log = LogFactory.getLog(getClass());

    /**
     * Used only to reject a header that is exactly "Bearer " (in any case) with no token after it.
     * The prefix test itself uses the lowercase form on a lowercased header.
     */
    private static final String BEARER_UPPERCASE = "Bearer ";
    private static final String BEARER_LOWERCASE = "bearer ";

    /**
     * Built once in init and used by getVerifiedJwtClaims to find the verification key for each
     * incoming token.
     */
    private JwksHandler jwksHandler;
    /**
     * This field, the client id, subject and ATM below feed AccessTokenIssuer in getAccessToken,
     * which mints the outbound token for SCIM calls.
     */
    private String adminScope;
    private String adminClientId;
    private String adminSubject;
    private String adminClientATM;
    /**
     * A comma-separated audience list. When it is null or empty, the aud claim is not required
     * (see validateRequestJwt).
     */
    private String expectedAudience;
    /**
     * Base SCIM URL: the list call appends "?attributes=id" and each PATCH appends "/" + id +
     * "?attributes=id".
     */
    private String scimEndpoint;
    /**
     * Stays false when IGNORE_SSL is absent or empty, and is passed to every MASSLClientUtils
     * call.
     */
    private boolean isIgnoreSSLErrors;

    /**
     * The same PatchOp body goes to every resource during a refresh.
     */
    private static final String SCIM_REFRESH_CACHE_PAYLOAD = "{\n"
            + "  \"schemas\": [\n"
            + "    \"urn:ietf:params:scim:api:messages:2.0:PatchOp\"\n"
            + "  ],\n"
            + "  \"Operations\": [\n"
            + "     {\n"
            + "       \"op\":\"remove\",\n"
            + "       \"path\":\"next-update\"\n"
            + "     }\n"
            + "  ]\n"
            + "}";

    private static final long serialVersionUID = 1L;


    /**
     * Each parameter is null when missing from the servlet config. The JWKS handler gets the same
     * ES/PS whitelist that validateRequestJwt later enforces.
     */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        String cdrRegisterJWKSEndpoint = config.getInitParameter("CDR_REGISTER_JWKS");
        adminScope = config.getInitParameter("SCIM_ADMIN_SCOPE");
        adminClientATM = config.getInitParameter("SCIM_ADMIN_ATM");
        scimEndpoint = config.getInitParameter("SCIM_ENDPOINT");
        expectedAudience = config.getInitParameter("EXPECTED_JWT_AUDIENCE");
        adminClientId = config.getInitParameter("SCIM_ADMIN_CLIENTID");
        adminSubject = config.getInitParameter("SCIM_ADMIN_SUBJECT");
        String ignoreSSL = config.getInitParameter("IGNORE_SSL");
        // parseBoolean gives true only for "true" in any case, so "yes" or "1" leaves SSL errors
        // unignored.
        if(!StringUtils.isEmpty(ignoreSSL)){
            isIgnoreSSLErrors = Boolean.parseBoolean(ignoreSSL);
        }
        jwksHandler = new JwksHandler(cdrRegisterJWKSEndpoint,getSignatureConstraint(),true);
    }
    
    /**
     * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
     */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The steps run in order: header check, token verification, body parsing, action dispatch.
        // Each failure writes its error response and returns, so later steps never run on a bad
        // request.
        response.setContentType("application/json");

        String authHeader = request.getHeader("Authorization");
        // For example, "bearer abc" and "BEARER abc" pass, while "Basic abc", "Bearer" (no space)
        // and "Bearer " all give 401.
        if(StringUtils.isEmpty(authHeader)
                || !authHeader.toLowerCase(Locale.getDefault()).startsWith(BEARER_LOWERCASE)
                || BEARER_UPPERCASE.equalsIgnoreCase(authHeader)){
            log.error("Bearer token not provided");
            setUnauthorized(response);
            return;
        }
        // Takes everything after the first space, so "Bearer abc.def.ghi" yields "abc.def.ghi".
        // Extra spaces are kept: "Bearer  x" yields " x", which then fails verification.
        String bearerToken = authHeader.substring(authHeader.indexOf(' ') + 1);

        //Start the verification of Bearer token and process of request payload only if the token is valid.
        try {

            // A null result means the JWT failed validation. ClientRegistrationException means the
            // resolver or issuer is missing. Both give 401, and the claims themselves are not
            // inspected further.
            JwtClaims jwtClaim = getVerifiedJwtClaims("cdr-register",expectedAudience,bearerToken);
            if(jwtClaim == null){
                log.error("Bearer token could not be verified");
                setUnauthorized(response);
                return;
            }
        } catch (ClientRegistrationException e) {
            log.error("Bearer token could not be verified");
            setUnauthorized(response);
            return;
        }
        // Lines are rejoined with the platform separator, which does not change how the JSON
        // parses.
        String body = request.getReader().lines()
                .collect(Collectors.joining(System.lineSeparator()));

        JSONParser parser = new JSONParser();
        JSONObject requestBody = null;
        try {
            requestBody =  (JSONObject) parser.parse(body);
        } catch (ParseException e) {
            log.error("Could not parse request Body",e);
            setBadRequest(response, "Expecting a JSON request payload");
            return;
        }

        // A valid JSON object without "data" gives 400 rather than 401, because the token was
        // already accepted.
        if(!requestBody.containsKey("data") ){
            log.error("Missing data member");
            setBadRequest(response, "Missing data member");
            return;
        }

        JSONObject dataObj = (JSONObject)requestBody.get("data");
        if(!dataObj.containsKey("action")){
            log.error("Missing data.action member");
            setBadRequest(response, "Missing data.action member");
            return;
        }

        // The comparison is case-sensitive: "refresh" or any unknown action takes the else branch
        // and returns 200 without doing anything.
        String action = dataObj.get("action").toString();

        if("REFRESH".equals(action)){

            // refreshCache writes its own status and body.
            refreshCache(response);
        }
        else{
            setSuccess(response);
        }
        return;
    }

    /**
     * One access token is minted and reused for the list call and for every PATCH. An IOException
     * from the list call is not caught here and leaves through the declared throws.
     */
    private void refreshCache(HttpServletResponse response) throws IOException {

        String accessToken = getAccessToken();

        Map<String,String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer "+ accessToken);
        
        HttpResponseObj responseObj;
        try {
            responseObj = MASSLClientUtils.executeHTTP(scimEndpoint + "?attributes=id", "GET",headers,null,null,null,isIgnoreSSLErrors,30000);
        } catch (CertificateException | NoSuchAlgorithmException | UnrecoverableKeyException
                | KeyStoreException | KeyManagementException e) {
            log.error("Could not receive endpoint configuration",e);
            setInternalError(response);
            return;
        }

        // Only an exact 200 is accepted, so a 201 or 204 from the list call also gives 500.
        if(responseObj.getStatusCode() != HttpServletResponse.SC_OK ){
            log.error("Could not receive endpoint configuration - in correct status code: " + responseObj.getStatusCode());
            setInternalError(response);
            return;
        }

        String responseString = responseObj.getResponseBody();

        JSONParser parser = new JSONParser();
        JSONObject responseJSON;
        try {
            responseJSON = (JSONObject) parser.parse(responseString);
        } catch (ParseException e) {
            log.error("Could not parse endpoint configuration",e);
            setInternalError(response);
            return;
        }

        // A response that parses but has no "Resources" member is treated as a server-side failure
        // and not as an empty list.
        if(!responseJSON.containsKey("Resources")){
            log.error("SCIM Response did not return Resources member");
            setInternalError(response);
            return;
        }

        JSONArray resources = (JSONArray)responseJSON.get("Resources");

        boolean hasErrors = false;
        // The loop keeps going after a failure, so every resource is tried. For example, with
        // three ids where the second fails, the third is still patched and the reply is 500. An
        // empty Resources array gives 200.
        for(Object resource : resources){
            JSONObject resourceObj = (JSONObject)resource;
            // The ids come from the list call, which asked only for the id attribute.
            String id =  resourceObj.get("id").toString();
            if(!refreshEndpoint(accessToken,id)) {
                log.error("Failed to refresh endpoint: " + id);
                hasErrors = true;
            }
        }

        if(hasErrors){
            setInternalError(response);
        }
        else{
            setSuccess(response);
        }
        return;
    }

    /**
     * Returns false on any listed exception or on a non-200 status, after logging. It never throws
     * these, so the caller's loop can continue.
     */
    private boolean refreshEndpoint(String accessToken, String id) {

        Map<String,String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer "+ accessToken);
        headers.put("Content-Type","application/json");

        HttpResponseObj responseObj;
        try {
            responseObj = MASSLClientUtils.executeHTTP(scimEndpoint + "/" + id + "?attributes=id", "PATCH",headers,SCIM_REFRESH_CACHE_PAYLOAD,null,null,isIgnoreSSLErrors,30000);
        } catch (CertificateException | NoSuchAlgorithmException | UnrecoverableKeyException
                | KeyStoreException | KeyManagementException | IOException e) {
            log.error("Could not refresh endpoint configuration",e);
            return false;
        }

        if(responseObj.getStatusCode() != HttpServletResponse.SC_OK ){
            log.error("Could not refresh endpoint configuration - in correct status code: " + responseObj.getStatusCode());
            return false;
        }

        return true;
    }


    /**
     * A fresh token is issued on each call, with only "sub" set to the configured admin subject.
     */
    private String getAccessToken() {

        Map<String, Object> attributes = new HashMap<>();
        attributes.put("sub", adminSubject);
        return AccessTokenIssuer.issueToken(attributes,adminScope,adminClientId,adminClientATM);
    }


    /**
     * @see Servlet#destroy()
     */
    public void destroy() {
        // No clean up
    }


    /**
     * Despite the throws clause, a failure to write is only logged. The 401 status is set before
     * the body is written.
     */
    private void setUnauthorized(HttpServletResponse response) throws IOException {
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        JSONObject responseObj = new JSONObject();
        responseObj.put("error","invalid_client");
        responseObj.put("error_description","Unable to verify the bearer token");

        try (PrintWriter pw = response.getWriter();){
            pw.print(responseObj.toJSONString());
        }
        catch(IOException ex){
            log.error("Error creating error payload");
        }
    }

    /**
     * Sends the same generic description for every internal failure, so the logs hold the real
     * cause.
     */
    private void setInternalError(HttpServletResponse response) {
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        JSONObject responseObj = new JSONObject();
        responseObj.put("error", "internal_server_error");
        responseObj.put("error_description", "There was an issue processing this request");

        try (PrintWriter pw = response.getWriter();) {
            pw.print(responseObj.toJSONString());
        } catch (IOException ex) {
            log.error("Error creating error payload");
        }
    }

    /**
     * The description is placed in error_description as given, for example "Missing data member".
     */
    private void setBadRequest(HttpServletResponse response,String description) {
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        JSONObject responseObj = new JSONObject();
        responseObj.put("error", "bad_request");
        responseObj.put("error_description", description);

        try (PrintWriter pw = response.getWriter();) {
            pw.print(responseObj.toJSONString());
        } catch (IOException ex) {
            log.error("Error creating error payload");
        }
    }

    /**
     * Sets status 200 with no body, even though the content type was set to JSON.
     */
    private void setSuccess(HttpServletResponse response) throws IOException {
        response.setStatus(HttpServletResponse.SC_OK);
    }

    /**
     * Function to parse and verify jwt claims. If the JWT is invalid
     * it returns null.
     *
     * @param signedAssertion - signed assertion value
     * @return {@link JwtClaims}
     * @throws ClientRegistrationException if the plugin is not configured correctly
     */
    private JwtClaims getVerifiedJwtClaims(String issuer, String audience, String signedAssertion)
            throws ClientRegistrationException {

        // A resolver is built for each token from the JWKS handler. A null resolver or an empty
        // issuer throws ClientRegistrationException. An InvalidJwtException (bad signature,
        // expiry, issuer or audience) returns null instead.
        JwtClaims jwtClaims;
        try {
            VerificationKeyResolver resolver = this.jwksHandler.createVerificationKeyResolver(signedAssertion, null, false);
            if (resolver == null || issuer == null || issuer.isEmpty()) {
                log.error("Plugin is not configured correctly. Please revisit the configuration.");
                throw new ClientRegistrationException(Response.Status.INTERNAL_SERVER_ERROR,
                        ClientRegistrationException.ErrorCode.internal_error, "Invalid configuration");
            }
            log.debug("Validating input JWT.");

            JwtConsumer jwtConsumer = validateRequestJwt(resolver, issuer, audience, getSignatureConstraint());
            JwtContext jwtContext = jwtConsumer.process(signedAssertion);

            log.debug("Validating successful.");
            jwtClaims = jwtContext.getJwtClaims();
        } catch (InvalidJwtException e) {
            log.debug("Issue - Invalid JWT Exception", e);
            return null;
        }
        return jwtClaims;
    }

    private static JwtConsumer validateRequestJwt(VerificationKeyResolver resolver, String issuer,
            String requestJwtAudience, AlgorithmConstraints signatureConstraint) {
        // Requires exp and jti claims, the given issuer, a whitelisted algorithm and at most 20
        // seconds of clock skew. Audiences are split on commas without trimming, so "a,b" gives
        // ["a","b"] but "a, b" gives ["a"," b"].
        return new JwtConsumerBuilder()
                .setRequireExpirationTime()
                .setRequireJwtId()
                .setExpectedAudience(requestJwtAudience != null && !requestJwtAudience.isEmpty(),
                        requestJwtAudience != null ? requestJwtAudience.split(",") : new String[0])
                .setVerificationKeyResolver(resolver)
                .setJwsAlgorithmConstraints(signatureConstraint)
                .setExpectedIssuer(issuer)
                .setAllowedClockSkewInSeconds(20)
                .build();
    }

    /**
     * Builds a new whitelist of six algorithms on each call. Any other alg, such as RS256, HS256
     * or none, fails validation.
     */
    private AlgorithmConstraints getSignatureConstraint(){
        String[] algorithms = new String[]{};

        algorithms = ArrayUtils.addAll(algorithms, new String[]{"ES256", "ES384", "ES512" });
        algorithms = ArrayUtils.addAll(algorithms, new String[]{"PS256", "PS384", "PS512" });

        return new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.WHITELIST, algorithms);
    }
}
