/*
 * Blocks requests from clients whose status, kept in a static in-memory map, is not "active".
 * configure either schedules a repeating refresh or runs one refresh right away. Each refresh gets
 * an OAuth client-credentials token, queries a SCIM endpoint, and maps a name-based UUID of each
 * software product id to its status, then marks listed inactive products "INACTIVE". handleRequest
 * takes the caller's client id from the bearer token, a request parameter or a posted JWT, strips
 * a configured prefix and looks the remainder up in the map. A missing id, an unknown id or an
 * empty map all let the request continue.
 */
package com.teltatec.ps.cdr.pa;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.teltatec.pa.sdk.http.Exchange;
import com.teltatec.pa.sdk.http.Method;
import com.teltatec.pa.sdk.http.Request;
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
import com.teltatec.pa.sdk.ui.UIElement;
import com.teltatec.ps.connectid.pds.utilities.HttpResponseObj;
import com.teltatec.ps.connectid.pds.utilities.MASSLClientUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.validation.Valid;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as an access-control rule whose settings bind to the nested Configuration; the async
 * base lets handleRequest return a CompletionStage, though every path here returns an already
 * completed future.
 */
@Rule(
        category = RuleInterceptorCategory.AccessControl,
        type = "CDRValidateStatusRule",
        expectedConfiguration = CDRValidateStatusRule.Configuration.class,
        label = "CDR Validate Status Rule"
)
public class CDRValidateStatusRule extends AsyncRuleInterceptorBase<CDRValidateStatusRule.Configuration> {
    private static final Logger LOGGER = LoggerFactory.getLogger(CDRValidateStatusRule.class);
    /**
     * Shared Jackson mapper used only to bind the SCIM response into SCIMResponse; the claim
     * helpers below build their own mapper on each call.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private static final String ACTIVE = "active";
    /**
     * A compact JWT has three dot-separated parts (header, payload, signature), so any other count
     * means the string is not treated as a JWT.
     */
    private static final int EXPECTED_PAYLOAD_LENGTH = 3;
    /**
     * The SCIM query must report exactly one result; any other totalResults aborts the refresh and
     * leaves the map as it was.
     */
    private static final int EXPECTED_RESULT_SIZE = 1;

    /**
     * A single scheduler thread shared by every instance of the rule, so scheduled refreshes run
     * one at a time.
     */
    private static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Keyed by the UUID derived from a software product id and valued by status text. It is
     * static, so every instance reads and writes the same map. Entries are only added or
     * overwritten, never removed, so a product that drops out of the SCIM data keeps its last
     * status.
     */
    private static Map<String, String> clientStatusMap = new ConcurrentHashMap<>();

    /**
     * Static handle to the current periodic refresh, so a later setupTimer call on any instance
     * cancels it before scheduling a new one.
     */
    private static ScheduledFuture<?> refreshCacheHandle;
    /**
     * OAuth token reused across refreshes until currentAccessTokenExpiresIn passes; it is cleared
     * when SCIM answers 401.
     */
    private String currentAccessToken;

    /**
     * Epoch milliseconds after which the cached token is renewed; null forces a new token request.
     */
    private Long currentAccessTokenExpiresIn;
    private Configuration configuration;


    @Override
    public void configure(Configuration configuration) {
        // Also kept in this field because getClientIdFromJwtIssuerPayload reads this.configuration
        // directly.
        this.configuration = configuration;
        super.configure(configuration);
        LOGGER.info("Configuring CDRValidateStatusRule");
        // A positive interval starts the periodic refresh. Zero runs one synchronous refresh
        // inside configure, so the map is filled once and never refreshed again.
        if(configuration.getRefreshInterval() > 0) {
            setupTimer(configuration);
        } else {
            refreshCache(configuration.getName(), configuration);
        }
    }


    private synchronized void setupTimer(final Configuration configuration) {
        // cancel(false) lets a refresh already under way finish but stops later runs, so
        // reconfiguring does not leave two schedules firing.
        if (refreshCacheHandle != null) {
            refreshCacheHandle.cancel(false);
        }

        Runnable refreshCacheRun = new Runnable() {
            public void run() {

                // A random UUID is appended to the name so that log lines from each run can be
                // told apart.
                refreshCache(configuration.getName() + UUID.randomUUID().toString(), configuration);
            }
        };

        // An initial delay of 0 runs the first refresh at once on the scheduler thread, then again
        // every refreshInterval seconds; with 30, runs start at 0, 30 and 60 seconds. Fixed-rate
        // runs never overlap, so a slow run delays the next one.
        refreshCacheHandle = scheduler.scheduleAtFixedRate(refreshCacheRun, 0, configuration.getRefreshInterval(), TimeUnit.SECONDS);
    }

    @Override
    public List<ConfigurationField> getConfigurationFields() {
        return ConfigurationBuilder.from(Configuration.class)
                .addAll(ErrorHandlerUtil.getConfigurationFields())
                .toConfigurationFields();
    }

    /**
     * Built from the rule's template renderer and its error-handler settings; handleRequest stores
     * its message under this callback's POLICY_ERROR_INFO key before returning Outcome.RETURN.
     */
    @Override
    public ErrorHandlingCallback getErrorHandlingCallback() {
        return new RuleInterceptorErrorHandlingCallback(
                getTemplateRenderer(),
                getConfiguration().getErrorHandlerConfiguration());
    }

    /**
     * The path filter runs first and only when managedEndpoints is non-empty; with a null or empty
     * list every request goes on to the client-id lookup.
     */
    @Override
    public CompletionStage<Outcome> handleRequest(Exchange exchange) {
        Request request = exchange.getRequest();

        // Check if the request is a protected path
        // If protected then continue processing
        // If not then return outcome of continue and stop processing of policy
        if(getConfiguration().getManagedEndpoints() != null && getConfiguration().getManagedEndpoints().size() > 0) {
            String requestPath;

            // The query string is removed before matching, so "/a/b?x=1" is compared as "/a/b".
            if(request.getUri().contains("?")) {
                requestPath = request.getUri().substring(0, request.getUri().indexOf('?'));
            } else {
                requestPath = request.getUri();
            }

            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("Request Path: " + requestPath);
            }

            boolean isManaged = false;
            for (String managedEndpoint : getConfiguration().getManagedEndpoints()) {
                // This is a plain string-prefix match, so an entry "/accounts" also matches
                // "/accounts-extra". The first match ends the loop.
                if(requestPath.startsWith(managedEndpoint)) {
                    if(LOGGER.isDebugEnabled()) LOGGER.debug("Found managed endpoint: " + managedEndpoint);
                    isManaged = true;
                    break;
                }
            }

            // An unmanaged path skips the client-id lookup entirely.
            if(!isManaged) return CompletableFuture.completedFuture(Outcome.CONTINUE);



        }

        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug("Reading client_id from access token");
        }

        //Using the client_id value see if it is in a valid status; the access token's client comes before a request parameter
        String clientId = getClientIdFromAccessToken(request);

        // The request parameter is consulted only when the token gave no client id, so a token
        // claim wins even if the parameter differs.
        if(StringUtils.isEmpty(clientId)) {
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("Reading client_id from request parameter");
            }

            clientId = getRequestParameter(request, "client_id");
        }

        if(StringUtils.isEmpty(clientId)) {
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("Attempting to read client_id from DCR POST (if applicable)");
            }

            // Last resort for a POST whose body is itself a JWT; the client id is rebuilt from its
            // iss claim.
            clientId = getClientIdFromJwtIssuerPayload(request);
        }

        if(StringUtils.isEmpty(clientId)) {
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("Validating client_id is empty");
            }
            // When no client id is found anywhere, the request is let through rather than blocked.
            return CompletableFuture.completedFuture(Outcome.CONTINUE);
        }

        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug("Validating client_id: " + clientId);
        }

        //Check if the clientId contains any of the prefixes enumerated in our configuration
        boolean isValidPrefix = false;
        // The loop does not break, so when several prefixes match, the last one in the list wins:
        // prefixes "dcr-,dcr-x" with client "dcr-x1" pick "dcr-x". Entries are not trimmed, so
        // "dcr-, abc-" yields the prefix " abc-" with a leading space.
        String validPrefix = "";
        for (String prefix : getConfiguration().clientIdPrefix.split(",")) {
            if(clientId.startsWith(prefix)) {
                isValidPrefix = true;
                validPrefix = prefix;
            }
        }

        //If we do not have a valid prefix, then continue processing as if this rule wasn't there
        if(!isValidPrefix) return CompletableFuture.completedFuture(Outcome.CONTINUE);

        //Remove the prefix from the clientId so we can read the clientId_ending
        String clientIdStripped = clientId.replace(validPrefix, "");

        //If we have a cacheMap and its not empty, then try and match our clientIdEnding to it
        if(clientStatusMap != null && !clientStatusMap.isEmpty()) {
            // A client missing from a non-empty map is only logged; the request still continues.
            if(!clientStatusMap.containsKey(clientIdStripped)) {
                LOGGER.error("Validating not performed because client status map does not contain client_id ending: " + clientIdStripped);
            } else {
                // The comparison ignores case, so "Active" and "ACTIVE" pass, while "INACTIVE" or
                // any other text, null included, is blocked.
                if(!ACTIVE.equalsIgnoreCase(clientStatusMap.get(clientIdStripped))) {
                    // Set before returning so the error-handling callback has a message to report.
                    exchange.setProperty(RuleInterceptorErrorHandlingCallback.POLICY_ERROR_INFO, "Client status not active");

                    return CompletableFuture.completedFuture(Outcome.RETURN);
                }
            }
        } else {
            //if the cacheMap wasn't populated yet or its empty, then ingnore and continue as if this rule wasn't here
            //In a failure scenario where the scim is down and the cacheMap hasn't been established yet, we will be forced
            //allow any incoming client request to continue processing as if this rule is not there.
            LOGGER.warn("Validating client_id not performed because client status map is empty: " + clientId);
        }

        // Reached when the status is active, the client is unknown, or the map is empty.
        return CompletableFuture.completedFuture(Outcome.CONTINUE);
    }

    /**
     * Returns null unless the request is a POST whose non-empty body has three dot-separated parts
     * with an iss claim. The result is the first configured prefix plus the UUID of iss, which has
     * the same form as the map keys and passes the prefix check in handleRequest.
     */
    private String getClientIdFromJwtIssuerPayload(Request request) {
        if(!Method.POST.equals(request.getMethod())) {
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("getClientIdFromJwtIssuerPayload: Not POST method: " + request.getMethod().getName());
            }
            return null;
        }

        if(request.getMethod().isRequestBodyEmpty()) {
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("getClientIdFromJwtIssuerPayload: POST method doesn't contain payload");
            }
            return null;
        }

        // A body that is not yet in memory is read first so that getContent returns all of it; a
        // read failure counts as no client id.
        if(!request.getBody().isInMemory()) {
            try {
                request.getBody().read();
            } catch (AccessException | IOException e) {
                return null;
            }
        }

        // The bytes are decoded with the platform default charset.
        String payload =  new String(request.getBody().getContent());
        String[] payloadSplit = payload.split("\\.");

        if(payloadSplit.length != EXPECTED_PAYLOAD_LENGTH) {
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("getClientIdFromJwtIssuerPayload: Payload doesn't contain " + EXPECTED_PAYLOAD_LENGTH + " components, which is a sign it is a JWT: " + payload);
            }
            return null;
        }

        String softwareId;
        try {
            softwareId = getJWTClaim(payload, "iss");
        } catch (IOException | IllegalArgumentException e) {
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("getClientIdFromJwtIssuerPayload: There was an error retrieving the issuer claim of the payload JWT: " + payload);
            }

            return null;
        }


        if(softwareId == null) {
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("getClientIdFromJwtIssuerPayload: Software ID (iss) was not found in JWT: " + payload);
            }

            return null;
        }

        // Only the first entry of the comma-separated list is used; "dcr-,abc-" builds "dcr-"
        // followed by the UUID.
        String anyPrefix = this.configuration.clientIdPrefix.split(",")[0];

        return anyPrefix + getClientIdFromSoftwareId(softwareId);
    }

    /**
     * The header value is split on dots and only the second segment is decoded, so a "Bearer "
     * prefix on the first segment does no harm. Opaque tokens without exactly two dots yield null,
     * and invalid base64url or non-JSON content is caught and also yields null.
     */
    private String getClientIdFromAccessToken(Request request) {
        String authHeader = request.getHeaders().getAuthorization();
        if (authHeader == null) return null;

        try {
            return getJWTClaim(authHeader, "client_id");
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * A POST reads form-encoded body parameters; every other method reads the query string.
     */
    private String getRequestParameter(Request request, String paramName) {
        String paramValue;
        if(Method.POST.equals(request.getMethod())){
            paramValue = getPostParameter(request, paramName);
        } else {
            paramValue = getQueryParameter(request, paramName);
        }
        return paramValue;
    }

    private String getQueryParameter(Request request, String paramName) {
        Map<String, String[]> params;

        try {
            params = request.getQueryStringParams();
        } catch (URISyntaxException e) {
            return null;
        }

        if (params == null)
            return null;
        else if (!params.containsKey(paramName)) {
            return null;
        }

        // For a repeated parameter only the first value is returned.
        return params.get(paramName)[0];
    }

    private String getPostParameter(Request request, String paramName) {

        // The body is loaded into memory before the form parameters are parsed; a read failure
        // yields null.
        if(!request.getBody().isInMemory()) {
            try {
                request.getBody().read();
            } catch (AccessException | IOException e) {
                return null;
            }
        }

        Map<String, String[]> params = request.getBody().parseFormParams();
        if (params == null)
            return null;
        else if (!params.containsKey(paramName)) {
            return null;
        }

        return params.get(paramName)[0];
    }

    /**
     * Returns null when the string does not split into three parts. Decoding throws
     * IllegalArgumentException on characters outside base64url, and every caller catches it.
     */
    private static String getJWTClaim(String jwt, String claim) throws IOException {
        String[] jwtSplit = jwt.split("\\.");
        if (jwtSplit.length != EXPECTED_PAYLOAD_LENGTH) return null;
        String jwtBodyEncoded = jwtSplit[1];
        // JWT segments are base64url encoded
        String jwtBody = new String(Base64.getUrlDecoder().decode(jwtBodyEncoded));

        return getClaimValue(jwtBody, claim);

    }

    /**
     * Each dot-separated segment is resolved with findPath, which returns the first field of that
     * name in the node or any descendant, so "access_token" is found even when nested. A missing
     * field yields a MissingNode, and textValue on it, or on a non-text node such as a number,
     * returns null.
     */
    private static String getClaimValue(String responseStr, String jsonPath) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode resultObject = mapper.readTree(responseStr);

        String[] splitJsonPath = jsonPath.split("\\.");
        for (String path : splitJsonPath) {
            resultObject = resultObject.findPath(path);
        }
        return resultObject.textValue();
    }

    private static Integer getClaimValueInt(String responseStr, String jsonPath) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode resultObject = mapper.readTree(responseStr);

        String[] splitJsonPath = jsonPath.split("\\.");
        for (String path : splitJsonPath) {
            resultObject = resultObject.findPath(path);
        }
        // asInt gives 0 for a missing or non-numeric node, and the boxed result is never null.
        return resultObject.asInt();
    }
    private String getAccessToken(Configuration configuration) {
        // The cached token is reused only while it is set and its expiry lies in the future;
        // otherwise a new one is requested.
        if (currentAccessToken != null && currentAccessTokenExpiresIn != null && currentAccessTokenExpiresIn > (new Date()).getTime()) {
            LOGGER.debug("Using existing accessToken");
            return currentAccessToken;
        } else {
            if (LOGGER.isDebugEnabled()) LOGGER.debug("Attempting to get new AccessToken.");
        }

        Map<String, String> headers = new ConcurrentHashMap<>();
        // Client id "app" and secret "pw" give "app:pw", sent as "Basic YXBwOnB3".
        headers.put("Authorization", getClientAuthorization(configuration));
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        Map<String, String> params = new ConcurrentHashMap<>();
        // Client-credentials grant for the configured scope, sent form-encoded as the Content-Type
        // header declares.
        params.put("grant_type", "client_credentials");
        params.put("scope", configuration.getClientScope());

        HttpResponseObj response;

        try {
            // Transport and key-store failures are logged and return null instead of propagating.
            response = MASSLClientUtils.executeHTTP(configuration.getOauthTokenEndpoint(), "POST", headers, params, null, null, null, null, null, configuration.isIgnoreSSL(), 30000);
        } catch (IOException | NoSuchAlgorithmException | UnrecoverableKeyException | KeyStoreException | KeyManagementException | CertificateException e) {
            LOGGER.error("Could not receive Access Token", e);
            return null;
        }

        if (response == null) {
            LOGGER.error("Could not receive Access Token. HTTP Response is null");
            return null;
        }

        // Any non-200 status returns null and leaves the previous cached token fields unchanged.
        if (response.getStatusCode() != HttpStatus.SC_OK) {
            LOGGER.error("Could not receive Access Token. HTTP Response status is: " + response.getStatusCode());
            return null;
        }

        try {
            currentAccessToken = getClaimValue(response.getResponseBody(), "access_token");
            Integer accessTokenExpires = getClaimValueInt(response.getResponseBody(), "expires_in");
            if (accessTokenExpires != null) {
                // Expiry is set to now plus expires_in times 750 ms, which is 75% of the lifetime;
                // 3600 seconds gives 2,700,000 ms, or 45 minutes. A missing expires_in reads as 0,
                // which puts the expiry at now, so the next call fetches a fresh token.
                currentAccessTokenExpiresIn = (new Date()).getTime() + (accessTokenExpires * 750);
            }

            return currentAccessToken;

        } catch (IOException e) {
            LOGGER.error("Could not receive Access Token. Unhandled exception:.", e);
            return null;
        }
    }

    private String getClientAuthorization(Configuration configuration) {
        String credentials = configuration.getClientId() + ":" + configuration.getClientSecret();
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Binds totalResults and the capitalised "Resources" array used by SCIM list responses; any
     * other fields are ignored.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SCIMResponse {
        private final int totalResults;
        private final List<SCIMResource> resources;

        @JsonCreator
        public SCIMResponse(
                @JsonProperty("totalResults") int totalResults,
                @JsonProperty("Resources") List<SCIMResource> resources) {

            this.totalResults = totalResults;
            this.resources = resources;
        }

        public int getTotalResults() {
            return totalResults;
        }

        public List<SCIMResource> getResources() {
            return resources;
        }
    }

    /**
     * Each resource carries "cached-json", which holds product statuses, and
     * "local-inactive-json", which holds product ids to force inactive; either may be absent and
     * so null.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SCIMResource {
        private final LocalInactiveJSONResource localInactiveJSON;
        private final CacheJSONResource cachedJSON;

        @JsonCreator
        public SCIMResource(
                @JsonProperty("cached-json") CacheJSONResource cachedJSON,
                @JsonProperty("local-inactive-json") LocalInactiveJSONResource localInactiveJSON) {

            this.localInactiveJSON = localInactiveJSON;
            this.cachedJSON = cachedJSON;
        }

        public LocalInactiveJSONResource getLocalInactiveJSON() {
            return localInactiveJSON;
        }

        public CacheJSONResource getCachedJSON() {
            return cachedJSON;
        }
    }

    /**
     * Software product ids that refreshCache marks "INACTIVE" whatever their cached status.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class LocalInactiveJSONResource {
        private final List<String> inactiveProducts;

        public LocalInactiveJSONResource(
                @JsonProperty("inactiveProducts") List<String> inactiveProducts) {
            this.inactiveProducts = inactiveProducts;
        }

        public List<String> getInactiveProducts() {
            return inactiveProducts;
        }
    }

    /**
     * The product list under "cached-json", read by refreshCache to fill the status map.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CacheJSONResource {
        private final List<ProductResource> softwareProducts;

        public CacheJSONResource(
                @JsonProperty("softwareProducts") List<ProductResource> softwareProducts) {
            this.softwareProducts = softwareProducts;
        }

        public List<ProductResource> getSoftwareProducts() {
            return softwareProducts;
        }
    }

    /**
     * One product's id and status; refreshCache skips the entry when either is null.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ProductResource {
        private final String softwareProductId;
        private final String softwareProductStatus;

        @JsonCreator
        public ProductResource(
                @JsonProperty("softwareProductId") String softwareProductId,
                @JsonProperty("softwareProductStatus") String softwareProductStatus) {

            this.softwareProductId = softwareProductId;
            this.softwareProductStatus = softwareProductStatus;
        }

        public String getSoftwareProductId() {
            return softwareProductId;
        }

        public String getSoftwareProductStatus() {
            return softwareProductStatus;
        }
    }


    public static class Configuration extends SimplePluginConfiguration {

        /**
         * Range is 0 to 1200 seconds; 0 means the cache is loaded only once, during configure.
         */
        @UIElement(order = 1, type = ConfigurationType.TEXT, label = "Refresh Interval Seconds", required = true, defaultValue = "30" )
        @Min(value=0, message = "Refresh Cache interval seconds must be zero or greater. Zero means we will only refresh it on instantiation.")
        @Max(value=1200, message = "Refresh Cache interval seconds must be less than or equal to 1200")
        @NotNull
        private int refreshInterval;

        /**
         * Comma-separated list that is not trimmed; its first entry is also used to rebuild client
         * ids from a posted JWT.
         */
        @UIElement(order = 9, type = ConfigurationType.TEXT, label = "Client Id Prefix", required = true, defaultValue = "dcr-")
        @NotNull
        private String clientIdPrefix;

        @UIElement(order = 10, type = ConfigurationType.TEXT, label = "Client Id", required = true)
        @NotNull
        private String clientId;

        @UIElement(order = 20, type = ConfigurationType.CONCEALED, label = "Client Secret", required = true)
        @NotNull
        private String clientSecret;

        /**
         * Scope requested with the client-credentials grant when fetching the SCIM token.
         */
        @UIElement(order = 20, type = ConfigurationType.TEXT, label = "Client Scope", required = true, defaultValue = "adh-cache-read")
        @NotNull
        private String clientScope;

        @UIElement(order = 21, type = ConfigurationType.TEXT, label = "OAuth Token Endpoint", required = true, defaultValue = "https://localhost:9031/as/token.oauth2")
        @NotNull
        private String oauthTokenEndpoint;

        /**
         * refreshCache appends "?filter=" and the encoded filter to this value.
         */
        @UIElement(order = 31, type = ConfigurationType.TEXT, advanced = true, label = "SCIM Endpoint", required = true, defaultValue = "https://localhost:3443/scim/v2/adh-cache")
        private String scimEndpoint;

        /**
         * URL-encoded as UTF-8 before being placed in the query string.
         */
        @UIElement(order = 32, type = ConfigurationType.TEXT, advanced = true, label = "SCIM Filter", required = true, defaultValue = "endpoint-name eq \"GetSoftwareProductsStatus\"")
        private String scimFilter;

        /**
         * Passed to both the token call and the SCIM call.
         */
        @UIElement(order = 33, type = ConfigurationType.CHECKBOX, advanced = true, label = "Ignore SSL Errors")
        private boolean ignoreSSL;

        /**
         * Path prefixes that the rule enforces; the default empty list makes every request subject
         * to the check.
         */
        @UIElement(order = 42, type = ConfigurationType.LIST, label = "Managed Endpoints")
        private List<String> managedEndpoints = new ArrayList<>();

        /**
         * Unwrapped so that the error-handler fields sit at the top level of the rule's
         * configuration JSON, matching the fields added in getConfigurationFields.
         */
        @JsonUnwrapped
        @Valid
        private ErrorHandlerConfigurationImpl errorHandlerConfiguration;

        public String getClientId() {
            return clientId;
        }

        public void setClientId(String clientId) {
            this.clientId = clientId;
        }

        public String getClientSecret() {
            return clientSecret;
        }

        public void setClientSecret(String clientSecret) {
            this.clientSecret = clientSecret;
        }

        public ErrorHandlerConfigurationImpl getErrorHandlerConfiguration() {
            return errorHandlerConfiguration;
        }

        public void setErrorHandlerConfiguration(ErrorHandlerConfigurationImpl errorHandlerConfiguration) {
            this.errorHandlerConfiguration = errorHandlerConfiguration;
        }

        public String getClientScope() {
            return clientScope;
        }

        public void setClientScope(String clientScope) {
            this.clientScope = clientScope;
        }

        public String getScimFilter() {
            return scimFilter;
        }

        public void setScimFilter(String scimFilter) {
            this.scimFilter = scimFilter;
        }

        public int getRefreshInterval() {
            return refreshInterval;
        }

        public void setRefreshInterval(int refreshInterval) {
            this.refreshInterval = refreshInterval;
        }

        public String getOauthTokenEndpoint() {
            return oauthTokenEndpoint;
        }

        public void setOauthTokenEndpoint(String oauthTokenEndpoint) {
            this.oauthTokenEndpoint = oauthTokenEndpoint;
        }

        public String getScimEndpoint() {
            return scimEndpoint;
        }

        public void setScimEndpoint(String scimEndpoint) {
            this.scimEndpoint = scimEndpoint;
        }

        public boolean isIgnoreSSL() {
            return ignoreSSL;
        }

        public void setIgnoreSSL(boolean isIgnoreSSL) {
            this.ignoreSSL = isIgnoreSSL;
        }

        public String getClientIdPrefix() {
            return clientIdPrefix;
        }

        public void setClientIdPrefix(String clientIdPrefix) {
            this.clientIdPrefix = clientIdPrefix;
        }

        public List<String> getManagedEndpoints() {
            return managedEndpoints;
        }

        public void setManagedEndpoints(List<String> managedEndpoints) {
            this.managedEndpoints = managedEndpoints;
        }
    }

    private void refreshCache(String name, Configuration configuration) {
        // The token is fetched first and may come from the cache; the SCIM call is made even when
        // this returns null.
        String accessToken = getAccessToken(configuration);
        if (LOGGER.isDebugEnabled()) LOGGER.debug(name + ":Calling SCIM.");

        Map<String, String> headers = new ConcurrentHashMap<>();
        headers.put("Authorization", "Bearer " + accessToken);


        String filter = configuration.getScimFilter();
        if(LOGGER.isDebugEnabled()) LOGGER.debug(name + ":Search filter: " + filter);

        try {
            // If encoding fails, the raw filter text is used unchanged.
            filter = URLEncoder.encode(filter, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LOGGER.warn("Unable to encode filter: " + filter);
        }

        HttpResponseObj response;
        try {
            response = MASSLClientUtils.executeGETHTTP(configuration.getScimEndpoint() + "?filter=" + filter, headers, null,null, null, null, null, configuration.isIgnoreSSL(), 30000);

            // A 401 clears the cached token so that the next run requests a new one; the map is
            // left untouched for this run.
            if (response.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                LOGGER.debug("Calling SCIM return 401");
                currentAccessToken = null;
                currentAccessTokenExpiresIn = null;
                return;
            }

            if (LOGGER.isDebugEnabled()) LOGGER.debug(name + ":Cache response: " + response.getResponseBody());
            SCIMResponse scimResponse = OBJECT_MAPPER.readValue(response.getResponseBody(), SCIMResponse.class);
            // Anything other than exactly one result leaves the map with its previous contents.
            if(scimResponse == null || scimResponse.getTotalResults() != EXPECTED_RESULT_SIZE) {
                LOGGER.error(name + ":Error refreshing cache - expecting " + EXPECTED_RESULT_SIZE +
                        " SCIM result");
                return;
            }

            if(scimResponse.getResources() == null || scimResponse.getResources().size() == 0 ||
                    scimResponse.getResources().get(0).getCachedJSON() == null ||
                    scimResponse.getResources().get(0).getCachedJSON().getSoftwareProducts() == null) {
                LOGGER.error(name + ":Error refreshing cache - expecting a SCIM result");
                return;
            }

            // Each product's status is stored under the UUID derived from its id, overwriting any
            // earlier value for that key.
            for (ProductResource resource : scimResponse.getResources().get(0).getCachedJSON().getSoftwareProducts()) {
                String softwareId = resource.getSoftwareProductId();
                String status = resource.getSoftwareProductStatus();
                if(softwareId == null || status == null) continue;
                String clientId = getClientIdFromSoftwareId(softwareId);
                if(LOGGER.isDebugEnabled()) LOGGER.debug(String.format(  name +":Setting cache client_id_ending=%s, status=%s", clientId, status));
                clientStatusMap.put(clientId, status);

            }

            // The overrides run after the products loop, so a product listed in both ends up
            // "INACTIVE" and fails the "active" check in handleRequest.
            if(scimResponse.getResources().get(0).getLocalInactiveJSON() != null &&
                    scimResponse.getResources().get(0).getLocalInactiveJSON().getInactiveProducts() != null) {
                for (String softwareId : scimResponse.getResources().get(0).getLocalInactiveJSON().getInactiveProducts()) {
                    if(softwareId == null) continue;
                    String clientId = getClientIdFromSoftwareId(softwareId);
                    if(LOGGER.isDebugEnabled()) LOGGER.debug(String.format(
                            name + ":Overriding cache client_id_ending=%s, status=%s", clientId, "INACTIVE"));
                    clientStatusMap.put(clientId, "INACTIVE");
                }
            }

        } catch (IOException | UnrecoverableKeyException | KeyManagementException | NoSuchAlgorithmException | KeyStoreException | CertificateException e) {
            // Any failure, including a response body that cannot be parsed, is logged and the map
            // keeps its last good contents.
            LOGGER.error(name + ":Error refreshing cache", e);
        }
    }
    /**
     * UUID.nameUUIDFromBytes produces a type 3, MD5-based UUID, so the same software id always
     * gives the same value; this is what lets cache keys and client ids rebuilt from a JWT iss
     * match. The bytes use the platform default charset.
     */
    private String getClientIdFromSoftwareId(String softwareId) {
        return UUID.nameUUIDFromBytes(softwareId.getBytes()).toString();
    }

}
