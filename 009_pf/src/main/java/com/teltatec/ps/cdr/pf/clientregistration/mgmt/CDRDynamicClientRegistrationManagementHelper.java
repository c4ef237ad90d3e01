/*
 * Checks the bearer token on read, modify and delete calls for an already registered dynamic
 * client, then audits the outcome. Each public method sets a JSON content type and gets a
 * validated token from introspectToken, which checks the token with the configured access token
 * manager, the issuer when one is present, and the registration scope. validateClientRecord then
 * requires the token's client id to equal the managed client's id. doPut also hands the
 * registration request JWT to CDRAURequestUtils.processModify. Every failure surfaces as a
 * ClientRegistrationException carrying an HTTP status, and each audit record is built by setting
 * fields on the static AsAuditLogger before logging.
 */
package com.teltatec.ps.cdr.pf.clientregistration.mgmt;

import com.teltatec.ps.cdr.pf.clientregistration.config.CDRAUConfiguration;
import com.teltatec.ps.cdr.pf.clientregistration.utilities.CDRAURequestUtils;
import com.teltatec.sdk.oauth20.AccessToken;
import com.teltatec.sdk.oauth20.registration.ClientRegistrationException;
import com.teltatec.sdk.oauth20.registration.DynamicClient;

import java.util.Arrays;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.sourceid.oauth20.domain.Client;
import org.sourceid.oauth20.token.AccessTokenWrapper;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;
import org.sourceid.websso.profiles.idp.AsAuditLogger;

public class CDRDynamicClientRegistrationManagementHelper {

	private static final Log LOG = LogFactory.getLog(CDRDynamicClientRegistrationManagementHelper.class);

	/**
	 * Supplies the access token manager used for validation and the scope a token must hold, and
	 * is passed on unchanged to processModify.
	 */
	private final CDRAUConfiguration configuration;

	public CDRDynamicClientRegistrationManagementHelper(final CDRAUConfiguration configuration) {
		this.configuration = configuration;
	}

	public void doGet(final HttpServletRequest request, final HttpServletResponse response,
			final DynamicClient existingDynamicClient, final String hostHeader) throws ClientRegistrationException {
		response.setContentType("application/json");
		
		final AccessToken introspectResult = introspectToken(request, hostHeader);
		
		if (introspectResult == null) {
			logAudit(request, null, "get", "fail");
			throw new ClientRegistrationException(Response.Status.UNAUTHORIZED, ClientRegistrationException.ErrorCode.invalid_access_token, "");
		}
		
		final String introspectClientId = introspectResult.getClientId(); 
		
		// The existing record's id comes first and the token's id second, so a mismatch becomes a
		// 404 resource_not_found that names the token's client id.
		validateClientRecord(existingDynamicClient.getClientId(), introspectClientId);
		
		// We have successfully read the Dynamic Client. We can return our dynamic client request results now.

		logAudit(request, introspectResult.getClientId(), "read", "success");		

	}

	public void doPut(final HttpServletRequest request, final HttpServletResponse response,
			final Map<String, Object> inParameters,
			final DynamicClient dynamicClient,
			final String prefixTwo, final String hostHeader)
			throws ClientRegistrationException {

		response.setContentType("application/json");
		
		// The request body should be a registration request JWT.
		
		final AccessToken introspectResult = introspectToken(request, hostHeader);
		
		if (introspectResult == null) {
			logAudit(request, null, "get", "fail");
			throw new ClientRegistrationException(Response.Status.UNAUTHORIZED, ClientRegistrationException.ErrorCode.invalid_access_token, "");
		}
		
		final String introspectClientId = introspectResult.getClientId(); 
		
		validateClientRecord(dynamicClient.getClientId(), introspectClientId);
		
		// The body is read from the parameter map under this key and cast to String, so a value of
		// another type there throws ClassCastException.
		final String requestBody = (String) inParameters.get("com.teltatec.oauth.client.registration.request.body");

		// isEmpty treats both a missing key (null) and "" as no body, giving a 400
		// invalid_client_metadata.
		if (StringUtils.isEmpty(requestBody)) {
			logAudit(request, introspectClientId, "modify", "fail");
			throw throwBadRequest(ClientRegistrationException.ErrorCode.invalid_client_metadata, "Request did not contain registration request JWT");
		}
		
		LOG.debug("processing modify on doPut");
		
		// Runs only after the token and client id checks pass, so the modification is applied only
		// to the token owner's own client.
		CDRAURequestUtils.processModify(configuration, dynamicClient, requestBody, prefixTwo);

		// We have successfully modified the client.

		logAudit(request, introspectResult.getClientId(), "modify", "success");		

	}

	public void doDelete(final HttpServletRequest request, final HttpServletResponse response, 
			final DynamicClient existingDynamicClient, final String hostHeader) throws ClientRegistrationException {
		
		response.setContentType("application/json");
		
		final AccessToken introspectResult = introspectToken(request, hostHeader);
		
		if (introspectResult == null) {
			logAudit(request, null, "get", "fail");

			throw new ClientRegistrationException(Response.Status.UNAUTHORIZED, ClientRegistrationException.ErrorCode.invalid_access_token, "");
		}
		
		final String introspectClientId = introspectResult.getClientId(); 
		
		validateClientRecord(existingDynamicClient.getClientId(), introspectClientId);
		
		logAudit(request, introspectResult.getClientId(), "read", "success");		

	}

	/**
	 * Either returns a token that passed every check or throws a 401; it throws before returning
	 * when the header, validation, issuer, client id or scope is wrong.
	 */
	private AccessToken introspectToken(final HttpServletRequest request, final String hostHeader) throws ClientRegistrationException {
		
		final String authHeader = request.getHeader("Authorization");
		// The prefix match is case-sensitive and needs exactly one space, so "bearer abc" or
		// "Bearer" alone is rejected as a missing bearer token.
		if (authHeader == null || !authHeader.startsWith("Bearer ")) {
			throw throwErrorMissingBearer();
		}

		// The token string is the header with "Bearer " removed, for example "Bearer abc" becomes
		// "abc".
		final AccessTokenWrapper introspectResult = MgmtFactory.getBearerAccessTokenMgmtPluginMgr().validateAccessToken(configuration.getAccessTokenManager(),
				authHeader.replace("Bearer ", ""));

		if (introspectResult == null || introspectResult.getAccessToken() == null) {
			logAudit(request, null, "get", "fail");
			throw throwErrorInvalidToken();
		}

		// Tokens without an issuer skip this comparison, while a token with an issuer must match
		// the issuer derived from the request and host header.
		if (introspectResult.getAccessToken().getIssuer() != null) {
			final String expectedIssuer = CDRAURequestUtils.getRequestIssuer(request, hostHeader);
			if (LOG.isDebugEnabled()) {
				LOG.debug("Expected issuer: " + expectedIssuer);
			}
			if (!introspectResult.getAccessToken().getIssuer().equals(expectedIssuer)) {
				throw throwErrorInvalidToken();
			}
		}

		// check our token introspection processor result
		if (introspectResult != null && introspectResult.getAccessToken() != null
				&& introspectResult.getAccessToken().getClientId() != null
				&& !introspectResult.getAccessToken().getClientId().isEmpty()) {
			// Scopes are space-separated and must contain an exact entry, for example "openid
			// cdr:registration" splits into two entries, so a configured "cdr:registration"
			// matches but "cdr" would not.
			if (Arrays.asList(introspectResult.getAccessToken().getScope().split(" ")).contains(configuration.getRegistrationScope())) {
				return introspectResult.getAccessToken();				
			}
			else {
				throw throwErrorMissingScope(configuration.getRegistrationScope());
			}
		}
		// Reached when the token has a null or empty client id.
		throw throwErrorInvalidToken();
	}
	/**
	 * equals is called on actualClientId, so it must not be null; a null expected id always fails
	 * the comparison.
	 */
	private void validateClientRecord(final String actualClientId, final String expectedClientId) throws ClientRegistrationException {
		if (!actualClientId.equals(expectedClientId)) {
			LOG.info(String.format("Accessed ClientId %s with expected ClientId %s", actualClientId, expectedClientId));
			throw throwErrorTokenMissingClientID(expectedClientId);
		}
	}
	


	/**
	 * These helpers only build exceptions, and the callers throw them with "throw throwX()".
	 */
	private ClientRegistrationException throwErrorMissingBearer() {
		return new ClientRegistrationException(Response.Status.UNAUTHORIZED,
				ClientRegistrationException.ErrorCode.invalid_access_token, "The request did not contain a bearer token.");
	}

	private ClientRegistrationException throwErrorInvalidToken() {
		return new ClientRegistrationException(Response.Status.UNAUTHORIZED, ClientRegistrationException.ErrorCode.invalid_access_token,
				"Request failed due to unknown or invalid Client or invalid access token.");
	}

	private ClientRegistrationException throwErrorMissingScope(final String scope) {
		return new ClientRegistrationException(Response.Status.UNAUTHORIZED, ClientRegistrationException.ErrorCode.invalid_access_token,
				String.format("Bearer token missing scope %s", scope));
	}

	private ClientRegistrationException throwErrorTokenMissingClientID(final String clientId) {
		return new ClientRegistrationException(Response.Status.NOT_FOUND, ClientRegistrationException.ErrorCode.resource_not_found,
				String.format("The client record %s could not be found.", clientId));
	}
	

	private ClientRegistrationException throwBadRequest(final ClientRegistrationException.ErrorCode error, final String description) {
		return new ClientRegistrationException(Response.Status.BAD_REQUEST, error, description);
	}

	/**
	 * Builds a temporary Client only so the audit logger can read the client id, which is null for
	 * failures before a token is accepted; method is recorded as the app URL and the connection id
	 * is always "dcr".
	 */
	private static void logAudit(final HttpServletRequest request, final String clientId, final String method, final String message) {
		
		final Client client = new Client();
		
		client.setClientId(clientId);

		AsAuditLogger.setInMsgCtx(request, client);
		AsAuditLogger.setAppUrl(method);
		AsAuditLogger.setUserName(clientId);
		AsAuditLogger.setProtocol("OAuth");
		AsAuditLogger.setConnectionId("dcr");
		
		AsAuditLogger.log(message);
}

}
