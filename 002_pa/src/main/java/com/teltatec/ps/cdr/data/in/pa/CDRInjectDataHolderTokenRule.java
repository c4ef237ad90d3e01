/*
 * Swaps the caller's bearer credential for a stored CDR arrangement token before the request is
 * forwarded. handleRequest first obtains a client-credentials access token from the OAuth
 * authorization server, or reuses a cached one. It then calls getCDRToken, which queries a SCIM
 * service with a filter built from the caller's identity. parseSCIMResponse takes the single
 * matching resource's access_token, and rewriteAuthorizationHeader puts it in the inbound
 * request's Authorization header. The cached token and its deadline are instance fields shared by
 * all requests: parseAccessToken writes them and a 401 from SCIM clears them.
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
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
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

@Rule(category = RuleInterceptorCategory.AccessControl, 
label = "CDR Inject DataHolder Token Rule", type = "CDRInjectDataHolderTokenRule", expectedConfiguration = CDRInjectDataHolderTokenRule.Configuration.class)
public class CDRInjectDataHolderTokenRule extends AsyncRuleInterceptorBase<CDRInjectDataHolderTokenRule.Configuration> {

	/**
	 * Static, so one logger and one ObjectMapper serve every rule instance and request.
	 */
	private static final Logger logger = LoggerFactory.getLogger(CDRInjectDataHolderTokenRule.class);
	private static final ObjectMapper objectMapper = new ObjectMapper();
	
	/**
	 * Last access token from the authorization server, reused by handleRequest until
	 * currentAccessTokenExpiresIn passes.
	 */
	private String currentAccessToken = null;
	/**
	 * Reuse deadline in epoch milliseconds; null means the cached token is never reused, even if
	 * one is present.
	 */
	private Long currentAccessTokenExpiresIn = null;

	/**
	 * Exposes this rule's own fields followed by the shared error-handler fields, so both groups
	 * are configurable together.
	 */
	@Override
	public List<ConfigurationField> getConfigurationFields() {
		return ConfigurationBuilder.from(Configuration.class).addAll(ErrorHandlerUtil.getConfigurationFields())
				.toConfigurationFields();
	}

	/**
	 * Error responses are rendered from the error-handler settings that Configuration unwraps from
	 * its JSON.
	 */
	@Override
	public ErrorHandlingCallback getErrorHandlingCallback() {
		return new RuleInterceptorErrorHandlingCallback(getTemplateRenderer(),
				getConfiguration().getErrorHandlerConfiguration());
	}

	/**
	 * Every path completes with Outcome.RETURN except a successful header rewrite, which yields
	 * CONTINUE.
	 */
	@Override
	public CompletionStage<Outcome> handleRequest(final Exchange exchange) {
		final Identity identity = exchange.getIdentity();

		// The SCIM filter and the context and software_id attributes all come from the identity,
		// so nothing can be looked up without it.
		if (identity == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("An identity could not be derived from the request.");
			}

			exchange.setProperty(RuleInterceptorErrorHandlingCallback.POLICY_ERROR_INFO, "An identity could not be derived from the request.");
			return CompletableFuture.completedFuture(Outcome.RETURN);
		}

		
		//re-use existing token where possible; read once, as another request may clear the shared fields meanwhile
		final String cachedAccessToken = this.currentAccessToken;
		final Long cachedAccessTokenExpiresIn = this.currentAccessTokenExpiresIn;
		// Both fields must be set and the deadline still ahead of the current time; otherwise a
		// new token is fetched.
		if (cachedAccessToken != null && cachedAccessTokenExpiresIn != null &&
				cachedAccessTokenExpiresIn > new Date().getTime()) {
			logger.debug("Using existing accessToken");
			return getCDRToken(exchange, identity, cachedAccessToken);
		}

		// Only this path goes through handleFailure; the token fetch and SCIM lookup are chained
		// so the SCIM call always gets the new token.
		return getAccessToken()
				.thenCompose(accessToken -> getCDRToken(exchange, identity, accessToken))
				.exceptionally(this::handleFailure);
	}
	
	/**
	 * Errors thrown inside the future's stages reach here wrapped in CompletionException. HTTP
	 * client failures and the IllegalStateExceptions raised by the parse methods end the request
	 * with RETURN; any other error is rethrown.
	 */
	private Outcome handleFailure(Throwable t) {
		if (t instanceof CompletionException) {
			final Throwable cause = t.getCause();
			if (cause instanceof HttpClientException) {
				logger.warn("Failed to retrieve CDR Access Token due to HTTP connection issues", t);
				return Outcome.RETURN;
			}

			if (cause instanceof IllegalStateException) {
				logger.error("Unexpected failure retrieving CDR Access Token", t);
				return Outcome.RETURN;
			}
		}
		
		throw new IllegalStateException("Unexpected exception while trying to retrieve a CDR Access Token", t);
	}

	/**
	 * Client-credentials grant: POSTs a form body such as grant_type=client_credentials&scope=cdr
	 * to /as/token.oauth2 on the injected authorization server, authenticated with HTTP Basic.
	 */
	private CompletionStage<String> getAccessToken() {
		if (logger.isDebugEnabled()) {
			logger.debug("Attempting to getAccessToken.");
		}
		
		final Headers headers = ClientRequest.createHeaders();
		headers.setAuthorization(getClientAuthorization());
		headers.setContentType(CommonMediaTypes.APPLICATION_FORM_URL);
		
		final byte[] body = new StringBuilder()
				.append("grant_type=").append("client_credentials")
				.append("&scope=").append(getConfiguration().getClientScope())
				.toString()
				.getBytes(StandardCharsets.UTF_8);

		final ClientRequest accessTokenRequest = new ClientRequest(
				Method.POST,
				"/as/token.oauth2",
				headers,
				body);

		// The response is turned into a token string by parseAccessToken, whose exceptions make
		// the future fail.
		return getHttpClient()
				.send(accessTokenRequest, 
						getConfiguration().getOAuthAuthorizationServer())
				.thenApply(this::parseAccessToken);
	}

	/**
	 * Any non-200 status, a body that is not JSON, or a missing access_token raises
	 * IllegalStateException.
	 */
	private String parseAccessToken(ClientResponse clientResponse) {
		if (logger.isDebugEnabled()) {
			logger.debug("Parsing Access Token Response.");
		}
		
		if (!clientResponse.getStatus().equals(HttpStatus.OK)) {
			throw new IllegalStateException(
					new StringBuilder()
							.append("Access token response was ")
							.append(clientResponse.getStatus())
							.toString());
		}

		if (logger.isTraceEnabled()) {
			logger.trace("Access token response received");
		}
		
		try {
			JsonNode accessTokenResponse = 
					objectMapper.readTree(clientResponse.getBody());
			
			JsonNode accessTokenNode = accessTokenResponse.get("access_token");
			if (accessTokenNode == null) {
				throw new IllegalStateException(
						"Access token response does not contain access_token");
			}
			
			//setup reusable token
			this.currentAccessToken = accessTokenNode.asText();
			
			// expires_in is seconds; multiplying by 750 converts to milliseconds and keeps only
			// three quarters of the lifetime. For 3600 the deadline is now plus 2,700,000 ms,
			// which is 45 minutes. If the field is absent the previous deadline is left unchanged.
			JsonNode accessTokenExpires = accessTokenResponse.get("expires_in");
			if (accessTokenExpires != null) {
				Integer expiresIn = accessTokenExpires.asInt();
				this.currentAccessTokenExpiresIn = new Date().getTime() + (expiresIn * 750);
			}
				
			// Returns the value just stored in the shared field.
			return this.currentAccessToken;
		}
		catch (final IOException e) {
			throw new IllegalStateException("Invalid access token response", e);
		}
	}

	/**
	 * Builds the Basic header from clientId:clientSecret in UTF-8; for id app and secret pw,
	 * app:pw encodes to YXBwOnB3, giving Basic YXBwOnB3.
	 */
	private String getClientAuthorization() {
		final String credentials = 
				new StringBuilder()
				.append(getConfiguration().getClientId())
				.append(":")
				.append(getConfiguration().getClientSecret())
				.toString();
		
		return new StringBuilder()
				.append("Basic ")
				.append(Base64.encodeBase64String(credentials.getBytes(StandardCharsets.UTF_8)))
				.toString();
	}

	/**
	 * Runs the SCIM lookup using the given access token as bearer and maps the result to an
	 * Outcome through parseSCIMResponse and rewriteAuthorizationHeader.
	 */
	private CompletionStage<Outcome> getCDRToken(
			final Exchange exchange, 
			final Identity identity, 
			final String accessToken) {

		if (logger.isDebugEnabled()) {
			logger.debug("Getting CDR Token.");
		}
		final Headers headers = ClientRequest.createHeaders();
		headers.setAuthorization(getAccessTokenAuthorization(accessToken));
		headers.setContentType(CommonMediaTypes.JSON);

		// Both attributes are required because they fill the third and fourth filter placeholders.
		// When one is missing the request ends without setting POLICY_ERROR_INFO.
		if(!identity.getAttributes().has("context")) {
			logger.error("Access token missing cdr context");
			return CompletableFuture.completedStage(Outcome.RETURN);
		}
		
		if(!identity.getAttributes().has("software_id")) {
			logger.error("Access token missing cdr software_id");
			return CompletableFuture.completedStage(Outcome.RETURN);
		}

		final String context = identity.getAttributes().get("context").asText();
		final String softwareId = identity.getAttributes().get("software_id").asText();

		
		// The configured filter takes four %s in this order: mapped subject, data holder issuer,
		// context, software_id. The caller's values are escaped, so a double quote stays in its value.
		String filter = String.format(getConfiguration().getScimFilter(), 
				escapeFilterValue(identity.getMappedSubject()),
				getConfiguration().getDataHolderIssuer(),
				escapeFilterValue(context), 
				escapeFilterValue(softwareId));
		// The filter is logged before URL encoding, so the log shows it readable.
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder()
					.append("Search filter: ")
					.append(filter)
					.toString());
		}
		// Encoding makes the filter fit in a query string; spaces become + and double quotes
		// become %22.
		try {
			filter = URLEncoder.encode(filter, "UTF-8");
		} 
		catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
		}

		// With the default endpoint this yields /scim/v2/adr-token-refresh?filter= followed by the
		// encoded filter.
		final String endpoint = String.format("/scim/v2/%s?filter=%s", 
				getConfiguration().getScimTokenEndpoint(),
				filter);

		final ClientRequest scimRequest = new ClientRequest(
				Method.GET,
				endpoint,
				headers);

		// The request goes to the configured SCIM service; a failure in either parse step
		// propagates as a failed stage.
		return getHttpClient()
				.send(scimRequest, 
						getConfiguration().getThirdPartySCIMService())
				.thenApply(this::parseSCIMResponse)
				.thenApply(cdrAccessToken -> 
					rewriteAuthorizationHeader(exchange, cdrAccessToken));
	}

	// Escapes characters that would end a quoted SCIM filter value
	private static String escapeFilterValue(final String value) {
		// replaceEach works in one pass, so added backslashes are not escaped again: x"y becomes
		// x\"y and x\y becomes x\\y. A null value stays null.
		return StringUtils.replaceEach(value, new String[] {"\\", "\""}, new String[] {"\\\\", "\\\""});
	}

	/**
	 * Wraps the authorization-server token as a Bearer credential for the SCIM call.
	 */
	private String getAccessTokenAuthorization(final String accessToken) {
		return new StringBuilder()
				.append("Bearer ")
				.append(accessToken)
				.toString();
	}

	/**
	 * Requires status 200 and exactly one matching resource; zero or several matches raise
	 * IllegalStateException.
	 */
	private String parseSCIMResponse(final ClientResponse clientResponse) {
		if (!clientResponse.getStatus().equals(HttpStatus.OK)) {

			//in case our token has expired, lets remove the existing accessToken in case we can retry
			if (clientResponse.getStatus().equals(HttpStatus.UNAUTHORIZED)) {
				// Clearing both fields makes the next request fetch a new access token instead of
				// reusing the rejected one.
				this.currentAccessToken = null;
				this.currentAccessTokenExpiresIn = null;
			}
			
			throw new IllegalStateException(
					new StringBuilder().append("SCIM response was ").append(clientResponse.getStatus()).toString());
		}

		try {
			final SCIMResponse response = objectMapper.readValue(clientResponse.getBody(), SCIMResponse.class);
			
			if (response.getTotalResults() != 1) {
				throw new IllegalStateException("Could not obtain CDR Arrangement Token");
			}
			
			// Safe to index 0 because totalResults was checked to be 1; the resource's
			// access_token may still be null.
			return response.getResources().get(0).getAccessToken();
		}
		catch (final IOException e) {
			throw new IllegalStateException("Could not obtain CDR Arrangement Token", e);
		}
	}

	/**
	 * A null or empty CDR token ends the request with an error message. Otherwise the caller's
	 * Authorization header is overwritten with the CDR token and processing continues.
	 */
	private Outcome rewriteAuthorizationHeader(final Exchange exchange, 
			final String cdrAccessToken) {

		if (StringUtils.isEmpty(cdrAccessToken)) {
			exchange.setProperty(RuleInterceptorErrorHandlingCallback.POLICY_ERROR_INFO, "Could not determine CDR Access Token for request");
			return Outcome.RETURN;
		}

		exchange.getRequest()
				.getHeaders()
				.setAuthorization(new StringBuilder().append("Bearer ")
						.append(cdrAccessToken)
						.toString());
		
		return Outcome.CONTINUE;
	}
	
	/**
	 * Mapped from the SCIM list response; fields other than totalResults and Resources (capital R
	 * in the JSON) are ignored.
	 */
	@JsonIgnoreProperties(ignoreUnknown=true)
	public static class SCIMResponse {
		private final int totalResults;
		private final List<SCIMResource> resources;
		
		@JsonCreator
		public SCIMResponse(@JsonProperty("totalResults") final int totalResults,
				@JsonProperty("Resources") final List<SCIMResource> resources) {
			this.totalResults = totalResults;
			this.resources = resources;
		}
		
		public int getTotalResults() {
			return this.totalResults;
		}
		
		public List<SCIMResource> getResources() {
			return this.resources;
		}
	}
	
	/**
	 * One SCIM resource, reduced to its access_token value.
	 */
	@JsonIgnoreProperties(ignoreUnknown=true)
	public static class SCIMResource {
		private final String accessToken;
		
		@JsonCreator
		public SCIMResource(@JsonProperty("access_token") final String accessToken) {
			this.accessToken = accessToken;
		}
		
		public String getAccessToken() {
			return this.accessToken;
		}
	}

	/**
	 * Settings shown in the admin UI, ordered by each UIElement's order value, plus the
	 * authorization server injected separately.
	 */
	public static class Configuration extends SimplePluginConfiguration {

		/**
		 * Inserted unescaped as the second filter placeholder.
		 */
		@UIElement(type = ConfigurationType.TEXT, 
				label = "Data Holder Issuer", 
				order = 1, required = true)
		private String dataHolderIssuer = null;

		@UIElement(type = ConfigurationType.TEXT, 
				label = "Client Id", 
				order = 10, 
				required = true)
		@NotNull
		private String clientId;

		@UIElement(type = ConfigurationType.CONCEALED, 
				label = "Client Secret", 
				order = 20, 
				required = true)
		@NotNull
		private String clientSecret;

		/**
		 * Sent as the scope value in the token request body, without URL encoding.
		 */
		@UIElement(type = ConfigurationType.TEXT, 
				label = "Client Scope", 
				order = 20, required = true)
		@NotNull
		private String clientScope;

		@UIElement(type = ConfigurationType.SELECT,
				modelAccessor = ThirdPartyServiceAccessor.class,
			    label = "PingDirectory SCIM Service",
			    order = 30, required = true,
			    help = @Help(title = "PingDirectory SCIM Service",
			        content = "Configure third party http service to PingDirectory."))
		private ThirdPartyServiceModel thirdPartySCIMService;

		/**
		 * Resource path segment placed after /scim/v2/.
		 */
		@UIElement(type = ConfigurationType.TEXT,
				advanced = true,
				label = "SCIM Token Endpoint", 
				order = 31, required = true,
				defaultValue = "adr-token-refresh")
		private String scimTokenEndpoint = null;
		
		/**
		 * Must contain four %s placeholders in the order used by getCDRToken; the default quotes
		 * each value, which is why the caller's values are escaped.
		 */
		@UIElement(type = ConfigurationType.TEXT,
				advanced = true,
				label = "SCIM Filter", 
				order = 32, required = true,
				defaultValue = "user_ref eq \"%s\" and data_holder_issuer eq \"%s\" and context eq \"%s\" and software_id eq \"%s\"")
		private String scimFilter = null;

		/**
		 * Its fields appear at the top level of this configuration's JSON rather than nested.
		 */
		@JsonUnwrapped
		@Valid
		private ErrorHandlerConfigurationImpl errorHandlerConfiguration;

		/**
		 * Set by injection and excluded from JSON, so it is not part of the admin-edited
		 * configuration.
		 */
		private ThirdPartyServiceModel oAuthAuthorizationServer;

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

		@JsonIgnore
		public ThirdPartyServiceModel getOAuthAuthorizationServer() {
			return oAuthAuthorizationServer;
		}

		@Inject
		@OAuthAuthorizationServer
		@JsonIgnore
		public void setOAuthAuthorizationServer(ThirdPartyServiceModel oAuthAuthorizationServer) {
			this.oAuthAuthorizationServer = oAuthAuthorizationServer;
		}

		public String getClientScope() {
			return clientScope;
		}

		public void setClientScope(String clientScope) {
			this.clientScope = clientScope;
		}

		public String getDataHolderIssuer() {
			return dataHolderIssuer;
		}

		public void setDataHolderIssuer(String dataHolderIssuer) {
			this.dataHolderIssuer = dataHolderIssuer;
		}

		public String getScimTokenEndpoint() {
			return scimTokenEndpoint;
		}
		
		public void setScimTokenEndpoint(String scimTokenEndpoint) {
			this.scimTokenEndpoint = scimTokenEndpoint;
		}
		
		public String getScimFilter() {
			return scimFilter;
		}
		
		public void setScimFilter(String scimFilter) {
			this.scimFilter = scimFilter;
		}

		public ThirdPartyServiceModel getThirdPartySCIMService() {
			return thirdPartySCIMService;
		}

		public void setThirdPartySCIMService(ThirdPartyServiceModel thirdPartySCIMService) {
			this.thirdPartySCIMService = thirdPartySCIMService;
		}


	}
}
