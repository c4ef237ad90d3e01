/*
 * Access-control rule that checks the CDR arrangement named in a request's signed request object
 * against a consent service before the request may continue. handleRequest reads client_id and
 * claims.cdr_arrangement_id from the JWT payload of the form parameter "request"; if either is
 * absent or unreadable, the request continues unchecked. Otherwise it gets a client-credentials
 * access token, reusing the one cached in currentAccessToken and currentAccessTokenExpiresIn while
 * it is unexpired. With that token it fetches the consent record and reduces it to status and
 * audience. The request continues only when the status is "accepted" and the audience equals the
 * client_id; HTTP and state failures are turned into outcomes by handleFailure.
 */
package com.teltatec.ps.cdr.pa;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.teltatec.pa.sdk.accessor.tps.OAuthAuthorizationServer;
import com.teltatec.pa.sdk.accessor.tps.ThirdPartyServiceAccessor;
import com.teltatec.pa.sdk.accessor.tps.ThirdPartyServiceModel;
import com.teltatec.pa.sdk.http.CommonMediaTypes;
import com.teltatec.pa.sdk.http.Exchange;
import com.teltatec.pa.sdk.http.Headers;
import com.teltatec.pa.sdk.http.HttpStatus;
import com.teltatec.pa.sdk.http.Method;
import com.teltatec.pa.sdk.http.Request;
import com.teltatec.pa.sdk.http.client.ClientRequest;
import com.teltatec.pa.sdk.http.client.ClientResponse;
import com.teltatec.pa.sdk.http.client.HttpClientException;
import com.teltatec.pa.sdk.interceptor.Outcome;
import com.teltatec.pa.sdk.policy.AccessException;
import com.teltatec.pa.sdk.policy.AsyncRuleInterceptorBase;
import com.teltatec.pa.sdk.policy.ErrorHandlingCallback;
import com.teltatec.pa.sdk.policy.Rule;
import com.teltatec.pa.sdk.policy.RuleInterceptorCategory;
import com.teltatec.pa.sdk.policy.SimplePluginConfiguration;
import com.teltatec.pa.sdk.policy.config.ErrorHandlerConfigurationImpl;
import com.teltatec.pa.sdk.policy.config.ErrorHandlerUtil;
import com.teltatec.pa.sdk.policy.error.RuleInterceptorErrorHandlingCallback;
import com.teltatec.pa.sdk.ui.ConfigurationBuilder;
import com.teltatec.pa.sdk.ui.ConfigurationField;
import com.teltatec.pa.sdk.ui.ConfigurationType;
import com.teltatec.pa.sdk.ui.Help;
import com.teltatec.pa.sdk.ui.UIElement;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;

import javax.inject.Inject;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Rule(category = RuleInterceptorCategory.AccessControl, type = "CDRValidateArrangementRule", expectedConfiguration = CDRValidateArrangementRule.Configuration.class, label = "CDR Validate Arrangement Rule")
public class CDRValidateArrangementRule extends AsyncRuleInterceptorBase<CDRValidateArrangementRule.Configuration> {

    private final static Logger LOGGER = LoggerFactory.getLogger(CDRValidateArrangementRule.class);
    /**
     * Shared mapper, used only for token responses; getClaimValue creates its own mapper on each
     * call.
     */
    private final static ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * A compact JWS has three dot-separated parts: header, payload and signature.
     */
    private final static int EXPECTED_JWT_LENGTH = 3;

    private final static String ACCEPTED = "accepted";

    /**
     * Bearer token shared by all requests on this rule instance. parseAccessToken sets it, and a
     * 401 from the consent service clears it.
     */
    private String currentAccessToken;
    /**
     * Epoch milliseconds after which the cached token is no longer reused. It stays null when the
     * token response has no expires_in, so a new token is then requested on every checked request.
     */
    private Long currentAccessTokenExpiresIn;

    /**
     * Rule settings: the client id, secret and scope build the token request, and
     * thirdPartySCIMService is the target of the consent lookup.
     */
    public static class Configuration extends SimplePluginConfiguration {

        @UIElement(order = 10, type = ConfigurationType.TEXT, label = "Client Id", required = true)
        @NotNull
        private String clientId;

        @UIElement(order = 20, type = ConfigurationType.CONCEALED, label = "Client Secret", required = true)
        @NotNull
        private String clientSecret;

        @UIElement(order = 20, type = ConfigurationType.TEXT, label = "Client Scope", required = true)
        @NotNull
        private String clientScope;

        /**
         * Service that receives the consent GET; the consent path built in validateCDRArrangement
         * is relative to it.
         */
        @UIElement(order = 30, type = ConfigurationType.SELECT, modelAccessor = ThirdPartyServiceAccessor.class,
                label = "PingDirectory Consent Service", required = true, help = @Help(title = "PingDirectory Consent Service",
                content = "Configure third party http service to PingDirectory."))
        private ThirdPartyServiceModel thirdPartySCIMService;

        /**
         * Unwrapped so the error handler fields sit at the same JSON level as the other settings,
         * and validated together with them.
         */
        @JsonUnwrapped
        @Valid
        private ErrorHandlerConfigurationImpl errorHandlerConfiguration;

        /**
         * Not a UI field: it is supplied through the injected setter and is the service the token
         * request is sent to.
         */
        private ThirdPartyServiceModel oAuthAuthorizationServer;

        /**
         * @return The client id used to obtain an access token
         */
        public String getClientId() {
            return clientId;
        }

        /**
         * @param clientId The client id used to obtain an access token
         */
        @SuppressWarnings("unused")
        public void setClientId(String clientId) {
            this.clientId = clientId;
        }

        /**
         * @return The client secret used with the client id to
         * authenticate against the authorization server
         */
        public String getClientSecret() {
            return clientSecret;
        }

        /**
         * @param clientSecret The client secret used with the client id
         */
        @SuppressWarnings("unused")
        public void setClientSecret(String clientSecret) {
            this.clientSecret = clientSecret;
        }

        /**
         * @return The errorHandlerConfiguration
         */
        public ErrorHandlerConfigurationImpl getErrorHandlerConfiguration() {
            return errorHandlerConfiguration;
        }

        /**
         * @param errorHandlerConfiguration The errorHandlerConfiguration
         */
        public void setErrorHandlerConfiguration(ErrorHandlerConfigurationImpl errorHandlerConfiguration) {
            this.errorHandlerConfiguration = errorHandlerConfiguration;
        }

        /**
         * @return The OAuth 2.0 Authorization Server to use
         */
        @JsonIgnore
        public ThirdPartyServiceModel getOAuthAuthorizationServer() {
            return oAuthAuthorizationServer;
        }

        /**
         * @param oAuthAuthorizationServer The OAuth 2.0 Authorization Server to use
         */
        @JsonIgnore
        @Inject
        @OAuthAuthorizationServer
        public void setOAuthAuthorizationServer(ThirdPartyServiceModel oAuthAuthorizationServer) {
            this.oAuthAuthorizationServer = oAuthAuthorizationServer;
        }


        public String getClientScope() {
            return clientScope;
        }

        public void setClientScope(String clientScope) {
            this.clientScope = clientScope;
        }

        public ThirdPartyServiceModel getThirdPartySCIMService() {
            return thirdPartySCIMService;
        }

        public void setThirdPartySCIMService(ThirdPartyServiceModel thirdPartySCIMService) {
            this.thirdPartySCIMService = thirdPartySCIMService;
        }

    }

    /**
     * Merges the fields declared on Configuration with the standard error handler fields, so the
     * UI shows both sets.
     */
    public List<ConfigurationField> getConfigurationFields() {
        return ConfigurationBuilder.from(Configuration.class).addAll(ErrorHandlerUtil.getConfigurationFields())
                .toConfigurationFields();
    }

    @Override
    public ErrorHandlingCallback getErrorHandlingCallback() {
        // The callback uses this rule's template renderer together with the configured error
        // handler settings.
        return new RuleInterceptorErrorHandlingCallback(getTemplateRenderer(), getConfiguration().getErrorHandlerConfiguration());
    }

    @Override
    public CompletionStage<Outcome> handleRequest(Exchange exchange) {

        // A body that cannot be read or has no form parameters yields null, so requests without a
        // request object pass through.
        String requestObject = getPostParameter(exchange.getRequest(), "request");

        if (requestObject == null)
            return CompletableFuture.completedFuture(Outcome.CONTINUE);

        String clientId;
        try {
            // Failing to read a claim lets the request through rather than rejecting it.
            clientId = getJWTClaim(requestObject, "client_id");
        } catch (IOException ioe) {
            LOGGER.error("Issue receiving client_id from request Object", ioe);
            return CompletableFuture.completedFuture(Outcome.CONTINUE);
        }
        if (clientId == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Client ID not specified");
            }
            return CompletableFuture.completedFuture(Outcome.CONTINUE);
        }

        String cdrArrangementId;
        try {
            // The dotted path first finds a claims object anywhere in the payload, then finds
            // cdr_arrangement_id inside that object.
            cdrArrangementId = getJWTClaim(requestObject, "claims.cdr_arrangement_id");
        } catch (IOException ioe) {
            LOGGER.error("Issue receiving cdr_arrangement_id from request Object", ioe);
            return CompletableFuture.completedFuture(Outcome.CONTINUE);
        }
        if (cdrArrangementId == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("CDR Arrangement ID not specified");
            }
            return CompletableFuture.completedFuture(Outcome.CONTINUE);
        }

        // Read once: another request may clear the shared fields meanwhile
        final String cachedAccessToken = currentAccessToken;
        final Long cachedAccessTokenExpiresIn = currentAccessTokenExpiresIn;
        // The cached token is reused only when both fields are set and the expiry is still in the
        // future. Otherwise a new token is fetched, which also refreshes the cache.
        if (cachedAccessToken != null && cachedAccessTokenExpiresIn != null && cachedAccessTokenExpiresIn > new Date().getTime()) {
            LOGGER.debug("Using existing accessToken");
            // Both branches lead to the same consent check and the same failure mapping.
            return CompletableFuture.completedStage(cachedAccessToken).thenCompose(accessToken -> validateCDRArrangement(exchange, clientId, cdrArrangementId, accessToken)).exceptionally(this::handleFailure);
        } else {
            return getAccessToken().thenCompose(accessToken -> validateCDRArrangement(exchange, clientId, cdrArrangementId, accessToken)).exceptionally(this::handleFailure);
        }
    }

    /**
     * Decodes only the middle segment and walks it with getClaimValue; for a token hhh.ppp.sss,
     * only ppp is decoded. Input with fewer or more than three segments returns null.
     */
    private static String getJWTClaim(String jwt, String claim) throws IOException {
        String[] jwtSplit = jwt.split("\\.");
        if (jwtSplit.length != EXPECTED_JWT_LENGTH) {
            return null;
        }
        String jwtBodyEncoded = jwtSplit[1];
        // JWT segments are base64url encoded
        String jwtBody = new String(Base64.getUrlDecoder().decode(jwtBodyEncoded));
        return getClaimValue(jwtBody, claim);
    }

    /**
     * Each dot-separated name is looked up with Jackson findPath, which searches the node and its
     * descendants and returns a missing node rather than null. An absent name therefore ends in
     * null from textValue, and so does a non-string value such as a number. Example: path a.b on
     * {"x":{"a":{"b":"v"}}} returns "v".
     */
    private static String getClaimValue(String responseStr, String jsonPath) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode resultObject = mapper.readTree(responseStr);
        for (String path : jsonPath.split("\\.")) {
            resultObject = resultObject.findPath(path);
        }
        return resultObject.textValue();
    }


    /**
     * Retrieves the value of an HTTP POST parameter.
     * <p>
     * Side effect: if the body is not in memory, calling this method will make it so.
     *
     * @param request The HTTP request whose parameters to query.
     * @param paramName The name of the HTTP POST parameter to query.
     * @return The value of the POST parameter indicated by {@code paramName}, or
     * {@code null} if it could not be found.
     */
    private String getPostParameter(Request request, String paramName) {

        // A streamed body is buffered first because the form parameters are parsed from the
        // in-memory body; a read failure is reported as parameter not found.
        if (!request.getBody().isInMemory()) {
            try {
                request.getBody().read();
            } catch (AccessException | IOException ae) {
                return null;
            }
        }

        Map<String, String[]> params = request.getBody().parseFormParams();
        if (params == null) {
            return null;
        }

        if (!params.containsKey(paramName)) {
            return null;
        }

        // If the parameter repeats, only its first value is returned.
        return params.get(paramName)[0];
    }

    /**
     * Failures from the token or consent stages normally arrive wrapped in CompletionException. A
     * connection error, or an IllegalStateException from a non-200 response or unparseable JSON,
     * ends the request with RETURN; anything else is rethrown.
     */
    private Outcome handleFailure(final Throwable cause) {
        if (cause instanceof CompletionException) {
            final Throwable completionCause = cause.getCause();
            if (completionCause instanceof HttpClientException) {
                LOGGER.warn("Failed to retrieve CDR Access Token due to HTTP connection issues", cause);
                return Outcome.RETURN;
            }
            if (completionCause instanceof IllegalStateException) {
                LOGGER.error("Unexpected failure retrieving CDR Access Token", cause);
                return Outcome.RETURN;
            }
        }
        throw new IllegalStateException("Unexpected exception while trying to retrieve a CDR Access Token", cause);
    }

    /**
     * Requests a new access token using the client credentials grant.
     * @return The access token
     */
    private CompletionStage<String> getAccessToken() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Attempting to get new AccessToken.");
        }
        Headers headers = ClientRequest.createHeaders();
        headers.setAuthorization(getClientAuthorization());
        headers.setContentType(CommonMediaTypes.APPLICATION_FORM_URL);
        // Form body for the client-credentials grant; the configured scope is appended exactly as
        // entered, without URL encoding.
        byte[] body = ("grant_type=client_credentials&scope=" + getConfiguration().getClientScope()).getBytes(StandardCharsets.UTF_8);
        // The token path is the fixed default from Constants, sent to the injected authorization
        // server.
        ClientRequest accessTokenRequest = new ClientRequest(Method.POST, Constants.DEFAULT_TOKEN_ENDPOINT, headers, body);
        return getHttpClient()
                .send(accessTokenRequest, getConfiguration().getOAuthAuthorizationServer())
                .thenApply(this::parseAccessToken);
    }

    /**
     * A non-200 status or a body without access_token throws IllegalStateException, which
     * handleFailure maps to RETURN. A successful parse also updates the shared token cache.
     */
    private String parseAccessToken(ClientResponse clientResponse) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Parsing Access Token Response.");
        }
        if (!clientResponse.getStatus().equals(HttpStatus.OK)) {
            throw new IllegalStateException("Access token response was " + clientResponse.getStatus());
        }
        try {
            JsonNode accessTokenResponse = OBJECT_MAPPER.readTree(clientResponse.getBody());
            JsonNode accessTokenNode = accessTokenResponse.get("access_token");
            if (accessTokenNode == null) {
                throw new IllegalStateException("Access token response does not contain access_token");
            }
            currentAccessToken = accessTokenNode.asText();

            JsonNode accessTokenExpires = accessTokenResponse.get("expires_in");
            if (accessTokenExpires != null) {
                Integer expiresIn = accessTokenExpires.asInt();
                // expires_in is in seconds, and multiplying by 750 ms puts the expiry at three
                // quarters of the lifetime. For example, expires_in 3600 gives now + 2,700,000 ms
                // (45 minutes), so the token is replaced before it lapses.
                currentAccessTokenExpiresIn = new Date().getTime() + (expiresIn * 750);
            }

            return currentAccessToken;
        } catch (IOException e) {
            throw new IllegalStateException("Invalid access token response", e);
        }
    }

    private String getClientAuthorization() {
        final String credentials = getConfiguration().getClientId() + ":" + getConfiguration().getClientSecret();
        // HTTP Basic credentials: "id:secret" encoded as UTF-8 bytes, then as standard base64.
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }

    private CompletionStage<Outcome> validateCDRArrangement(final Exchange exchange, final String clientId, final String cdrArrangementId,
                                                           final String accessToken) {

        LOGGER.debug(String.format("Validating Client ID %s and CDR Arrangement ID %s", clientId, cdrArrangementId));

        Headers headers = ClientRequest.createHeaders();
        headers.setAuthorization(getAccessTokenAuthorization(accessToken));
        headers.setContentType(CommonMediaTypes.JSON);
        // The arrangement id comes from the request object, so it is percent-encoded to stay one
        // path segment.
        String endpoint = String.format("/consent/v1/consents/%s", encodePathSegment(cdrArrangementId));
        ClientRequest consentRequest = new ClientRequest(Method.GET, endpoint, headers);
        // A 404 yields a null map, which still flows into verifyArrangementStatus and becomes
        // RETURN there.
        return getHttpClient().send(consentRequest, getConfiguration().getThirdPartySCIMService()).thenApply(this::getResponseConsentRequest)
                .thenApply(responseArrangementStatus -> verifyArrangementStatus(exchange, clientId, responseArrangementStatus));

    }

    private String getAccessTokenAuthorization(String accessToken) {
        return "Bearer " + accessToken;
    }

    /**
     * Works on UTF-8 bytes: ASCII letters, digits, '-', '_' and '~' pass through, and every other
     * byte becomes %XX in upper-case hex. Example: "a b/é" becomes "a%20b%2F%C3%A9", and "a.b"
     * becomes "a%2Eb".
     */
    private static String encodePathSegment(String value) {
        StringBuilder encoded = new StringBuilder();
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            // Masking with 0xFF maps the negative bytes of multi-byte characters to 128–255, which
            // fall outside every pass-through range.
            char c = (char) (b & 0xFF);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '~') {
                encoded.append(c);
            } else {
                encoded.append('%').append(String.format("%02X", b & 0xFF));
            }
        }
        return encoded.toString();
    }

    private Map<String, String> getResponseConsentRequest(ClientResponse clientResponse) {
        if (clientResponse.getStatus().equals(HttpStatus.NOT_FOUND)) {
            // no consent has been found
            LOGGER.debug("Consent not found");
            return null;
        }
        if (!clientResponse.getStatus().equals(HttpStatus.OK)) {
            if (clientResponse.getStatus().equals(HttpStatus.UNAUTHORIZED)) {
                // A 401 drops the cached token so the next request fetches a new one; the current
                // request still fails through the exception below.
                currentAccessToken = null;
                currentAccessTokenExpiresIn = null;
            }
            throw new IllegalStateException("Consent response was " + clientResponse.getStatus());
        } else {
            String responseBody = new String(clientResponse.getBody());
            Map<String, String> responseConsent = new HashMap<>();
            try {
                responseConsent.put("status", getClaimValue(responseBody, "status"));
                // The consent's audience field is stored under client_id, and
                // verifyArrangementStatus compares it with the request object's client_id.
                responseConsent.put("client_id", getClaimValue(responseBody, "audience"));
                return responseConsent;
            } catch (IOException ioe) {
                throw new IllegalStateException("Could not receive status from consent", ioe);
            }
        }
    }

    /**
     * Each failed check writes a message to the POLICY_ERROR_INFO exchange property and returns
     * RETURN. The request continues only if a record was found, its status is exactly "accepted"
     * (case-sensitive), and its audience equals the expected client id.
     */
    private Outcome verifyArrangementStatus(final Exchange exchange, final String expectedClientId, final Map<String, String> responseConsent) {
        if (responseConsent == null) {
            exchange.setProperty(RuleInterceptorErrorHandlingCallback.POLICY_ERROR_INFO, "Could not local Consent record for CDR Arrangment");
            return Outcome.RETURN;
        }
        final String responseStatus = responseConsent.getOrDefault("status", null);
        if (StringUtils.isEmpty(responseStatus)) {
            exchange.setProperty(RuleInterceptorErrorHandlingCallback.POLICY_ERROR_INFO, "Could not determine Arrangement Status for request");
            return Outcome.RETURN;
        }
        if (!ACCEPTED.equals(responseStatus)) {
            exchange.setProperty(RuleInterceptorErrorHandlingCallback.POLICY_ERROR_INFO, "Could not determine Arrangement Status for request was accepted");
            return Outcome.RETURN;
        }
        final String responseClientId = responseConsent.getOrDefault("client_id", null);
        if (StringUtils.isEmpty(responseClientId)) {
            exchange.setProperty(RuleInterceptorErrorHandlingCallback.POLICY_ERROR_INFO, "Could not determine Arrangement Client for request");
            return Outcome.RETURN;
        }
        if (!expectedClientId.equals(responseClientId)) {
            exchange.setProperty(RuleInterceptorErrorHandlingCallback.POLICY_ERROR_INFO, "Could not determine Arrangement Client for request was accepted");
            return Outcome.RETURN;
        }
        return Outcome.CONTINUE;
    }
}
