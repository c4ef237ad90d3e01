/*
 * Turns a signed dynamic client registration request JWT into a JSON claim set and applies it to a
 * stored OAuth client. It also offers static helpers for client ids, signature algorithm lists,
 * arrangement lookup and issuer URLs. A request is first parsed without verification only to pull
 * out its software_statement. That statement is then verified against the configured issuer and
 * JWKS handler, and the request JWT itself is verified next with keys from the
 * software_jwks_endpoint the statement names. The configured Mappings list drives
 * validateRequestValues, the loop that copies or checks each attribute, and later modifyRequest,
 * which writes each updatable value into the client through Spring bean paths, metadata values or
 * dedicated setters; processModify chains the verification and update steps in that order.
 */
package com.teltatec.ps.cdr.pf.clientregistration.utilities;

import com.teltatec.ps.cdr.data.in.pf.utils.http.JwksHandler;
import com.teltatec.ps.cdr.pf.adapter.idp.utils.HttpRequestHelper;
import com.teltatec.ps.cdr.pf.cdr.par.InvalidPARException;
import com.teltatec.ps.cdr.pf.clientregistration.config.CDRAUConfiguration;
import com.teltatec.ps.cdr.pf.clientregistration.config.Mappings;
import com.teltatec.ps.cdr.pf.clientregistration.constants.DynamicClientSoftwareFields;
import com.teltatec.sdk.accessgrant.AccessGrant;
import com.teltatec.sdk.accessgrant.AccessGrantAttributesHolder;
import com.teltatec.sdk.oauth20.registration.ClientRegistrationException;
import com.teltatec.sdk.oauth20.registration.DynamicClient;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.jwt.consumer.JwtContext;
import org.jose4j.keys.resolvers.VerificationKeyResolver;
import org.json.simple.JSONObject;
import org.sourceid.oauth20.domain.DynamicOAuthClient;
import org.sourceid.saml20.adapter.attribute.AttributeValue;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;
import org.sourceid.util.log.AttributeMap;
import org.springframework.beans.BeanWrapperImpl;

/**
 * Holds only static helpers and no state; the private constructor prevents instances.
 */
public final class CDRAURequestUtils {

	private static final String CLAIM_SOFTWARE_STATEMENT = "software_statement";
	/**
	 * Prefix of clientMgtPath values that route a mapping to client metadata instead of a bean
	 * property; the dot is appended where it is used.
	 */
	private static final String CLAIM_EXTENDED_PARAMS = "extendedParams";
	
	private static final Log LOG = LogFactory.getLog(CDRAURequestUtils.class);
	
	private CDRAURequestUtils() {
		
	}
	
	/**
	 * Delegates with isUpdate set to true, so mappings not marked updatable are left out of the
	 * result.
	 */
	public static JSONObject getProcessedRequestJWT(CDRAUConfiguration configuration, String requestJwt) throws ClientRegistrationException {
		return getProcessedRequestJWT (configuration, requestJwt, true);
	}
	
	/**
	 * Returns a JSON object holding software_statement plus one entry per mapping that yields a
	 * value; throws ClientRegistrationException when the statement is missing, either signature
	 * check fails, or a value falls outside its allowed subset.
	 */
	public static JSONObject getProcessedRequestJWT(CDRAUConfiguration configuration, String requestJwt, boolean isUpdate)
			throws ClientRegistrationException {
		
		LOG.debug("Obtain claims from input JWT.");
		// The request must be read before it can be verified, because the keys for its signature
		// come from the software_statement carried inside it.
		JwtClaims requestClaimsUnverified = getClaimsWithoutSignatureVerification(requestJwt);
		LOG.debug("Successfully obtained claims from input JWT.");
		
		if(requestClaimsUnverified == null || !requestClaimsUnverified.hasClaim(CLAIM_SOFTWARE_STATEMENT)) {
			throw new ClientRegistrationException(Response.Status.BAD_REQUEST, ClientRegistrationException.ErrorCode.invalid_client_metadata, "software_statement is required.");
		} 
		
		// The statement is taken from the unverified claims here and is verified on its own
		// signature in the next step.
		String softwareStatement = (String) requestClaimsUnverified.getClaimValue(CLAIM_SOFTWARE_STATEMENT);
		
		LOG.debug("Obtain claims from software_statement JWT.");
		/* Validate Software Statement Assertion */
		JwtClaims softwareStatementClaims = getVerifiedJwtClaims(configuration.getIssuer(), 
							                                     configuration.getAudience(),
							                                     softwareStatement,
							                                     true, 
							                                     true,
							                                     configuration.getJwksHandler(),
							                                     null,
							                                     configuration.getSoftwareStatementSignatureConstraint());
		LOG.debug("Successfully obtained claims from software_statement JWT.");
		LOG.debug("Obtain claims from input JWT.");
		
		// The statement's software_id is passed as the expected issuer of the request JWT, and the
		// request's signing keys come from the software_jwks_endpoint claim of the already
		// verified statement.
		JwtClaims requestJwtVerifiedClaims = getVerifiedRequestJwtClaims(requestJwt,
																	     softwareStatementClaims.getClaimValueAsString("software_id"),
																	     configuration.getAudience(),
																	     softwareStatementClaims,
																	     configuration.getRequestSignatureConstraint());
		LOG.debug("Successfully obtained claims input JWT.");
		
		// Required and subset checks run over the whole mapping list before any output is built,
		// so a bad value stops the call even for mappings that the loop below skips.
		validateRequestValues(requestJwtVerifiedClaims, configuration.getMappings());
		
		JSONObject returnClaims = new JSONObject();
		
		// Always carried through so that modifyRequest can store the raw statement on the client
		// record.
		returnClaims.put(CLAIM_SOFTWARE_STATEMENT, softwareStatement);
		
		for(Mappings mapping : configuration.getMappings()) {
			// Branches are tried in order and at most one applies per mapping; a mapping matching
			// none, such as SOFTWARE_STATEMENT when the statement lacks the claim, adds nothing to
			// the result.
			if(isUpdate && !mapping.isCanUpdate()) {
				continue;
			} else if(mapping.getRetrievalMethod() == null) {
				continue;
			} else if(mapping.getRetrievalMethod() == Mappings.ValueRetrievalMethod.CONFIGURED_VALUES_REQUESTJWT) {
				// Type text stores the clientMgtPath string itself as the value, type string
				// stores the first configured subset value, and any other type stores the whole
				// subset list; nothing is read from the request here.
				if(mapping.getDCRAttributeType().equals("text")) {
					returnClaims.put(mapping.getDCRAttributeName(), mapping.getClientMgtPath());
				} else if (mapping.getDCRAttributeType().equals("string")) {
					returnClaims.put(mapping.getDCRAttributeName(), mapping.getSubsetValues().get(0));
				} else {
					returnClaims.put(mapping.getDCRAttributeName(), mapping.getSubsetValues());
				}
			} else if(mapping.getRetrievalMethod() == Mappings.ValueRetrievalMethod.SOFTWARE_STATEMENT
					   && softwareStatementClaims.hasClaim(mapping.getDCRAttributeName())) {
				returnClaims.put(mapping.getDCRAttributeName(), softwareStatementClaims.getClaimValue(mapping.getDCRAttributeName()));
			} else if (mapping.getRetrievalMethod() == Mappings.ValueRetrievalMethod.REQUEST_SUBSET 
					    && requestJwtVerifiedClaims.hasClaim(mapping.getDCRAttributeName())){
				Object claimValueObj = requestJwtVerifiedClaims.getClaimValue(mapping.getDCRAttributeName());
				
				// List items are compared as raw objects, while a single value is compared through
				// toString; with subset ["a","b"], request ["a"] passes and "c" is rejected with
				// the mapping's error code.
				if(claimValueObj instanceof List) {
					for(Object claimValue : (List) claimValueObj)
					{
						if(!mapping.getSubsetValues().contains(claimValue)) {
							throw new ClientRegistrationException(Response.Status.BAD_REQUEST,
						            mapping.getErrorCode(),
						            String.format("Provided value(s) for %s was incorrect", mapping.getDCRAttributeName()));
						}
					}
				} else if (!mapping.getSubsetValues().contains(claimValueObj.toString()))
				{
					throw new ClientRegistrationException(Response.Status.BAD_REQUEST,
							                              mapping.getErrorCode(),
							                              String.format("Provided value for %s was incorrect", mapping.getDCRAttributeName()));
				}
				returnClaims.put(mapping.getDCRAttributeName(), claimValueObj);
			} else if (mapping.getRetrievalMethod() == Mappings.ValueRetrievalMethod.REQUEST_SOFTWARE_STATEMENT_SUBSET
						&& softwareStatementClaims.hasClaim(mapping.getDCRAttributeName())
						&& requestJwtVerifiedClaims.hasClaim(mapping.getDCRAttributeName())) {
				// In this branch the allowed subset is the statement's own value for the same
				// claim rather than the configured subset.
				Object claimValueObj = requestJwtVerifiedClaims.getClaimValue(mapping.getDCRAttributeName());
				List<String> claimValueObjSoftwareStatement = null;
				try {
					// getStringListClaimValue throws for a claim that is not a list; the catch
					// then treats the single value as a one-item subset, so a statement value "x"
					// allows only the request value "x".
					claimValueObjSoftwareStatement = softwareStatementClaims.getStringListClaimValue
							                            (mapping.getDCRAttributeName());
				} catch (MalformedClaimException e) {
					LOG.error(e.getMessage(), e);
					// a single value rather than a list: that value is the whole subset
					claimValueObjSoftwareStatement = Collections.singletonList(
							String.valueOf(softwareStatementClaims.getClaimValue(mapping.getDCRAttributeName())));
				}
				if (claimValueObjSoftwareStatement != null) {
					if (claimValueObj instanceof List) {
						for (Object claimValue : (List) claimValueObj) {
							if (!claimValueObjSoftwareStatement.contains(claimValue)) {
								throw new ClientRegistrationException(Response.Status.BAD_REQUEST,
										mapping.getErrorCode(),
										String.format("Provided value(s) for %s was incorrect",
												mapping.getDCRAttributeName()));
							}
						}
					} else if (!claimValueObjSoftwareStatement.contains(claimValueObj.toString())) {
						throw new ClientRegistrationException(Response.Status.BAD_REQUEST,
								mapping.getErrorCode(),
								String.format("Provided value for %s was incorrect", mapping.getDCRAttributeName()));
					}
				}
				returnClaims.put(mapping.getDCRAttributeName(), claimValueObj);
			} else if (mapping.getRetrievalMethod() == Mappings.ValueRetrievalMethod.REQUEST_SOFTWARE_STATEMENT_SUBSET
						&& softwareStatementClaims.hasClaim(mapping.getDCRAttributeName())
						&& !requestJwtVerifiedClaims.hasClaim(mapping.getDCRAttributeName())) {
				// When the request omits the claim, the statement's value is used unchanged.
				returnClaims.put(mapping.getDCRAttributeName(), softwareStatementClaims.getClaimValue(mapping.getDCRAttributeName()));
			}
		}
		
		return returnClaims;
	}

	/* We already know that we need a request object at this point, because we've
	 * made sure that we have a software statement.
	 */
	
	private static void validateRequestValues(JwtClaims jwtClaims, List<Mappings> mappings) throws ClientRegistrationException {
		// Only CONFIGURED_VALUES_REQUESTJWT and REQUEST_SUBSET mappings are checked; mappings with
		// other retrieval methods pass through untouched.
		for (Mappings mapping : mappings)
		{
			if(mapping.getRetrievalMethod() == Mappings.ValueRetrievalMethod.CONFIGURED_VALUES_REQUESTJWT
					|| mapping.getRetrievalMethod() == Mappings.ValueRetrievalMethod.REQUEST_SUBSET)
			{
				// For array attributes a missing required value fails; a present value is
				// subset-checked item by item only when it is a List and the configured subset is
				// non-empty.
				if(mapping.getDCRAttributeType().equals("array"))
				{
					Object value = jwtClaims.getClaimValue(mapping.getDCRAttributeName());
		            if( value == null && mapping.isRequired()) {
		            	throw new ClientRegistrationException(Response.Status.BAD_REQUEST,
			                                                  mapping.getErrorCode(),
			                                                  "Bad value for " + mapping.getDCRAttributeName());
		            }
		            
		            List valueList = null;
					if (value instanceof List)
						valueList = (List) value;
					
		            if(valueList != null) {
		            	if(mapping.getSubsetValues() != null && mapping.getSubsetValues().size() > 0) {
		            		for(Object valueItem: (List) value) {
		            			if(!mapping.getSubsetValues().contains(valueItem)) {
		            				throw new ClientRegistrationException(Response.Status.BAD_REQUEST,
		            						mapping.getErrorCode(),
					                                                  String.format("Bad value '%s' for %s", valueItem, mapping.getDCRAttributeName()));
		            			}
		            		}
		            	}
		            }
				} else 
				{
					Object value = jwtClaims.getClaimValue(mapping.getDCRAttributeName());
					// Null or blank values fail a required mapping, apart from the ID token
					// encryption exception handled just below.
					if((value ==null || value.toString().trim().isEmpty()) && mapping.isRequired())
					{
						// A missing ID token encryption setting is accepted when only the "code" response type is requested
						if (mapping.getDCRAttributeName().equals("id_token_encrypted_response_alg") ||
								mapping.getDCRAttributeName().equals("id_token_encrypted_response_enc")) {
							Object responseTypesObject = jwtClaims.getClaimValue("response_types");
							List responseTypesList = null;
							if (responseTypesObject instanceof List)
								responseTypesList = (List) responseTypesObject;

							// For example response_types ["code"] skips the missing-value error,
							// while ["code","code id_token"] or an absent response_types still
							// fails.
							if (responseTypesList != null
									&& responseTypesList.size() == 1
									&& responseTypesList.get(0).toString().trim().equals("code")) {
								continue;
							}
						}
		            	throw new ClientRegistrationException(Response.Status.BAD_REQUEST,
			                                                  mapping.getErrorCode(),
			                                                  "Bad value for " + mapping.getDCRAttributeName());
		            }
		            
		            // The scalar check compares the raw claim object against the subset, with no
		            // toString conversion, unlike the subset check in getProcessedRequestJWT.
		            if(value != null && mapping.getSubsetValues() != null && mapping.getSubsetValues().size() > 0) {
		            	if(!mapping.getSubsetValues().contains(value)) {
		            		throw new ClientRegistrationException(Response.Status.BAD_REQUEST,
		            				mapping.getErrorCode(),
				                                                  String.format("Bad value '%s' for %s", value, mapping.getDCRAttributeName()));
			            }
		            }
				}
			}
		}
	}

	public static JwtClaims getClaimsWithoutSignatureVerification(String jwt) throws ClientRegistrationException
	{
		// Signature and default audience checks are turned off, so claims from this consumer are
		// only fit for locating the software_statement; any parse failure becomes a 400 with
		// internal_error and the original cause attached.
		JwtConsumer unverifiedJwtConsumer = new JwtConsumerBuilder()
				.setSkipSignatureVerification()
				.setSkipDefaultAudienceValidation()
				.build();
		
		JwtContext jwtContext;
		try {
			jwtContext = unverifiedJwtConsumer.process(jwt);
		} catch (InvalidJwtException  e) {
			throw (ClientRegistrationException) new ClientRegistrationException(Response.Status.BAD_REQUEST, ClientRegistrationException.ErrorCode.internal_error, e.getMessage()).initCause(e);
		}
		
		return jwtContext.getJwtClaims();
		
	}

	/**
	 * Builds a consumer for either the software statement or the request JWT using a key resolver
	 * from keyHandler; a missing resolver or an empty issuer is reported as a 500 configuration
	 * error.
	 */
	private static JwtClaims getVerifiedJwtClaims(String issuer, String audience, String jwt, 
												  boolean isSoftwareStatement, boolean enableRevokedJwksValidation,
												  JwksHandler keyHandler, 
												  String softwareStatementRevokedJwksUri, AlgorithmConstraints signatureConstraint) throws ClientRegistrationException {
		JwtClaims jwtClaims = null;
		try {
			VerificationKeyResolver resolver = keyHandler.createVerificationKeyResolver(jwt, 
																						softwareStatementRevokedJwksUri, enableRevokedJwksValidation);
			JwtConsumer jwtConsumer;
			if(resolver != null && issuer != null && !issuer.isEmpty()) {
				if (isSoftwareStatement) {
					LOG.debug("Validating software_statement.");
					jwtConsumer = validateSoftwareStatement(resolver,
							issuer, signatureConstraint);
				} else {
					LOG.debug("Validating input JWT.");
					jwtConsumer = validateRequestJwt(resolver,
							issuer,
							audience,
							signatureConstraint);
				}
				JwtContext jwtContext = jwtConsumer.process(jwt);
				LOG.debug("Validating successful.");
				jwtClaims = jwtContext.getJwtClaims();
			} else
			{
				LOG.error("Plugin is not configured correctly. Please revisit the configuration.");
				throw new ClientRegistrationException(Response.Status.INTERNAL_SERVER_ERROR,
						ClientRegistrationException.ErrorCode.internal_error,
						"Invalid configuration");
			}
		} catch (InvalidJwtException  e) {
			// Invalid tokens are passed to keyHandler.handleInvalidJwtException instead of being
			// wrapped here.
			LOG.debug("Issue - Invalid JWT Exception", e);
			keyHandler.handleInvalidJwtException(e);
		}
		
		return jwtClaims;
	}
	
	/**
	 * The request JWT must carry exp, iat and jti; the audience string is split on commas into
	 * allowed values, and audience checking is on only when that string is non-empty, so "a,b"
	 * accepts either a or b.
	 */
	private static JwtConsumer validateRequestJwt(VerificationKeyResolver resolver, String issuer, String requestJwtAudience, AlgorithmConstraints signatureConstraint)  {
		return new JwtConsumerBuilder().setRequireExpirationTime()
				.setRequireIssuedAt()
				.setRequireJwtId()
				.setExpectedAudience(requestJwtAudience != null && !requestJwtAudience.isEmpty(),
						requestJwtAudience != null ? requestJwtAudience.split(",") : new String[0])
				.setVerificationKeyResolver(resolver)
				.setJwsAlgorithmConstraints(signatureConstraint)
				.setExpectedIssuer(issuer)
				.build();
	}

	/**
	 * The software statement needs only the expected issuer and an allowed signature algorithm;
	 * exp, iat and jti are not required for it.
	 */
	private static JwtConsumer validateSoftwareStatement(VerificationKeyResolver resolver, String issuer, AlgorithmConstraints signatureConstraint) {
		return new JwtConsumerBuilder().setExpectedIssuer( true, issuer)
				.setVerificationKeyResolver(resolver)
				.setJwsAlgorithmConstraints(signatureConstraint)
				.build();
	}
	
	
	/**
	 * Reads the statement's JWKS and revoked-JWKS endpoints and verifies the request JWT with a
	 * JwksHandler built for that JWKS URI; the issuer parameter receives the software_id.
	 */
	private static JwtClaims getVerifiedRequestJwtClaims (String requestJwt, String issuer, String audience, 
            										      JwtClaims softwareStatementClaims,
            										      AlgorithmConstraints signatureConstraint) throws ClientRegistrationException {
		
		String softwareStatementJwksUri;
		String softwareStatementRevokedJwksUri;
		
		try {
			softwareStatementJwksUri = softwareStatementClaims.getStringClaimValue(DynamicClientSoftwareFields.SOFTWARE_JWKS_ENDPOINT.getName());
			softwareStatementRevokedJwksUri = null;
		} catch (MalformedClaimException e1) {
			throw (ClientRegistrationException) new ClientRegistrationException(Response.Status.BAD_REQUEST,
						  					      ClientRegistrationException.ErrorCode.invalid_software_statement,
						  					      "Unable to obtain " + DynamicClientSoftwareFields.SOFTWARE_JWKS_ENDPOINT.getName() + " from software_statement to verify the request JWT signature.").initCause(e1);
		}
		
		try {
			// A malformed revoked-JWKS claim is only logged; the value stays null and verification
			// continues.
			softwareStatementRevokedJwksUri = softwareStatementClaims.getStringClaimValue(DynamicClientSoftwareFields.SOFTWARE_JWKS_REVOKED_ENDPOINT.getName());
		} catch (MalformedClaimException e) {
			LOG.error(e.getMessage(), e);
		}
		
		// An absent or empty JWKS endpoint is a 400, since the request signature cannot be checked
		// without it.
		if(StringUtils.isEmpty(softwareStatementJwksUri))
		{
			throw new ClientRegistrationException(Response.Status.BAD_REQUEST,
		  					 					  ClientRegistrationException.ErrorCode.invalid_software_statement, 
		  					 					 "Unable to obtain JWKS URI from software_statement to verify the request JWT signature.");
		}
		
		JwksHandler requestJwksHandler = new JwksHandler(softwareStatementJwksUri, signatureConstraint, false);
		
		// Revoked-key validation is switched off for this handler, though the revoked URI is still
		// handed to the key resolver.
		return getVerifiedJwtClaims(issuer, audience, requestJwt, false, false, requestJwksHandler, softwareStatementRevokedJwksUri, signatureConstraint);
	}

	public static void processModify(CDRAUConfiguration configuration, DynamicClient existingDynamicClient,
			String requestBody, String prefixTwo) throws ClientRegistrationException {

		// Verification and mapping must succeed before anything on the client is touched.
		JSONObject jwtRequest = getProcessedRequestJWT(configuration, requestBody, true);
		modifyRequest(configuration, existingDynamicClient, jwtRequest, prefixTwo);
	}

	public static String getDCRClientId(final String prefix, final String prefixTwo, final String softwareId) {
		// nameUUIDFromBytes yields a name-based (version 3) UUID, so the same software_id always
		// maps to the same id; prefix "p" and prefixTwo "q" give "pq" followed by the 36-character
		// UUID text. getBytes uses the platform default charset.
		return prefix + prefixTwo + UUID.nameUUIDFromBytes(softwareId.getBytes());
	}
	
	/**
	 * Checks that the request belongs to the given client, then writes each updatable mapping into
	 * it; branches are chosen by clientMgtPath first and by DCR attribute name after.
	 */
	private static void modifyRequest(CDRAUConfiguration configuration, DynamicClient dynamicClient, JSONObject jwtRequest, String prefixTwo) throws ClientRegistrationException
	{
		
		// Get Software ID Claim from JWT Request
		
		String requestSoftwareId = jwtRequest.containsKey("software_id") ? jwtRequest.get("software_id").toString() : null ;
		
		// software_id is present only if some updatable mapping placed it in jwtRequest.
		if(requestSoftwareId == null)
		{
			throw new ClientRegistrationException(Response.Status.BAD_REQUEST, 
												  ClientRegistrationException.ErrorCode.invalid_software_statement,
				             					  "Software statement missing software_id");
		}

		// derive the client_id from the software_id 
		// and compare it with the client_id of the client record
		
		String compareClientId = getDCRClientId(configuration.getClientPrefix(), prefixTwo, requestSoftwareId);
		
		String clientRecordPFClientId = dynamicClient.getClientId();
		
		// Recomputing the id from the request's software_id ties the update to the client it was
		// registered as; a request for another software product is rejected before any field
		// changes.
		if(!compareClientId.equals(clientRecordPFClientId))
		{
			throw new ClientRegistrationException(Response.Status.BAD_REQUEST, 
					  ClientRegistrationException.ErrorCode.invalid_software_statement,
					  "The software_id value in this request does not match the value of the client record.");
		}
		
		if(jwtRequest.containsKey("software_statement"))
		{
			String softwareStatement = jwtRequest.get("software_statement") == null ? null : jwtRequest.get("software_statement").toString();
			// Only DynamicOAuthClient records receive the statement; other DynamicClient types
			// keep theirs.
			if(softwareStatement != null && !softwareStatement.isEmpty() 
					&& dynamicClient instanceof DynamicOAuthClient) {
				((DynamicOAuthClient)dynamicClient).setSoftwareStatement(softwareStatement);
			}	
		}
			
		// Only mappings marked canUpdate change the client, matching the filter applied when
		// jwtRequest was built.
		for(Mappings mapping: configuration.getMappings())
		{
			if(mapping.isCanUpdate())
			{
				// Extended parameters are stored as client metadata values
				if(mapping.getClientMgtPath().startsWith(CLAIM_EXTENDED_PARAMS+"."))
				{
					Object jwtRequestValue = jwtRequest.get(mapping.getDCRAttributeName());
					updateExtendedParameter(dynamicClient, mapping, jwtRequestValue);
				}
				else if(mapping.getClientMgtPath().equals("clientAuthenticationType"))
				{
					// The request value is upper-cased with the default locale before it is set as
					// clientAuthenticationType.
					updateClientRecord(dynamicClient, mapping.getClientMgtPath(), jwtRequest.get(mapping.getDCRAttributeName()).toString().toUpperCase(Locale.getDefault()));
				}
				// DynamicClient scopes overwrite with base scopes and requested scopes
				else if(mapping.getDCRAttributeName().equals("scope"))
				{
					//clear existing scopes and add the base CDR scopes
					dynamicClient.setScopes(configuration.getCommonScopes()); 
					// Scopes arrive as one space-separated string; with common scopes [openid,
					// profile] and request "openid accounts" the stored list becomes [openid,
					// profile, accounts], dropping only repeats of common scopes.
					String scopeStr = jwtRequest.get(mapping.getDCRAttributeName()).toString();
					String[] scopeArr = scopeStr.split(" ");
					// new updated scopes must be updated within the existing client record
					List<String> updatedScopes = new ArrayList<>(configuration.getCommonScopes());
					for(String scopeObj : scopeArr)
					{
						if(!configuration.getCommonScopes().contains(scopeObj))
						{
							updatedScopes.add(scopeObj);
						} 						
					}
					updateClientRecord(dynamicClient, mapping.getClientMgtPath(), updatedScopes);				
				}
				else if(mapping.getDCRAttributeName().equals("grant_types") 
						&& dynamicClient.getRestrictedResponseTypes().contains("code id_token"))
				{
					//clear existing granttypes and add the one in the request + implicit
					Set<String> grantTypeSet = new HashSet<>();
					// implicit is always kept for clients whose restricted response types include
					// "code id_token"; other clients fall through to the later branches and end at
					// updateClientRecord.
					grantTypeSet.add("implicit");
							
					List grantTypes = (List) jwtRequest.get(mapping.getDCRAttributeName());
					for (Object grantType : grantTypes)
					{
						grantTypeSet.add(String.valueOf(grantType));
					}		
					
					dynamicClient.setGrantTypes(grantTypeSet);
				}
				else if(mapping.getDCRAttributeName().equals("id_token_encrypted_response_alg")) {
					// response_types must hold exactly one entry; when it is "code" the ID token
					// encryption algorithm is cleared, otherwise a non-empty request value is
					// upper-cased and stored.
					List responseTypes = (List)jwtRequest.get("response_types");
					if( responseTypes.size() != 1){
						throw new ClientRegistrationException(Response.Status.BAD_REQUEST,
								ClientRegistrationException.ErrorCode.invalid_payload,
								"Only 1 response type is allowed, but " + responseTypes.size() + " response types were provided");
					} else if ( responseTypes.get(0).equals("code") ){
						dynamicClient.setIdTokenEncryptionAlgorithm(null);
					} else {
						String idTokenEncRespAlg = (String) jwtRequest.get(mapping.getDCRAttributeName());
						if(idTokenEncRespAlg != null && !idTokenEncRespAlg.isEmpty()){
							((DynamicOAuthClient)dynamicClient).setIdTokenEncryptionAlgorithm(idTokenEncRespAlg.toUpperCase(Locale.getDefault()));
						}
					}
				}
				else if(mapping.getDCRAttributeName().equals("id_token_encrypted_response_enc")) {
					// Same rule as the algorithm branch above, applied to the content encryption
					// setting.
					List responseTypes = (List)jwtRequest.get("response_types");
					if( responseTypes.size() != 1){
						throw new ClientRegistrationException(Response.Status.BAD_REQUEST,
								ClientRegistrationException.ErrorCode.invalid_payload,
								"Only 1 response type is allowed, but " + responseTypes.size() + " response types were provided");
					} else if ( responseTypes.get(0).equals("code") ){
						dynamicClient.setIdTokenContentEncryptionAlgorithm(null);
					} else {
						String idTokenRespAlg = (String) jwtRequest.get(mapping.getDCRAttributeName());
						if(idTokenRespAlg != null && !idTokenRespAlg.isEmpty()){
							((DynamicOAuthClient)dynamicClient).setIdTokenContentEncryptionAlgorithm(idTokenRespAlg.toUpperCase(Locale.getDefault()));
						}
					}
				}
				else
				{
					// All remaining mappings go through the bean wrapper, using clientMgtPath as
					// the property path.
					updateClientRecord(dynamicClient, mapping.getClientMgtPath(), jwtRequest.get(mapping.getDCRAttributeName()));
				}
			}
		}
	}
	
	/**
	 * Sets one property on the client through Spring's BeanWrapperImpl, shaping the value to the
	 * property's declared type.
	 */
	private static void updateClientRecord(DynamicClient dynamicClient, String clientMgtPath, Object value) 
	{
		LOG.debug(String.format("Updating %s=%s for client %s",clientMgtPath, value,dynamicClient.getClientId()));
		DynamicOAuthClient existingDynamicClient = (DynamicOAuthClient)dynamicClient;
		BeanWrapperImpl wrapperObj = new BeanWrapperImpl(existingDynamicClient);  
		// The property type is looked up first so list values can be converted to the collection
		// kind the setter expects.
		Class<?> classType = wrapperObj.getPropertyType(clientMgtPath);
		
		// An omitted value leaves a collection property as it is
		if (value == null && (Set.class.isAssignableFrom(classType) || List.class.isAssignableFrom(classType))) {
			return;
		}
		// A Set property gets a HashSet of String.valueOf for each list item, or a one-element set
		// for a single value; for example [1, 2] becomes {"1", "2"}.
		if(Set.class.isAssignableFrom(classType))
		{
			LOG.debug("assignable by Set for value type: "+value.getClass().getName());
			// Generic list handling ..
			Set<String> listValue;
			if(value instanceof List)
			{
				listValue = new HashSet<>();
				for(Object valueItem: (List) value) {
					listValue.add(String.valueOf(valueItem));
				}
			}
			else {
				listValue = Collections.singleton(String.valueOf(value));
			}
			wrapperObj.setPropertyValue(clientMgtPath, listValue);
		}
		else if(List.class.isAssignableFrom(classType))
		{
			// List properties follow the same conversion but keep order and duplicates.
			LOG.debug("assignable by List for value type: "+value.getClass().getName());
			// Generic list handling ..
			List<String> listValue;
			if(value instanceof List)
			{
				listValue = new ArrayList<>();
				for(Object valueItem: (List) value) {
					listValue.add(String.valueOf(valueItem));
				}
			}
			else {
				listValue = Collections.singletonList(String.valueOf(value));
			}
			wrapperObj.setPropertyValue(clientMgtPath, listValue);
		}
		else {
			LOG.debug("defaulting to string");
			// Other properties receive the value as given, including null.
			wrapperObj.setPropertyValue(clientMgtPath, value);
	    }
	}
	
	/**
	 * Stores a value as client metadata under clientMgtPath with the extendedParams. prefix
	 * removed, so a path of extendedParams.foo is stored under foo.
	 */
	private static void updateExtendedParameter (DynamicClient existingDynamicClient, Mappings mapping, Object jwtRequestValue)
	{
		// A null request value leaves the metadata as it is.
		if(jwtRequestValue == null)
		{
			return;
		}
		String key = mapping.getClientMgtPath().replace(CLAIM_EXTENDED_PARAMS+".",""); 
		List<String> values = new ArrayList<>();
		
		// Values are always passed on as a list of strings; a single value becomes a one-item
		// list.
		if(jwtRequestValue instanceof List)
		{
			for(Object listValueObj : (List) jwtRequestValue)
			{
				values.add(String.valueOf(listValueObj));
			}
		}
		else {
			values = Collections.singletonList(String.valueOf(jwtRequestValue));
		}
		
		existingDynamicClient.addClientMetadataValues(key,values);    	
	}
	
	/**
	 * Maps family names to a JWS algorithm whitelist: ECDSA adds ES256-ES512, RSA_PSS adds
	 * PS256-PS512 and RSA adds RS256-RS512. For ["RSA", "ECDSA"] the result allows ES256, ES384,
	 * ES512, RS256, RS384, RS512; names outside these three are ignored, and an empty list gives a
	 * whitelist with no entries.
	 */
	public static AlgorithmConstraints populateSignatureConstraint(List<String> algorithmList) {
        String [] algorithms = {};
        
        if(algorithmList.contains("ECDSA"))
        {
            String [] ecdsaAlgs = new String [] {"ES256","ES384","ES512"};
            algorithms = ArrayUtils.addAll(algorithms, ecdsaAlgs);
        }
        if(algorithmList.contains("RSA_PSS"))
        {
            String [] rsaPSSAlgs = new String [] {"PS256","PS384","PS512"};
            algorithms = ArrayUtils.addAll(algorithms, rsaPSSAlgs);
        }
        if(algorithmList.contains("RSA"))
        {
        	String [] rsaPKCS1Algs = new String [] {"RS256","RS384","RS512"};
            algorithms = ArrayUtils.addAll(algorithms, rsaPKCS1Algs);
        }
        
		return new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.WHITELIST, algorithms);
	}

	/**
	 * Looks up an access grant by arrangement id and makes sure it belongs to the given client
	 * and, when a user id is given, to that user; each failure throws InvalidPARException with
	 * invalid_request_object.
	 */
	public static AccessGrant getValidatedArrangementId(final Object clientIdObj, final String arrangementId, final String userId) throws InvalidPARException{
		if (clientIdObj == null) {
			throw new InvalidPARException("invalid_request_object", "could not determine client_id");
		}
		
		// An arrangement id with no matching grant is rejected before any ownership check.
		final AccessGrant validAccessGrant = MgmtFactory.getAccessGrantManager().getByGuid(arrangementId);
		if (validAccessGrant == null) {
			throw new InvalidPARException("invalid_request_object", "specified arrangement_id does not exist");
		}
		
		// The grant must be owned by the requesting client.
		if (!validAccessGrant.getClientId().equals(clientIdObj)) {
			throw new InvalidPARException("invalid_request_object", "specified arrangement_id is not accessible");
		}
		
		// The user check runs only when both arrangementId and userId are non-empty; the grant's
		// CUSTOMER_REF extended attribute must then equal userId.
		if (!StringUtils.isEmpty(arrangementId) && !StringUtils.isEmpty(userId)) {
			final AccessGrantAttributesHolder grantAttributes = MgmtFactory.getAccessGrantManager().getGrantAttributes(validAccessGrant.getGuid());
			final AttributeMap extendedAttributes = grantAttributes.getExtendedGrantAttrs();
			
			final String actualUserId = ((AttributeValue) extendedAttributes.get("CUSTOMER_REF")).getValue();
			if (!userId.equals(actualUserId)) {
				throw new InvalidPARException("invalid_request_object", "specified arrangement_id is invalid");
			}
		}
		
		return validAccessGrant;
	}

	/**
	 * Builds the scheme, host and optional port of the incoming request URL, dropping path and
	 * query.
	 */
	public static String getRequestIssuer(final HttpServletRequest request, final String hostHeader) {
		final String urlStr = request.getRequestURL().toString();
		final URL url;
		try {
			url = new URL(urlStr);
		} catch (MalformedURLException e) {
			// If the request URL cannot be parsed, https and the original host header are used
			// instead.
			LOG.error("Could not determine remote address from: " + urlStr + ", defaulting to https://<host_value>");
			String currentHost = HttpRequestHelper.getOriginalHostHeader(request, hostHeader);
			return "https://" + currentHost;
		}
		String protocol = url.getProtocol();
		String host = url.getHost();
		int port = url.getPort();
		if (port == -1) {
			return String.format("%s://%s", protocol, host);
		} else {
			return String.format("%s://%s:%d", protocol, host, port);
		}
	}
}
