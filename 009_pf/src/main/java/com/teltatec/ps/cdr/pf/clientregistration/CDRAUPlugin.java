/*
 * Handles dynamic client registration requests that arrive as signed JWTs: it builds clients from
 * their claims and guards later reads, updates and deletes of those clients. configure must run
 * first, because it fills cdrConfig, claimTranslator, dcrmHelper, hostHeader and isRequirePAR,
 * which every process method reads. On create, processPlugin checks the content type and the
 * request audience, turns the verified claims into client settings, and records the calling host
 * and the latest software statement as client metadata. Update, delete and get first compare the
 * request's host with that stored host, then delegate the work to dcrmHelper, while setDefaults
 * forces the same token-manager, PAR and JARM settings on create and update.
 */
package com.teltatec.ps.cdr.pf.clientregistration;

import com.teltatec.ps.cdr.data.in.pf.utils.http.JwksHandler;
import com.teltatec.ps.cdr.pf.clientregistration.config.CDRAUConfiguration;
import com.teltatec.ps.cdr.pf.clientregistration.mgmt.CDRDynamicClientRegistrationManagementHelper;
import com.teltatec.ps.cdr.pf.clientregistration.utilities.CDRAURequestUtils;
import com.teltatec.sdk.GuiConfigDescriptor;
import com.teltatec.sdk.PluginDescriptor;
import com.teltatec.sdk.oauth20.registration.ClientRegistrationException;
import com.teltatec.sdk.oauth20.registration.ClientRegistrationException.ErrorCode;
import com.teltatec.sdk.oauth20.registration.DynamicClient;
import com.teltatec.sdk.oauth20.registration.DynamicClientFields;
import com.teltatec.sdk.oauth20.registration.DynamicClientRegistrationPlugin;
import com.teltatec.sdk.oauth20.registration.DynamicClientRegistrationPluginDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.json.simple.JSONObject;
import org.sourceid.oauth20.domain.DynamicOAuthClient;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.conf.Field;
import org.sourceid.saml20.adapter.gui.BearerAccessTokenFieldDescriptor;
import org.sourceid.saml20.adapter.gui.CheckBoxFieldDescriptor;
import org.sourceid.saml20.adapter.gui.FieldDescriptor;
import org.sourceid.saml20.adapter.gui.SelectFieldDescriptor;
import org.sourceid.saml20.adapter.gui.TextFieldDescriptor;
import org.sourceid.saml20.adapter.gui.validation.FieldValidator;
import org.sourceid.saml20.adapter.gui.validation.ValidationException;
import org.sourceid.saml20.adapter.gui.validation.impl.HttpURLValidator;
import org.sourceid.saml20.adapter.gui.validation.impl.RequiredFieldValidator;

/**
 * Supports Dynamic Client Registration for the CDR AU register standard.
 */
public class CDRAUPlugin implements DynamicClientRegistrationPlugin {

	private static final Log LOG = LogFactory.getLog(CDRAUPlugin.class);
	/**
	 * Metadata key holding the host that created the client; validateHostHeader compares later
	 * get, update and delete requests against this single stored value.
	 */
	public static final String METADATA_DHHOST = "dh_host";

	/**
	 * Metadata key holding the software statement from the latest create or update, so
	 * processPluginGet can put it back on the client it returns.
	 */
	private static final String LAST_SOFTWARE_STATEMENT = "last_software_statement";
	private static final String TYPE = "CDR AU Software Assertion Validator";
	private static final String VERSION = "1.1";
	/**
	 * Matched as a substring of the lower-cased Content-Type, so a value like "application/jwt;
	 * charset=UTF-8" is also accepted.
	 */
	private static final String MEDIA_TYPE_JWT = "application/jwt";

	private CDRAUConfiguration cdrConfig;
	private CDRAUClaimsTranslator claimTranslator;
	private CDRDynamicClientRegistrationManagementHelper dcrmHelper;
	private String hostHeader;
	/**
	 * Stays false until configure reads the "Require PAR" checkbox; setDefaults copies it onto
	 * every client it creates or updates.
	 */
	private Boolean isRequirePAR = false;

	/**
	 * Returns the plug-ins descriptor. The descriptor contains a name, description, and a collection of configuration fields.
	 *
	 * @return PluginDescriptor object that describes this plug-in as set forth above.
	 */
	@Override
	public PluginDescriptor getPluginDescriptor() {

		// Define the configuration fields
		GuiConfigDescriptor guiDescriptor = new GuiConfigDescriptor(
				"Complete the configuration below and enable this instance in your dynamic client registration policy to support Open Banking conformant client registration requests.");

		// Field labels also serve as the keys that configure and the cross-field validator use to
		// read values back, so a renamed label must be renamed in those lookups too.
		FieldDescriptor pfBaseUrl = new TextFieldDescriptor("PingFederate Base URL",
				"The Base URL of PingFederate.");
		pfBaseUrl.addValidator(new RequiredFieldValidator());
		pfBaseUrl.setDefaultValue("https://localhost:9031");
		guiDescriptor.addField(pfBaseUrl);

		FieldDescriptor orgIdClaim = new TextFieldDescriptor("Org ID Claim Name",
				"The org id claim expected in the received software statement JWT.");
		orgIdClaim.addValidator(new RequiredFieldValidator());
		orgIdClaim.setDefaultValue("org_id");
		guiDescriptor.addField(orgIdClaim);

		FieldDescriptor issuer = new TextFieldDescriptor("Issuer",
				"Value of the iss claim expected in the received software statement JWT.");
		issuer.addValidator(new RequiredFieldValidator());
		issuer.setDefaultValue("OpenBanking Ltd");
		guiDescriptor.addField(issuer);

		FieldDescriptor jwksEndpointUrl = new TextFieldDescriptor("JWKS URL",
				"A set of JSON Web Keys (JWKs) are downloaded from this endpoint and used for software statement JWT signature verification.");
		jwksEndpointUrl.addValidator(new RequiredFieldValidator());
		jwksEndpointUrl.setDefaultValue("https://jwks.openbanking.org.uk/org_id/software_id.jkws");
		guiDescriptor.addField(jwksEndpointUrl);

		FieldDescriptor correlationRequestHeader = new TextFieldDescriptor("Correlation ID Request Header",
				"Request header containing correlation ID.");
		correlationRequestHeader.addValidator(new RequiredFieldValidator());
		correlationRequestHeader.setDefaultValue("X-CorrelationID");
		guiDescriptor.addAdvancedField(correlationRequestHeader);

		FieldDescriptor hostRequestHeader = new TextFieldDescriptor("Host Header",
				"Host header name expected when validating the host.");
		hostRequestHeader.addValidator(new RequiredFieldValidator());
		hostRequestHeader.setDefaultValue("X-Forwarded-Host");
		guiDescriptor.addAdvancedField(hostRequestHeader);

		// Only one manager is selected here; configure wraps that value in a singleton list for
		// the configuration.
		SelectFieldDescriptor accessTokenManagerField = new BearerAccessTokenFieldDescriptor("CDR Access Token Manager",
				"Access Token Manager instance to validate DCRM access tokens.");
		accessTokenManagerField.addValidator(new RequiredFieldValidator());
		guiDescriptor.addField(accessTokenManagerField);

		// configure splits this on commas without trimming, so "openid,profile" becomes the two
		// scopes openid and profile.
		FieldDescriptor commonScopes = new TextFieldDescriptor("Common Scopes",
				"Comma delimited string of scopes to be applied on top of the exclusive CDR scopes (e.g. openid,profile).");
		commonScopes.setDefaultValue("openid,profile");
		commonScopes.addValidator(new RequiredFieldValidator());
		guiDescriptor.addField(commonScopes);

		// Has no required validator, so the configured audience may be blank.
		FieldDescriptor requestJwtAudienceField = new TextFieldDescriptor("Audience",
				"Value of the aud claim expected in the received request JWT.");
		guiDescriptor.addField(requestJwtAudienceField);

		// ECDSA starts checked and the two RSA families start unchecked, so the default
		// configuration passes the check that at least one algorithm is selected.
		FieldDescriptor ecAlgorithm = new CheckBoxFieldDescriptor("ECDSA",
				"Allow the ECDSA algorithm to be used for signatures.");
		ecAlgorithm.setDefaultValue(Boolean.TRUE.toString());
		guiDescriptor.addField(ecAlgorithm);

		FieldDescriptor pssAlgorithm = new CheckBoxFieldDescriptor("RSA-PSS",
				"Allow the RSA-PSS  algorithm to be used for signatures.");
		guiDescriptor.addField(pssAlgorithm);

		FieldDescriptor rsaAlgorithm = new CheckBoxFieldDescriptor("RSA",
				"Allow the RSA  algorithm to be used for signatures.");
		guiDescriptor.addField(rsaAlgorithm);

		FieldDescriptor enableRevokedJwksValidation = new CheckBoxFieldDescriptor("Revoked JWKS validation",
				"Consider revoked JWKS during signature validation.");
		enableRevokedJwksValidation.setDefaultValue(Boolean.TRUE.toString());
		guiDescriptor.addAdvancedField(enableRevokedJwksValidation);

		// When the named header is set and present on a request, getPrefixTwo passes its value on
		// to claim processing and to doPut.
		FieldDescriptor prefixTwoHeader = new TextFieldDescriptor("Prefix Two Header Name",
				"HTTP Header name to determine second prefix. This is useful for multi-branding. " +
						"Header is passed in from front end load balancer. If enabled, the load balancer " +
						"must cancel header values injected from the client.");
		guiDescriptor.addAdvancedField(prefixTwoHeader);

		FieldDescriptor requirePAR = new CheckBoxFieldDescriptor("Require PAR",
				"Set Require PAR for new clients being created.");
		requirePAR.setDefaultValue(Boolean.FALSE.toString());
		guiDescriptor.addField(requirePAR);

		FieldDescriptor supportedResponseTypes = new TextFieldDescriptor("Supported Response Types",
				"Comma delimited string of supported response types.");
		supportedResponseTypes.setDefaultValue("code id_token");
		guiDescriptor.addAdvancedField(supportedResponseTypes);

		FieldDescriptor requireEncryptedIDToken = new CheckBoxFieldDescriptor("Require Encrypted ID Token",
				"Require encrypted id token.");
		requireEncryptedIDToken.setDefaultValue(Boolean.TRUE.toString());
		guiDescriptor.addAdvancedField(requireEncryptedIDToken);

		FieldDescriptor requireEncryptedJARM = new CheckBoxFieldDescriptor("Require Encrypted JARM",
				"Require encrypted JARM response.");
		requireEncryptedJARM.setDefaultValue(Boolean.FALSE.toString());
		guiDescriptor.addAdvancedField(requireEncryptedJARM);

		// Runs over the whole configuration. Errors are gathered and thrown together, but an
		// unparseable URL makes HttpURLValidator throw at once, before the algorithm check runs.
		guiDescriptor.addValidator(configuration -> {
			Field jwksUrlField = configuration.getField("JWKS URL");
			String jwksUriValue = jwksUrlField.getValue();
			List<String> errors = new ArrayList<String>();

			if (StringUtils.isBlank(jwksUriValue)) {
				errors.add("JWKS URL is required to verify the request payload.");
			} else {
				FieldValidator httpURLValidator = new HttpURLValidator();
				httpURLValidator.validate(jwksUrlField);
			}
			// For example, with ECDSA, RSA-PSS and RSA all unchecked, the error is added and the
			// save is rejected, because getSignatureConstraint would otherwise build an empty
			// whitelist.
			if (!configuration.getBooleanFieldValue("ECDSA")
					&& !configuration.getBooleanFieldValue("RSA-PSS")
					&& !configuration.getBooleanFieldValue("RSA")) {
				errors.add("At least one of the signature algorithms should be selected.");
			}

			if (!errors.isEmpty()) {
				throw new ValidationException(errors);
			}
		});

		// create our descriptor and return it
		DynamicClientRegistrationPluginDescriptor pluginDescriptor = new DynamicClientRegistrationPluginDescriptor(
				TYPE, this, guiDescriptor, VERSION);

		pluginDescriptor.setSupportsExtendedContract(false);

		return pluginDescriptor;
	}

	@Override
	public void processPlugin(final HttpServletRequest request, final HttpServletResponse response,
							  final DynamicClient dynamicClient, Map<String, Object> inParameters) throws ClientRegistrationException {
		// A request with no Content-Type header passes this check; only a header that is present
		// but lacks application/jwt is rejected with 415.
		String contentType = request.getHeader("Content-Type");
		if (contentType != null && !contentType.toLowerCase(Locale.getDefault()).contains(MEDIA_TYPE_JWT)) {
			throw new ClientRegistrationException(Response.Status.UNSUPPORTED_MEDIA_TYPE,
					ClientRegistrationException.ErrorCode.invalid_client_metadata,
					"This plugin only handles JWT request type.");
		}
		// Input JWT string
		final String requestJwt = (String) inParameters
				.get("com.teltatec.oauth.client.registration.request.body");

		// Validate audience
		validateAudience(request, requestJwt);

		// The audience has already been checked on unverified claims, so a request with the wrong
		// aud is refused before any signature work or claim translation.
		processJwt(dynamicClient, requestJwt, getPrefixTwo(request));

		// This is the same host value validateAudience expected as the audience; it is stored as
		// dh_host, and later requests must present it again.
		String host = CDRAURequestUtils.getRequestIssuer(request, hostHeader);

		LOG.info(String.format("Creating client %s for host %s", dynamicClient.getClientId(), host));

		// NOTE: This is a dynamic client registration specific extension
		dynamicClient.addClientMetadataValues(METADATA_DHHOST, Collections.singletonList(host));

		// The software statement is copied into metadata only when present, so a create without
		// one leaves no last_software_statement entry.
		if (dynamicClient.getSoftwareStatement() != null) {
			dynamicClient.addClientMetadataValues(LAST_SOFTWARE_STATEMENT,
					Collections.singletonList(dynamicClient.getSoftwareStatement()));
		}

		//Default values overridden by AU implementation
		setDefaults(dynamicClient);
	}

	/**
	 * Order matters: the host check runs against the stored client before the request body is
	 * looked at, and setDefaults runs after doPut so its values replace any doPut set on the same
	 * properties.
	 */
	@Override
	public void processPluginUpdate(HttpServletRequest request, HttpServletResponse response,
			DynamicClient dynamicClient, DynamicClient existingDynamicClient, Map<String, Object> inParameters)
			throws ClientRegistrationException {

		// Verify that the host updating the client is the same original
		// host that created it
		validateHostHeader(request, existingDynamicClient);

		// Validate audience
		final String requestJwt = (String) inParameters
				.get("com.teltatec.oauth.client.registration.request.body");
		validateAudience(request, requestJwt);

		dcrmHelper.doPut(request, response, inParameters, dynamicClient, getPrefixTwo(request), hostHeader);

		// Default values overridden by AU implementation
		setDefaults(dynamicClient);

		// This runs only if setDefaults did not throw, so a rejected update leaves the stored
		// statement unchanged.
		if (dynamicClient.getSoftwareStatement() != null) {
			dynamicClient.addClientMetadataValues(LAST_SOFTWARE_STATEMENT,
					Collections.singletonList(dynamicClient.getSoftwareStatement()));
		}
	}

	@Override
	public void processPluginDelete(HttpServletRequest request, HttpServletResponse response,
			DynamicClient dynamicClient, Map<String, Object> inParameters) throws ClientRegistrationException {

		// Verify that the host deleting the client is the same original
		// host that created it
		validateHostHeader(request, dynamicClient);

		// The host check must pass first; only then may dcrmHelper remove the client.
		dcrmHelper.doDelete(request, response, dynamicClient, hostHeader);
	}

	@Override
	public void processPluginGet(HttpServletRequest request, HttpServletResponse response, DynamicClient dynamicClient,
			Map<String, Object> inParameters) throws ClientRegistrationException {

		// Verify that the host reading the client is the same original
		// host that created it
		validateHostHeader(request, dynamicClient);

		// Only exactly one stored value is restored; a missing entry or several values leave the
		// client's software statement as it was.
		List<String> lastSoftwareStatement = dynamicClient.getClientMetadataValues(LAST_SOFTWARE_STATEMENT);
		if (lastSoftwareStatement != null && lastSoftwareStatement.size() == 1) {
			((DynamicOAuthClient) dynamicClient).setSoftwareStatement(lastSoftwareStatement.get(0));
		}

		dcrmHelper.doGet(request, response, dynamicClient, hostHeader);

		//Remove the validate bearer grant type, if configured
		Set<String> grantTypes = dynamicClient.getGrantTypes();
		// Removed after doGet has run, so the validate-bearer grant type is taken out of the grant
		// set that was read.
		grantTypes.remove("urn:teltatec.com:oauth2:grant_type:validate_bearer");
	}

	/**
	 * Clients that are not DynamicOAuthClient return early, which also skips the
	 * response-signing-algorithm check below.
	 */
	private void setDefaults(DynamicClient dynamicClient) throws ClientRegistrationException {
		if (!(dynamicClient instanceof DynamicOAuthClient)) {
			return;
		}
		DynamicOAuthClient dynamicOAuthClient = (DynamicOAuthClient) dynamicClient;
		dynamicOAuthClient.setValidateUsingAllEligibleAtms(false);
		dynamicOAuthClient.setRestrictToDefaultAccessTokenManager(true);
		dynamicOAuthClient.setRequirePushedAuthorizationRequests(isRequirePAR);
		// JWT-secured response mode is required by default; the hybrid branch below switches it
		// off again.
		dynamicOAuthClient.setRequireJwtSecuredAuthorizationResponseMode(true);

		// contains tests whole elements, so a client restricted to just "code id_token" does not
		// match here. A client with "code" and no authorization response signing algorithm gets
		// 400.
		if (dynamicClient.getRestrictedResponseTypes().contains("code")
				&& StringUtils.isEmpty(dynamicClient.getAuthorizationResponseSigningAlgorithm())) {
			throw new ClientRegistrationException(Response.Status.BAD_REQUEST, ErrorCode.invalid_payload,
					"Authorization response signing algorithm required where response_type=code is configured");
		}
		// When a client lists both "code" and "code id_token", it must pass the signing check
		// above and still ends with JARM off.
		if (dynamicClient.getRestrictedResponseTypes().contains("code id_token")) {
			// Hybrid clients don't require the JWT secured response mode
			dynamicOAuthClient.setRequireJwtSecuredAuthorizationResponseMode(false);
		}

	}

	private void processJwt(DynamicClient dynamicClient, String requestJwt, String prefixTwo)
			throws ClientRegistrationException {
		LOG.debug("Obtain claims from input JWT.");
		// The request JWT is parsed and checked against cdrConfig; a null result means no usable
		// claims and becomes a 400 naming software_statement.
		JSONObject requestClaims = CDRAURequestUtils.getProcessedRequestJWT(cdrConfig, requestJwt, false);
		LOG.debug("Successfully obtained claims from input JWT.");
		if (requestClaims == null) {
			throw new ClientRegistrationException(Response.Status.BAD_REQUEST, ErrorCode.invalid_client_metadata,
					"[" + DynamicClientFields.SOFTWARE_STATEMENT.getName() + "] is required.");
		}

		LOG.debug("Processing claims from software_statement to create a client.");
		// The full claim set is written to the debug log.
		LOG.debug("Request claims: " + requestClaims.toJSONString());

		// The translator writes the client settings onto dynamicClient, using the optional second
		// prefix taken from the request header.
		claimTranslator.processClaims(cdrConfig, dynamicClient, requestClaims, prefixTwo);

		LOG.debug(" Successfully processed claims from software_statement JWT.");
	}

	/**
	 * Each checked family adds its SHA-256, SHA-384 and SHA-512 identifiers. For example, with
	 * ECDSA and RSA checked the whitelist is ES256, ES384, ES512, RS256, RS384, RS512.
	 */
	private AlgorithmConstraints getSignatureConstraint(Configuration configuration) {
		String[] algorithms = {};
		if (configuration.getBooleanFieldValue("ECDSA")) {
			algorithms = ArrayUtils.addAll(algorithms, AlgorithmIdentifiers.ECDSA_USING_P256_CURVE_AND_SHA256,
					AlgorithmIdentifiers.ECDSA_USING_P384_CURVE_AND_SHA384,
					AlgorithmIdentifiers.ECDSA_USING_P521_CURVE_AND_SHA512);
		}
		if (configuration.getBooleanFieldValue("RSA-PSS")) {
			algorithms = ArrayUtils.addAll(algorithms, AlgorithmIdentifiers.RSA_PSS_USING_SHA256,
					AlgorithmIdentifiers.RSA_PSS_USING_SHA384, AlgorithmIdentifiers.RSA_PSS_USING_SHA512);
		}
		if (configuration.getBooleanFieldValue("RSA")) {
			algorithms = ArrayUtils.addAll(algorithms, AlgorithmIdentifiers.RSA_USING_SHA256,
					AlgorithmIdentifiers.RSA_USING_SHA384, AlgorithmIdentifiers.RSA_USING_SHA512);
		}

		// A whitelist admits only the listed algorithms, so if all families were unchecked no
		// signature would pass; the GUI validator blocks that setup.
		return new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.WHITELIST, algorithms);
	}

	/**
	 * Initialize the plugin with the fields provided by the listed configuration descriptor. This is only called once per life of the
	 * instance.
	 */
	@Override
	public void configure(Configuration configuration) {

		// Loads the configuration fields as specified in the descriptor.
		String issuer = configuration.getFieldValue("Issuer");
		String requestJwtAudience = configuration.getFieldValue("Audience");
		String jwksUrl = configuration.getFieldValue("JWKS URL");
		String pingfederateCorrelationIdHeader = configuration.getFieldValue("Correlation ID Request Header");
		String atm = configuration.getFieldValue("CDR Access Token Manager");
		List<String> atmList = Collections.singletonList(atm);

		// One constraint object is used for JWKS key handling, request JWT signatures and software
		// statement signatures.
		AlgorithmConstraints signatureConstraint = getSignatureConstraint(configuration);

		Map<String, String> headers = new HashMap<String, String>();
		// Stored in cdrConfig as default headers; this class never reads them back.
		headers.put("Content-Type", "application/json");

		JwksHandler jwksHandler = new JwksHandler(jwksUrl, signatureConstraint,
				true);

		String orgIdClaim = configuration.getFieldValue("Org ID Claim Name");

		// Split on commas exactly, so "openid, profile" yields "openid" and " profile" with a
		// leading space.
		String[] commonScopesString = configuration.getFieldValue("Common Scopes").split(",");
		String prefixTwoHeaderName = configuration.getFieldValue("Prefix Two Header Name");
		List<String> commonScopes = new ArrayList<>(commonScopesString.length);
		Collections.addAll(commonScopes, commonScopesString);
		// The registration scope is fixed here and cannot be changed through the GUI.
		String registrationScope = "cdr:registration";

		isRequirePAR = configuration.getBooleanFieldValue("Require PAR");

		// Every setting goes into this instance's own CDRAUConfiguration; cdrConfig,
		// claimTranslator and dcrmHelper all read from that one object.
		cdrConfig = new CDRAUConfiguration();
		cdrConfig.setMappings(CDRAUConfiguration.getMappingConfig(orgIdClaim, configuration));
		cdrConfig.setOrgIdClaim(orgIdClaim);
		cdrConfig.setCommonScopes(commonScopes);
		cdrConfig.setRegistrationScope(registrationScope);
		cdrConfig.setIssuer(issuer);
		cdrConfig.setAudience(requestJwtAudience);
		cdrConfig.setJwksHandler(jwksHandler);
		cdrConfig.setHeaders(headers);
		cdrConfig.setRequestSignatureConstraint(signatureConstraint);
		cdrConfig.setSoftwareStatementSignatureConstraint(signatureConstraint);
		cdrConfig.setPingfederateCorrelationIdHeader(pingfederateCorrelationIdHeader);
		cdrConfig.setAccessTokenManager(atmList);
		cdrConfig.setPrefixTwoHeaderName(prefixTwoHeaderName);

		// Built only after every setter above has run, so both objects receive the fully populated
		// configuration.
		claimTranslator = new CDRAUClaimsTranslator(cdrConfig);
		dcrmHelper = new CDRDynamicClientRegistrationManagementHelper(cdrConfig);
		// Set last, yet each process method depends on it: getRequestIssuer uses it to work out
		// the caller's host for audience and host checks.
		hostHeader = configuration.getFieldValue("Host Header");
	}

	/**
	 * Verifies that the incoming request is coming with the correct host
	 * header
	 *
	 * @param request - The incoming RESTful client registration management
	 *                request
	 * @param existingDynamicClient - The existing Dynamic Client entity
	 *
	 * @throws ClientRegistrationException
	 */
	private void validateHostHeader(HttpServletRequest request,
			DynamicClient existingDynamicClient) throws ClientRegistrationException {
		List<String> clientExpectedHost = existingDynamicClient
				.getClientMetadataValues(CDRAUPlugin.METADATA_DHHOST);

		// A client with no stored host, or with more than one value, skips the check completely
		// and is not refused.
		if (clientExpectedHost != null && clientExpectedHost.size() == 1) {
			String currentHost = CDRAURequestUtils.getRequestIssuer(request, hostHeader);
			// A request whose host cannot be worked out counts as a mismatch and gets 403.
			if (currentHost == null || !currentHost.equals(clientExpectedHost.get(0))) {
				throw new ClientRegistrationException(Status.FORBIDDEN, ErrorCode.unauthorized, "bad host");
			}
		}
	}

	/**
	 * Validate the audience to verify it is the same as the host
	 */
	private void validateAudience(HttpServletRequest request, String requestJwt)
			throws ClientRegistrationException {
		// Signatures are not checked here; only the aud values are compared, and on create
		// processJwt does the verified parse afterwards.
		JwtClaims requestClaimsUnverified = CDRAURequestUtils.getClaimsWithoutSignatureVerification(requestJwt);

		String expectedAudience = CDRAURequestUtils.getRequestIssuer(request, hostHeader);
		try {
			List<String> audiences = requestClaimsUnverified.getAudience();
			for (String audience : audiences) {
				if (!audience.equals(expectedAudience)) {
					String msg = String.format("Invalid audience: %s, Expected: %s", audience, expectedAudience);
					LOG.error(msg);
					throw new ClientRegistrationException(Status.FORBIDDEN, ErrorCode.invalid_payload, msg);
				}
			}
		} catch (MalformedClaimException e) {
			LOG.error("Could not verify audience", e);
			throw new ClientRegistrationException(Status.FORBIDDEN, ErrorCode.invalid_payload, "Invalid audience");
		}
	}

	/**
	 * Returns the second prefix from the configured header, or an empty string if none applies.
	 * @param request
	 * @return prefix two
	 */
	private String getPrefixTwo(HttpServletRequest request) {
		// If the header name isn't set, use the default behavior
		if (StringUtils.isEmpty(cdrConfig.getPrefixTwoHeaderName())) {
			// The empty string is the default prefix passed on when no header name is configured.
			return "";
		}
		// If the header isn't present in the current request, use the default behavior
		if (request.getHeader(cdrConfig.getPrefixTwoHeaderName()) == null) {
			// An absent header falls back to the same empty default, while a present but empty
			// header is returned as it stands.
			return "";
		}
		return request.getHeader(cdrConfig.getPrefixTwoHeaderName());
	}
}
