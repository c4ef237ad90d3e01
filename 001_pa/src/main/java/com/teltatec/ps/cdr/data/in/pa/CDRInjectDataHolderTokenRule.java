/*
 * Acts as an asynchronous access-control rule that replaces a request's Authorization header with
 * a per-arrangement CDR access token found in a SCIM directory. For each request with an identity,
 * it gets a client-credentials token from the OAuth authorization server, which is cached in
 * instance fields until three quarters of its lifetime has passed. It then checks, at most once
 * per configured interval, that the data holder issuer has exactly one active directory entry, and
 * searches the token endpoint with a filter built from the subject, context and software id. Every
 * request the instance handles shares the cached token, its expiry, the last validation time and
 * the validity flag. Failures become RETURN outcomes through handleFailure, and CONTINUE is
 * returned only after the header is rewritten.
 */
package com.teltatec.ps.cdr.data.in.pa;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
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
import com.teltatec.pa.sdk.http.client.ClientRequest;
import com.teltatec.pa.sdk.http.client.ClientResponse;
import com.teltatec.pa.sdk.http.client.HttpClientException;
import com.teltatec.pa.sdk.identity.Identity;
import com.teltatec.pa.sdk.interceptor.Outcome;
import com.teltatec.pa.sdk.policy.AsyncRuleInterceptorBase;
import com.teltatec.pa.sdk.policy.ErrorHandlingCallback;
import com.teltatec.pa.sdk.policy.Rule;
import com.teltatec.pa.sdk.policy.SimplePluginConfiguration;
import com.teltatec.pa.sdk.policy.config.ErrorHandlerConfigurationImpl;
import com.teltatec.pa.sdk.policy.config.ErrorHandlerUtil;
import com.teltatec.pa.sdk.policy.error.RuleInterceptorErrorHandlingCallback;
import com.teltatec.pa.sdk.ui.ConfigurationBuilder;
import com.teltatec.pa.sdk.ui.ConfigurationField;
import com.teltatec.pa.sdk.ui.Help;
import com.teltatec.pa.sdk.ui.UIElement;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;

import javax.inject.Inject;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.teltatec.pa.sdk.interceptor.Outcome.CONTINUE;
import static com.teltatec.pa.sdk.interceptor.Outcome.RETURN;
import static com.teltatec.pa.sdk.policy.RuleInterceptorCategory.AccessControl;
import static com.teltatec.pa.sdk.ui.ConfigurationType.CONCEALED;
import static com.teltatec.pa.sdk.ui.ConfigurationType.SELECT;
import static com.teltatec.pa.sdk.ui.ConfigurationType.TEXT;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.CompletableFuture.completedStage;

/**
 * Runs in the AccessControl category; its settings are bound from the nested Configuration class.
 */
@Rule (category = AccessControl,
        type = "CDRInjectDataHolderTokenRule",
        expectedConfiguration = CDRInjectDataHolderTokenRule.Configuration.class,
        label = "CDR Inject DataHolder Token Rule")
public class CDRInjectDataHolderTokenRule extends AsyncRuleInterceptorBase<CDRInjectDataHolderTokenRule.Configuration>
{
    // One mapper serves every request; it is only used for readTree and readValue.
    private static final Logger LOGGER = LoggerFactory.getLogger(CDRInjectDataHolderTokenRule.class);
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    // Client-credentials token from the authorization server, written by parseAccessToken and
    // cleared by parseSCIMResponse on a 401.
    private String currentAccessToken;
    // Epoch milliseconds after which the cached token is treated as stale; null forces a new token
    // request.
    private Long currentAccessTokenExpiresIn;

    // Epoch seconds of the last data holder check; starting at 0 makes the first request always
    // run the check.
    private long lastDHValidation;
    // Result of the last data holder check; it starts true, so the cached branch of
    // validateDataHolder allows requests until a check fails.
    private Boolean isValidDH = true;


    // Both SCIM lookups require exactly one match; zero or several matches are rejected.
    private static final int EXPECTED_RESPONSE_SIZE = 1;

    // Combines this rule's own UI fields with the shared error-handler fields, so both appear in
    // one settings form.
    @Override
    public List<ConfigurationField> getConfigurationFields()
    {
        return ConfigurationBuilder.from(Configuration.class)
                .addAll(ErrorHandlerUtil.getConfigurationFields())
                .toConfigurationFields();
    }

    // Builds the error response from the error-handler settings that are unwrapped into
    // Configuration.
    @Override
    public ErrorHandlingCallback getErrorHandlingCallback()
    {
        return new RuleInterceptorErrorHandlingCallback(getTemplateRenderer(),
                getConfiguration().getErrorHandlerConfiguration());
    }

    // Returns RETURN with error info when no identity exists; otherwise it chooses between the
    // cached token and a new one, then runs the same validation chain.
    @SuppressWarnings("Duplicates")
    @Override
    public CompletionStage<Outcome> handleRequest(Exchange exchange)
    {
        Identity identity = exchange.getIdentity();

        if (identity == null)
        {
            LOGGER.debug("An identity could not be derived from the request.");
            exchange.setProperty(RuleInterceptorErrorHandlingCallback.POLICY_ERROR_INFO,
                    "An identity could not be derived from the request.");
            return CompletableFuture.completedFuture(RETURN);
        }

        // Read once: another request may clear the shared fields meanwhile
        final String cachedAccessToken = currentAccessToken;
        final Long cachedAccessTokenExpiresIn = currentAccessTokenExpiresIn;
        // Uses the cached token only if both fields are set and the expiry is still in the future;
        // a missing expiry always leads to a new token request.
        if (cachedAccessToken != null && cachedAccessTokenExpiresIn != null && (cachedAccessTokenExpiresIn > new Date().getTime()))
        {
            LOGGER.debug("Using existing accessToken");
            // Exceptions thrown inside the composed stages reach handleFailure wrapped in a
            // CompletionException.
            return completedStage(cachedAccessToken)
                    .thenCompose(accessToken -> validateDataHolder(exchange, accessToken))
                    .exceptionally(this::handleFailure);
        }
        else
        {
            // The token request stores the token and expiry as a side effect before validation
            // starts.
            return getAccessToken()
                    .thenCompose(accessToken -> validateDataHolder(exchange, accessToken))
                    .exceptionally(this::handleFailure);
        }
    }

    // Turns a failed stage into an outcome: a wrapped HttpClientException or IllegalStateException
    // gives RETURN, and anything else is rethrown so the returned stage fails.
    private Outcome handleFailure(Throwable cause)
    {
        // Failures from dependent stages arrive as CompletionException, so the real cause is one
        // level down.
        if (cause instanceof CompletionException)
        {
            final Throwable completionCause = cause.getCause();

            if (completionCause instanceof HttpClientException)
            {
                LOGGER.warn("Failed to retrieve CDR Access Token due to HTTP connection issues", cause);

                return RETURN;
            }
            else if (completionCause instanceof IllegalStateException)
            {
                LOGGER.error("Unexpected failure retrieving CDR Access Token", cause);

                return RETURN;
            }
        }
        // We will only reach this point if the cause was completely unexpected or unknown.
        throw new IllegalStateException("Unexpected exception while trying to retrieve a CDR Access Token", cause);
    }

    // Sends a client-credentials grant, with the client id and secret as Basic credentials, to the
    // token path on the injected authorization server.
    private CompletionStage<String> getAccessToken()
    {
        LOGGER.debug("Attempting to getAccessToken.");

        final Headers headers = ClientRequest.createHeaders();
        headers.setAuthorization(getClientAuthorization());
        headers.setContentType(CommonMediaTypes.APPLICATION_FORM_URL);

        // Form body joined by '&'; the scope is appended exactly as configured.
        final byte[] body = ("grant_type=client_credentials" + "&" +
                "scope=" + getConfiguration().getClientScope()).getBytes(UTF_8);

        final ClientRequest accessTokenRequest = new ClientRequest(Method.POST, "/as/token.oauth2", headers, body);

        return getHttpClient().send(accessTokenRequest, getConfiguration().getOAuthAuthorizationServer())
                .thenApply(this::parseAccessToken);
    }

    // Requires a 200 status and an access_token member, and saves the token and its expiry into
    // the shared fields before returning it.
    private String parseAccessToken(ClientResponse clientResponse)
    {
        LOGGER.debug("Parsing Access Token Response.");

        // A non-200 status becomes an IllegalStateException, which handleFailure maps to RETURN.
        if (!clientResponse.getStatus().equals(HttpStatus.OK))
        {
            throw new IllegalStateException("Access token response was " + clientResponse.getStatus());
        }

        if (LOGGER.isTraceEnabled())
        {
            LOGGER.trace("Access token response received with status {}", clientResponse.getStatus());
        }

        try
        {
            final JsonNode accessTokenResponse = OBJECT_MAPPER.readTree(clientResponse.getBody());
            final JsonNode accessTokenNode = accessTokenResponse.get("access_token");
            if (accessTokenNode == null)
            {
                throw new IllegalStateException("Access token response does not contain access_token");
            }
            currentAccessToken = accessTokenNode.asText();

            final JsonNode accessTokenExpires = accessTokenResponse.get("expires_in");
            // When expires_in is absent the expiry field keeps its old value; if that is null,
            // every later request fetches a new token.
            if (accessTokenExpires != null)
            {
                Integer expiresIn = accessTokenExpires.asInt();
                // Seconds multiplied by 750 gives three quarters of the lifetime in milliseconds:
                // expires_in 3600 yields now plus 2,700,000 ms, so the token is renewed 45 minutes
                // in instead of 60.
                currentAccessTokenExpiresIn = new Date().getTime() + (expiresIn * 750);
            }

            return currentAccessToken;
        }
        catch (IOException e)
        {
            throw new IllegalStateException("Invalid access token response", e);
        }
    }

    // Builds an HTTP Basic header from "clientId:clientSecret" Base64-encoded as UTF-8; for id "a"
    // and secret "b" the value is "Basic YTpi".
    private String getClientAuthorization()
    {
        final String credentials = getConfiguration().getClientId() + ":" + getConfiguration().getClientSecret();
        return "Basic " + Base64.encodeBase64String(credentials.getBytes(UTF_8));
    }

    // Repeats the data holder lookup only when more than the configured number of seconds has
    // passed; between lookups it trusts isValidDH.
    private CompletionStage<Outcome> validateDataHolder(Exchange exchange, String accessToken)
    {
        long now = Instant.now().getEpochSecond();

        // With the default of 180, a check at second 1000 means the next lookup happens only from
        // second 1181 on.
        if ((now - lastDHValidation) > getConfiguration().cacheDataHolderValidationSeconds)
        {
            // The time is stamped before the lookup is sent, so requests that arrive while it runs
            // take the cached branches below.
            lastDHValidation = now;

            LOGGER.debug("Validating Data Holder.");
            //TODO better way to check data holder?
            final Headers headers = ClientRequest.createHeaders();
            headers.setAuthorization(getAccessTokenAuthorization(accessToken));
            headers.setContentType(CommonMediaTypes.JSON);

            // Only active entries whose issuer equals the configured value are matched.
            String filter = String.format("data_holder_issuer eq \"%s\" and status eq \"active\"",
                    getConfiguration().getDataHolderIssuer());

            LOGGER.debug("DH Search filter: " + filter);

            // Encodes the filter as a query value, so spaces become '+' and quotes become %22.
            filter = URLEncoder.encode(filter, StandardCharsets.UTF_8);

            String endpoint = String.format("/scim/v2/adr-dataholder-read?filter=%s", filter);

            final ClientRequest scimRequest = new ClientRequest(Method.GET, endpoint, headers);

            // A bad status, a wrong match count or an unreadable body throws inside
            // parseSCIMDHResponse, so the token lookup is skipped.
            return getHttpClient().send(scimRequest, getConfiguration().getThirdPartySCIMService())
                    .thenApply(this::parseSCIMDHResponse)
                    .thenCompose(isValidDataHolder -> getCDRToken(exchange, accessToken, isValidDataHolder));
        }
        else if (isValidDH)
        {
            // In this branch failures are handled here first; a cause that handleFailure rethrows
            // reaches the outer handler as an IllegalStateException and still yields RETURN.
            LOGGER.debug("Using existing accessToken");
            //TODO get access token.
            return getCDRToken(exchange, accessToken, true)
                .exceptionally(this::handleFailure);
        }
        else
        {
            // Thrown inside a thenCompose function, so it arrives at handleFailure wrapped and
            // becomes RETURN.
            throw new IllegalStateException("Invalid data holder");
        }
    }

    // Records the result in isValidDH for later cached checks; it returns true only for a 200
    // status with exactly one result, and every other case throws.
    private Boolean parseSCIMDHResponse(ClientResponse clientResponse)
    {
        if (!clientResponse.getStatus().equals(HttpStatus.OK))
        {
            isValidDH = false;
            throw new IllegalStateException("Could not locate valid data holder. SCIM response was "
                    + clientResponse.getStatus());
        }

        try
        {
            final SCIMResponse response = OBJECT_MAPPER.readValue(clientResponse.getBody(), SCIMResponse.class);

            if (response.getTotalResults() != EXPECTED_RESPONSE_SIZE)
            {
                isValidDH = false;
                throw new IllegalStateException("Could not obtain valid data holder");
            }

            isValidDH = true;

            return true;
        }
        catch (IOException e)
        {
            isValidDH = false;
            throw new IllegalStateException("Could not obtain valid data holder", e);
        }
    }

    // Reads subject, context and software id from headers or identity claims, fills the configured
    // filter, and looks up the matching arrangement token.
    private CompletionStage<Outcome> getCDRToken(Exchange exchange, String accessToken, Boolean isValidDataHolder)
    {
        // Any missing value ends the request with RETURN before a SCIM call is made.
        if (!isValidDataHolder)
        {
            LOGGER.error("Invalid data holder");
            return completedStage(RETURN);
        }
        LOGGER.debug("Getting CDR Token.");

        final Headers headers = ClientRequest.createHeaders();
        headers.setAuthorization(getAccessTokenAuthorization(accessToken));
        headers.setContentType(CommonMediaTypes.JSON);

        // Each lookup may remove its header from the request, so the values are read once here and
        // reused below.
        final String sub = getAttribute(exchange.getRequest().getHeaders(), exchange.getIdentity(),  "sub", getConfiguration().getHttpHeaderSubject());
        if (sub == null || sub.isEmpty())
        {
            LOGGER.error("Request missing sub");
            return completedStage(RETURN);
        }
        final String context = getAttribute(exchange.getRequest().getHeaders(), exchange.getIdentity(), "context", getConfiguration().getHttpHeaderContext());
        if (context == null || context.isEmpty())
        {
            LOGGER.error("Request missing cdr context");
            return completedStage(RETURN);
        }
        final String softwareId = getAttribute(exchange.getRequest().getHeaders(), exchange.getIdentity(), "software_id",
                getConfiguration().getHttpHeaderSoftwareId());
        if (softwareId == null || softwareId.isEmpty())
        {
            LOGGER.error("Access token missing cdr software_id");
            return completedStage(RETURN);
        }

        // The arguments must match the placeholder order of the configured filter: subject,
        // issuer, context, software id, and then the current epoch seconds, so only arrangements
        // whose sharing has not yet expired match.
        String filter = String.format(getConfiguration().getScimFilter(),
                escapeFilterValue(sub),
                getConfiguration().getDataHolderIssuer(),
                escapeFilterValue(context),
                escapeFilterValue(softwareId),
                Instant.now().getEpochSecond());

        LOGGER.debug("Search filter: " + filter);

        filter = URLEncoder.encode(filter, UTF_8);

        // The configured endpoint name becomes a path segment under /scim/v2.
        String endpoint = String.format("/scim/v2/%s?filter=%s", getConfiguration().getScimTokenEndpoint(), filter);

        final ClientRequest scimRequest = new ClientRequest(Method.GET, endpoint, headers);

        // parseSCIMResponse throws on any lookup problem; otherwise the token rewrites the request
        // header.
        return getHttpClient().send(scimRequest, getConfiguration().getThirdPartySCIMService())
                .thenApply(this::parseSCIMResponse)
                .thenApply(cdrAccessToken -> rewriteAuthorizationHeader(exchange, cdrAccessToken));

    }

    // Escapes characters that would end a quoted SCIM filter value
    private static String escapeFilterValue(String value)
    {
        // Backslashes are doubled first so the backslash added before a quote is not doubled
        // again: a"b becomes a\"b, and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    // A configured, non-blank header that the request carries wins over the identity claim;
    // otherwise the claim named by claim is used, and null is returned if the claim or the
    // identity is absent.
    private String getAttribute(Headers requestHeader, Identity identity, String claim, String httpHeader)
    {
        if (httpHeader != null && (! httpHeader.isBlank()) && requestHeader.contains(httpHeader)){
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Retrieving %s from header(%s)", claim, httpHeader));
            }
            String value = requestHeader.getFirstValue(httpHeader);
            // The header is taken out of the request after it is read, so a second call for the
            // same header falls back to the identity claim.
            requestHeader.removeFields(httpHeader);
            return value;
        }else {
            if (identity == null) {
                LOGGER.debug("Identity object is not available");
                return null;
            }

            // Identity attributes are JSON; the value is returned as its text form.
            if (!identity.getAttributes().has(claim))
            {
                return null;
            }

            return identity.getAttributes().get(claim).asText();
        }
    }

    private String getAccessTokenAuthorization(String accessToken)
    {
        return "Bearer " + accessToken;
    }

    // Requires a 200 status and exactly one resource, and returns that resource's access_token,
    // which may be null.
    private String parseSCIMResponse(ClientResponse clientResponse)
    {
        if (!clientResponse.getStatus().equals(HttpStatus.OK))
        {
            // A 401 clears the cached token and expiry so that the next request gets a new token
            // instead of reusing this one.
            if(clientResponse.getStatus().equals(HttpStatus.UNAUTHORIZED)){
                currentAccessToken = null;
                currentAccessTokenExpiresIn = null;
            }
            throw new IllegalStateException("SCIM response was " + clientResponse.getStatus());
        }

        try
        {
            final SCIMResponse response = OBJECT_MAPPER.readValue(clientResponse.getBody(), SCIMResponse.class);

            if (response.getTotalResults() != EXPECTED_RESPONSE_SIZE)
            {
                throw new IllegalStateException("Could not obtain CDR Arrangement Token");
            }
            // The single match is the first element of the Resources list.
            return response.getResources().get(0).getAccessToken();
        }
        catch (IOException e)
        {
            throw new IllegalStateException("Could not obtain CDR Arrangement Token", e);
        }
    }

    // Returns CONTINUE only after the Authorization header is replaced with the arrangement token;
    // a null or empty token gives RETURN with error info for the error response.
    private Outcome rewriteAuthorizationHeader(Exchange exchange, String cdrAccessToken)
    {
        if (StringUtils.isEmpty(cdrAccessToken))
        {
            exchange.setProperty(RuleInterceptorErrorHandlingCallback.POLICY_ERROR_INFO, "Could not determine CDR Access Token for request");
            return RETURN;
        }
        exchange.getRequest().getHeaders().setAuthorization("Bearer "+cdrAccessToken);
        return CONTINUE;
    }

    // Models a SCIM list response; only totalResults and the capitalised Resources member are
    // read, and other members are ignored.
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SCIMResponse
    {
        private final int totalResults;
        private final List<SCIMResource> resources;

        @JsonCreator
        public SCIMResponse(@JsonProperty("totalResults") int totalResults,
                            @JsonProperty("Resources") List<SCIMResource> resources)
        {
            this.totalResults = totalResults;
            this.resources = resources;
        }

        public int getTotalResults()
        {
            return totalResults;
        }

        public List<SCIMResource> getResources()
        {
            return resources;
        }
    }

    // One directory entry, of which only access_token is read.
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SCIMResource
    {
        private final String accessToken;

        @JsonCreator
        public SCIMResource(@JsonProperty("access_token") String accessToken)
        {
            this.accessToken = accessToken;
        }

        public String getAccessToken()
        {
            return accessToken;
        }
    }

    // Settings form for the rule; the order values decide field placement, and advanced fields are
    // grouped apart from the basic ones.
    public static class Configuration extends SimplePluginConfiguration
    {
        /**
         * Inserted into both SCIM filters exactly as entered, without escaping.
         */
        @UIElement (order = 1,
                type = TEXT,
                label = "Data Holder Issuer",
                required = true)
        private String dataHolderIssuer;

        @UIElement (order = 10,
                    type = TEXT,
                    label = "Client Id",
                    required = true)
        @NotNull
        private String clientId;

        @UIElement (order = 20,
                    type = CONCEALED,
                    label = "Client Secret",
                    required = true)
        @NotNull
        private String clientSecret;

        @UIElement (order = 20,
                type = TEXT,
                label = "Client Scope",
                required = true)
        @NotNull
        private String clientScope;

        @UIElement(order = 30,
                type = SELECT,
                modelAccessor = ThirdPartyServiceAccessor.class,
                label = "PingDirectory SCIM Service",
                required = true,
                help = @Help(title = "PingDirectory SCIM Service",
                        content = "Configure third party http service to PingDirectory."))
        private ThirdPartyServiceModel thirdPartySCIMService;

        @UIElement(order = 31,
                type = TEXT,
                advanced = true,
                label = "SCIM Token Endpoint",
                required = true,
                defaultValue = "adr-token-refresh")
        private String scimTokenEndpoint;

        /**
         * Five placeholders, filled in getCDRToken's argument order; a custom filter must keep the
         * same number and order.
         */
        @UIElement(order = 32,
                type = TEXT,
                advanced = true,
                label = "SCIM Filter",
                required = true,
                defaultValue = "user_ref eq \"%s\" and data_holder_issuer eq \"%s\" and context eq \"%s\" and software_id eq \"%s\" and sharing_duration_expires_at gt %s")
        private String scimFilter;

        /**
         * Interval in seconds compared with the gap since the last data holder check.
         */
        @UIElement(order = 33,
                type = TEXT,
                advanced = true,
                label = "Data Holder Validation Cache",
                required = true,
                defaultValue = "180")
        private Long cacheDataHolderValidationSeconds;

        /**
         * Optional header names; when one is set and present on a request, that header replaces
         * the matching identity claim.
         */
        @UIElement(order = 34,
                type = TEXT,
                advanced = true,
                label = "HTTP Header - Subject",
                required = false)
        private String httpHeaderSubject;

        @UIElement(order = 35,
                type = TEXT,
                advanced = true,
                label = "HTTP Header - Software ID",
                required = false)
        private String httpHeaderSoftwareId;

        @UIElement(order = 35,
                type = TEXT,
                advanced = true,
                label = "HTTP Header - Context",
                required = false)
        private String httpHeaderContext;

        /**
         * Unwrapped so that the error-handler settings sit at the same JSON level as the fields
         * above, and checked by cascaded validation.
         */
        @JsonUnwrapped
        @Valid
        private ErrorHandlerConfigurationImpl errorHandlerConfiguration;

        public String getClientId()
        {
            return clientId;
        }

        public void setClientId(String clientId)
        {
            this.clientId = clientId;
        }

        public String getClientSecret()
        {
            return clientSecret;
        }

        public void setClientSecret(String clientSecret)
        {
            this.clientSecret = clientSecret;
        }

        public ErrorHandlerConfigurationImpl getErrorHandlerConfiguration()
        {
            return errorHandlerConfiguration;
        }

        public void setErrorHandlerConfiguration(ErrorHandlerConfigurationImpl errorHandlerConfiguration)
        {
            this.errorHandlerConfiguration = errorHandlerConfiguration;
        }

        /**
         * Authorization server for the token request; it is injected rather than read from the
         * saved JSON.
         */
        private ThirdPartyServiceModel oAuthAuthorizationServer;

        @JsonIgnore
        public ThirdPartyServiceModel getOAuthAuthorizationServer()
        {
            return oAuthAuthorizationServer;
        }

        /**
         * Both accessors are excluded from JSON so that the injected server is never serialised or
         * overwritten by configuration data.
         */
        @JsonIgnore
        @Inject
        @OAuthAuthorizationServer
        public void setOAuthAuthorizationServer(ThirdPartyServiceModel oAuthAuthorizationServer)
        {
            this.oAuthAuthorizationServer = oAuthAuthorizationServer;
        }

        public String getClientScope()
        {
            return clientScope;
        }

        public void setClientScope(String clientScope)
        {
            this.clientScope = clientScope;
        }

        public String getDataHolderIssuer()
        {
            return dataHolderIssuer;
        }

        public void setDataHolderIssuer(String dataHolderIssuer)
        {
            this.dataHolderIssuer = dataHolderIssuer;
        }

        public String getScimTokenEndpoint()
        {
            return scimTokenEndpoint;
        }

        public void setScimTokenEndpoint(String scimTokenEndpoint)
        {
            this.scimTokenEndpoint = scimTokenEndpoint;
        }

        public String getScimFilter()
        {
            return scimFilter;
        }

        public void setScimFilter(String scimFilter)
        {
            this.scimFilter = scimFilter;
        }

        public ThirdPartyServiceModel getThirdPartySCIMService()
        {
            return thirdPartySCIMService;
        }

        public void setThirdPartySCIMService(ThirdPartyServiceModel thirdPartySCIMService)
        {
            this.thirdPartySCIMService = thirdPartySCIMService;
        }

        public Long getCacheDataHolderValidationSeconds()
        {
            return cacheDataHolderValidationSeconds;
        }

        public void setCacheDataHolderValidationSeconds(Long cacheDataHolderValidationSeconds)
        {
            this.cacheDataHolderValidationSeconds = cacheDataHolderValidationSeconds;
        }

        public String getHttpHeaderSubject()
        {
            return httpHeaderSubject;
        }

        public void setHttpHeaderSubject(String httpHeaderSubject)
        {
            this.httpHeaderSubject = httpHeaderSubject;
        }

        public String getHttpHeaderSoftwareId()
        {
            return httpHeaderSoftwareId;
        }

        public void setHttpHeaderSoftwareId(String httpHeaderSoftwareId)
        {
            this.httpHeaderSoftwareId = httpHeaderSoftwareId;
        }

        public String getHttpHeaderContext()
        {
            return httpHeaderContext;
        }

        public void setHttpHeaderContext(String httpHeaderContext)
        {
            this.httpHeaderContext = httpHeaderContext;
        }
    }
}
