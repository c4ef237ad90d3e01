package com.teltatec.ps.cdr.data.in.pf.utils;

import com.teltatec.ps.cdr.data.in.pf.model.DataHolder;
import com.teltatec.ps.connectid.pds.utilities.HttpResponseObj;
import com.teltatec.ps.connectid.pds.utilities.MASSLClientUtils;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpStatus;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.lang.JoseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DCRConfigGenerator  {
	
	private static final Log LOGGER = LogFactory.getLog(DCRConfigGenerator.class);
	

	private static final int	EXPECTED_JWT_LENGTH 			= 3;
	
	private JSONObject inConfig;
	
	private boolean	ignoreSSLErrors;
	private final String cdrRegisterBaseUrl;
	private final String cdrRegisterBaseUrlMtls;
	private String cdrRegisterTokenEndpoint;
	private String cdrRegisterSSABaseUrl;
	private String idpContextPath;
	private String ssaContextPath;
	private final String brandId;
	private final String softwareId;

	private String 										keystorePassword;
	
	private KeyStore 									keystore;
	
	private final PrivateKey 			signingPrivateKey;
	private final String	signingKid;
	private final String cfgRegisterReadScope;
	private final String cdrRegisterBaseUrlOverride;

	
	private final Map<String,String>	sectorSSA;				// industry SSA cache
	private final Map<String, JSONArray> sectorDataHolderBrands;
	private final boolean isValidateSoftwareStatement;

	private String ssaXVHeaderValue;
	private String statusXVHeaderValue;
	
	private String brandsXVHeaderValue;

	private final boolean isEnableJARM;
	private int brandsPageSize;

	private String cdrRegisterJwks;
	
	private RegisterUtil registerUtil;
	
	/**
	 * Reads the register configuration, loads the register's OIDC metadata and prepares the register helper.
	 * 
	 * @param isValidateSoftwareStatement
	 * @param ignoreSSLErrors
	 * @param inConfig
	 * @param keystore
	 * @param keystorePassword
	 * @param privateKey
	 * @param signingKid
	 * @param cfgRegisterReadScope
	 * @param ssaXVHeaderValue
	 * @param brandsXVHeaderValue
	 * @param isEnableJARM
	 * @param brandsPageSize
	 * @throws DCRConfigException
	 */
	public DCRConfigGenerator(
			boolean isValidateSoftwareStatement,
			boolean ignoreSSLErrors, 
			JSONObject inConfig,
			KeyStore keystore, 
			String keystorePassword, 
			PrivateKey privateKey, 
			String signingKid,
			String cfgRegisterReadScope,
			String ssaXVHeaderValue,
			String brandsXVHeaderValue,
			boolean isEnableJARM,
			int brandsPageSize) throws DCRConfigException {
		
		final JSONObject registerConfiguration = getJSONObject(inConfig,	"cdr-register-configuration");
		
		brandId = getJSONStringValue(registerConfiguration, "brand_id");
		softwareId = getJSONStringValue(registerConfiguration, "software_id");
		cdrRegisterBaseUrl = getJSONStringValue(registerConfiguration,	"cdr-register-baseurl");
		this.cdrRegisterBaseUrlMtls = getJSONStringValue(registerConfiguration,	"cdr-register-baseurl-mtls");
		this.idpContextPath = getJSONStringValue(registerConfiguration,	"cdr-idp-context-path");
		this.ssaContextPath = getJSONStringValue(registerConfiguration, "cdr-ssa-context-path");
		this.cdrRegisterBaseUrlOverride  	= getJSONStringValue(registerConfiguration,	"cdr-register-baseurl-local-override");
		this.signingPrivateKey 				= privateKey;
		this.signingKid       				= signingKid;
		this.cfgRegisterReadScope			= cfgRegisterReadScope;
		this.isValidateSoftwareStatement	= isValidateSoftwareStatement;
		this.brandsXVHeaderValue			= brandsXVHeaderValue;
		this.ssaXVHeaderValue = ssaXVHeaderValue;
		
		
		this.sectorSSA = new HashMap<String, String>();
		this.sectorDataHolderBrands = new HashMap<String, JSONArray>();
		
		this.isEnableJARM = isEnableJARM;
		this.inConfig = inConfig;
		this.ignoreSSLErrors = ignoreSSLErrors;
		this.keystore = keystore;
		this.keystorePassword = keystorePassword;

		JSONObject openidConfiguration = DCRConfigUtils.getWellknownConfigObject(this.cdrRegisterBaseUrl + this.idpContextPath , ignoreSSLErrors);
		this.brandsPageSize = brandsPageSize;
		this.cdrRegisterTokenEndpoint = getJSONStringValue(openidConfiguration, "token_endpoint");
		this.cdrRegisterSSABaseUrl = DCRConfigUtils.getConfidentialEndpoint(this.cdrRegisterBaseUrlMtls + this.ssaContextPath, this.cdrRegisterBaseUrlOverride);
		this.cdrRegisterJwks = getJSONStringValue(openidConfiguration, "jwks_uri");
		
		
		registerUtil = new RegisterUtil(ignoreSSLErrors, cdrRegisterSSABaseUrl, keystore, keystorePassword, signingPrivateKey, signingKid, cfgRegisterReadScope, cdrRegisterTokenEndpoint, brandsXVHeaderValue, softwareId, cdrRegisterBaseUrlOverride, brandsPageSize);
	}


	/**
	 * Calls the CDR Register to get the Software Statement Assertion for a sector, caching it per sector.
	 * 
	 * @param sector
	 * @return
	 * @throws DCRConfigException
	 */
	private String getSoftwareStatement(String sector) throws DCRConfigException {
		// Create an access token to be able to get the SSA from the register
		if (sectorSSA.containsKey(sector)) {
			return sectorSSA.get(sector);
		}
		
		String accessToken = registerUtil.getCDRRegisterAccessToken();
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("Authorization", "Bearer " + accessToken);
		headers.put("x-v", this.ssaXVHeaderValue);

		String ssaEndpoint = String.format("%s/%s/data-recipients/brands/%s/software-products/%s/ssa", this.cdrRegisterSSABaseUrl, sector, brandId, softwareId);
		
		HttpResponseObj ssaResponse;
		try {
			ssaResponse = MASSLClientUtils.executeHTTP(ssaEndpoint,	"GET", headers, "", new String[] {"TLSv1.2", "TLSv1.1"}, keystore, keystorePassword, this.ignoreSSLErrors, 30000);
		} catch (IOException | NoSuchAlgorithmException | UnrecoverableKeyException | KeyStoreException | KeyManagementException e) {
			throw new DCRConfigException("Unable to download software_statement from register", e);
		}

		if (ssaResponse.getStatusCode() != HttpStatus.SC_OK) {
			throw new DCRConfigException("Unable to download software_statement from register - invalid status code: " + ssaResponse.getStatusCode());
		}

		String ssaValue = ssaResponse.getResponseBody().replaceAll("\"", "");
		 
		sectorSSA.put(sector, ssaValue);
		
		return ssaValue;
	}
	

	/**
	 * Gets the software id value otherwise returns null
	 * 
	 * @param jwt
	 * @return
	 * @throws DCRConfigException
	 */
	private static String getSoftwareId(String jwt) throws DCRConfigException {
		
		JSONObject jwtJSON = getJWTJSON(jwt);
		return getJSONStringValue(jwtJSON, "software_id");
	}
	
	/**
	 * Returns the JWT payload JSON object.
	 * 
	 * @param jwt
	 * @return
	 * @throws DCRConfigException
	 */
	private static JSONObject getJWTJSON(String jwt) throws DCRConfigException {
		// Get the software statement assertion JWT payload JSON
		final String[] jwtParts = jwt.split("\\.");

		if (jwtParts.length != EXPECTED_JWT_LENGTH)  {
			throw new DCRConfigException("JWT invalid - expecting " + EXPECTED_JWT_LENGTH + " parts"); 
		}

		String decodedPayload = new String(Base64.getUrlDecoder().decode(jwtParts[1]));

		try {
			return new JSONObject(decodedPayload);
		} catch (JSONException e) {
			throw new DCRConfigException("Unable to parse JSON from JWT", e);
		} 
	}
	
	/**
	 * Returns the preferred algorithm if the data holder supports it, otherwise the fallback algorithm
	 * if supported, otherwise the preferred algorithm.
	 * 
	 * @param preferredAlg
	 * @param dhSupportedAlgArray
	 * @param algType
	 * @return
	 */
	private String getDHSupportedAlg(String preferredAlg, String[] dhSupportedAlgArray, String algType) {
		String fallbackAlg = getFallbackAlg(preferredAlg, algType);
		if (dhSupportedAlgArray != null)
		{
			List<String> dhSupportedAlgArrayList = Arrays.asList(dhSupportedAlgArray);
			LOGGER.debug("The Data Holder supports the following " + algType + ":  " + dhSupportedAlgArrayList + ".");
			if (dhSupportedAlgArrayList.contains(preferredAlg))
			{
				LOGGER.debug("Using the Data Holder supported preferred " + algType + " of: " + preferredAlg);
				return preferredAlg;
			}
			else if (dhSupportedAlgArrayList.contains(fallbackAlg))
			{
				LOGGER.debug("Using the Data Holder supported fallback " + algType + " of: " + fallbackAlg);
				return fallbackAlg;
			}
			else {
				LOGGER.warn("The Data Holder does not support the preferred or fallback algorithms. "
						+ "Using the preferred " + algType + " of: " + preferredAlg);
				return preferredAlg;
			}
		}
		else {
			LOGGER.error("The Data Holder's supported " + algType + " is null. "
					+ "Using the preferred " + algType + " of: " + preferredAlg);
			return preferredAlg;
		}
			
	}
	
	/**
	 * Returns the fallback algorithm.
	 * 
	 * @param preferredAlg
	 * @param algType
	 * @return
	 */
	private String getFallbackAlg(String preferredAlg, String algType) {
		if (algType.equals("authorization_encrypted_response_alg") 
				|| algType.equals("id_token_encrypted_response_alg"))
		{
			if (preferredAlg.equals("RSA-OAEP")) {
				return "RSA-OAEP-256";
			}
			else return "RSA-OAEP";
		}
		else {
			if (preferredAlg.equals("A256GCM")) {
				return "A128CBC-HS256";
			}
			else return "A256GCM";
		}
		
		
	}
	
	/**
	 * Puts a result to a JSON Object
	 * 
	 * @param jsonObj
	 * @param key
	 * @param value
	 * @throws DCRConfigException
	 */
	private void putValue(JSONObject jsonObj, String key, Object value)
			throws DCRConfigException {
		
		try {
			jsonObj.put(key, value);
		} catch (JSONException e) {
			throw new DCRConfigException("Unable to set value key=" + key
					+ ", value=" + value, e);
		}
	}

	/**
	 * Gets the string value for the specified member
	 * 
	 * @param jsonObj
	 * @param member
	 * @return
	 */
	private static String getJSONStringValue(JSONObject jsonObj, String member) {
		
		if (!jsonObj.has(member)) {
			return null;
		}
		try {
			return jsonObj.getString(member);
		} catch (JSONException e) {
			LOGGER.error("Unable to get JSON string value", e);
		}
		return null;
	}

	/**
	 * Gets the JSON object for the specified member
	 * 
	 * @param jsonObj
	 * @param member
	 * @return
	 */
	private static JSONObject getJSONObject(JSONObject jsonObj, String member) {
		
		if (!jsonObj.has(member)) {
			return null;
		}
		try {
			return jsonObj.getJSONObject(member);
		} catch (JSONException e) {
			LOGGER.error("Unable to get JSON object", e);
		}
		return null;
	}

	/**
	 * Gets the JSON array for the specified member
	 * @param jsonObj
	 * @param member
	 * @return
	 */
	private String[] getJSONArray(JSONObject jsonObj, String member) {
		
		if (!jsonObj.has(member)) {
			return null;
		}
		try {
			JSONArray jsonArray = jsonObj.getJSONArray(member);
			String[] returnArray = new String[jsonArray.length()];
			for (int count =0; count < jsonArray.length(); count++) {
				returnArray[count] = jsonArray.getString(count); 
			}
			return returnArray;
		} catch (JSONException e) {
			LOGGER.error("Unable to get JSON array",e);
		}
		return null;
	}


	/**
	 * This method is the main entry point for the DCR process.
	 * 
	 * @param dataHoldersToRegisterWith
	 * @return
	 */
	public Map<String, DataHolder> performDCR(List<DataHolder> dataHoldersToRegisterWith) {
		
		Map<String, DataHolder> dcrStatuses = new HashMap<String, DataHolder>();
		
		// Retrieve all data holder brands from the CDR register
		JSONObject allSectorsBrandData;
		try {
			allSectorsBrandData = registerUtil.getAllSectorsBrandData(dataHoldersToRegisterWith);
		} catch (DCRConfigException | JSONException e) {
			LOGGER.error("Error calling data holder brands endpoint. The DCR process has been stopped.");
			LOGGER.error(e.getMessage());
			return null;
		}
		
		for (DataHolder dh:dataHoldersToRegisterWith) {
			
			// Retrieve registered brand data from register brand endpoint json response 
			JSONObject brandsResponse;
			try {
				brandsResponse = getCDRBrandFromStoredBrandData(dh, allSectorsBrandData);
			} catch (DCRLogException e) {
				String errorMessage = e.getMessage();
				LOGGER.error(errorMessage);
				dh.setStatusToLog(errorMessage);
				dcrStatuses.put(dh.getBrandId(), dh);
				continue;
			} catch (JSONException e) {
				String errorMessage = String.format("Brand data could not be found for %s. %s has been skipped.", dh.getBrandId(), dh.getBrandId());
				LOGGER.error(errorMessage);
				LOGGER.error(e.getMessage());
				dh.setStatusToLog(errorMessage);
				dcrStatuses.put(dh.getBrandId(), dh);
				continue;
			}
			
			// Store the registered brand data from register brand endpoint json response in the DataHolder object
			dh.setBrandsEndpointResponse(brandsResponse);
			
			// Get the dh status from the brand data from register endpoint json response
			try {
				if (!validateBrandStatusFromRegister(dh)) {
					String errorMessage = String.format("The status for data holder brand id: %s is not active. %s has been skipped.", dh.getBrandId(), dh.getBrandId());
					dh.setStatusToLog(errorMessage);
					LOGGER.error(errorMessage);
					dcrStatuses.put(dh.getBrandId(), dh);
					continue;
					}
			} catch (DCRLogException e) {
				String errorMessage = String.format("The status for data holder brand id: %s cannot be found. %s will default to active.", dh.getBrandId(), dh.getBrandId());
				dh.setWarningToLog(errorMessage);
				LOGGER.warn(errorMessage);
			}
			
			// Retrieve and store the dh legalEntityId from the brand data from register brand endpoint json response
			String legalEntityId;
			try {
				legalEntityId = getLegalEntityIdFromBrandsResponse(dh);
			} catch (DCRLogException e) {
				String errorMessage = e.getMessage();
				LOGGER.error(errorMessage);
				dh.setStatusToLog(errorMessage);
				dcrStatuses.put(dh.getBrandId(), dh);
				continue;
			}
			dh.setLegalEntityId(legalEntityId);

			// Retrieve desired information from OIDC
			JSONObject dataHolderOpenIDConfig;
			try {
				dataHolderOpenIDConfig = getWellknownConfigObject(dh);
			} catch (DCRLogException e) {
				String errorMessage = e.getMessage();
				LOGGER.error(errorMessage);
				dh.setStatusToLog(errorMessage);
				dcrStatuses.put(dh.getBrandId(), dh);
				continue;
			}
			
			// Store the OIDC information in the DataHolder object
			dh.setOpenIdConfig(dataHolderOpenIDConfig);
			
			
			// Build the DCR registration request
			String requestJwt;
			try {
				requestJwt = buildDCRRequest(dh, dataHolderOpenIDConfig);
			} catch (DCRLogException e) {
				String errorMessage = e.getMessage();
				LOGGER.error(errorMessage);
				dh.setStatusToLog(errorMessage);
				dcrStatuses.put(dh.getBrandId(), dh);
				continue;
			}
			
		 	String clientRegEndpoint = getDirectEndpoint(dh, getJSONStringValue(dataHolderOpenIDConfig, "registration_endpoint"));
			
			// Store the client ID from the DataHolder object - if empty then register, if not empty then update
			String clientId = dh.getClientId();
			LOGGER.debug("Processing dataholder: client_id: " + clientId);
			
			JSONObject postRegistrationStatusObject;
			try {
				if (StringUtils.isEmpty(clientId)) {// blank client_id create client
					postRegistrationStatusObject = createClient(dh, clientRegEndpoint, requestJwt);
				} else { // update client
					postRegistrationStatusObject = updateClient(dh, clientRegEndpoint, requestJwt, clientId, dataHolderOpenIDConfig);
				}
			} catch (DCRLogException e) {
				LOGGER.error(e.getMessage());
				dh.setStatusToLog(e.getMessage());
				dcrStatuses.put(dh.getBrandId(), dh);
				continue;
			} catch (DCRConfigException e) {
				String errorMessage = String.format("An error occurred processing DCR response for %s - %s. ", dh.getBrandId(), e.getMessage());
				LOGGER.error(errorMessage);
				dh.setStatusToLog(errorMessage);
				dcrStatuses.put(dh.getBrandId(), dh);
				continue;
			}
						
			// Evaluate the status of the post registration object, status code and if status success, save client id
			try {
				String clientIdFromResponse= evaluatePostRegistrationStatus(postRegistrationStatusObject, dcrStatuses, dh);
				if (!StringUtils.isEmpty(clientIdFromResponse)) {
					dh.setClientId(clientIdFromResponse);
				}
			} catch (JSONException e) {
				String errorMessage = String.format("An error occurred evaluating the registration status for %s - %s. ", dh.getBrandId(), e.getMessage());
				LOGGER.error(errorMessage);
				dh.setStatusToLog(e.getMessage());
				dcrStatuses.put(dh.getBrandId(), dh);
			}
			
			// Store the post registration status object in the DataHolder object
			dh.setDcrStatus(postRegistrationStatusObject);
			
		}
		return dcrStatuses;
	}


	/**
	 * This method retrieves the legalEntityId from the returned brands endpoint json data.
	 * 
	 * @param dh
	 * @return
	 * @throws DCRLogException
	 */
	private String getLegalEntityIdFromBrandsResponse(DataHolder dh) throws DCRLogException {
		
		JSONObject brandsResponse = dh.getBrandsEndpointResponse();
		if (brandsResponse == null) {
			LOGGER.error(String.format("Brand data is null for data holder brand id: %s", dh.getBrandId()));
			throw new DCRLogException(String.format("Brand data is null for data holder brand id: %s", dh.getBrandId()));
		}
		if (brandsResponse.has("legalEntity")) {
			try {
				JSONObject legalEntity = brandsResponse.getJSONObject("legalEntity");
				if (legalEntity.has("legalEntityId")) {
					return legalEntity.getString("legalEntityId");
				}
			} catch (JSONException e) {
				LOGGER.error(String.format("Error parsing brand data for data holder brand id: %s", dh.getBrandId()));
				LOGGER.error(e.getMessage());
				throw new DCRLogException(String.format("Error retrieving legalEntityId for data holder brand id: %s", dh.getBrandId()));
			}
		}
		throw new DCRLogException(String.format("Unable to find legalEntityId for data holder brand id: %s", dh.getBrandId()));
	}


	/**
	 * This method checks and returns whether the dh status is active.
	 * 
	 * @param dh
	 * @return
	 * @throws DCRLogException 
	 */
	private boolean validateBrandStatusFromRegister(DataHolder dh) throws DCRLogException {

		// Check to see if the brand is active
		JSONObject brandsResponse = dh.getBrandsEndpointResponse();
		if (brandsResponse == null) {
			LOGGER.error(String.format("Brand data is null for data holder brand id: %s", dh.getBrandId()));
			throw new DCRLogException(String.format("Brand data is null for data holder brand id: %s", dh.getBrandId()));
		}
		try {
			if (brandsResponse.has("status")) {
				return brandsResponse.getString("status").equals("ACTIVE");
			}
		} catch (JSONException e) {
			LOGGER.error(String.format("Error parsing brand data for data holder brand id: %s", dh.getBrandId()));
			LOGGER.error(e.getMessage());
			throw new DCRLogException(String.format("Error checking brand status for data holder brand id: %s", dh.getBrandId()));
		}
		throw new DCRLogException(String.format("Unable to find brand status for data holder brand id: %s", dh.getBrandId()));
	}


	/**
	 * This method is responsible for evaluating the success or failure of a Post registration DCR request. 
	 * 
	 * @param postRegistrationStatusObject
	 * @param dcrStatuses 
	 * @param dh
	 * @return 
	 * @throws JSONException
	 */
	private String evaluatePostRegistrationStatus(JSONObject postRegistrationStatusObject,
			Map<String, DataHolder> dcrStatuses, DataHolder dh) throws JSONException {
		
		if (postRegistrationStatusObject.has("status")) {
			String status = postRegistrationStatusObject.getString("status");
			if (status.equals("active")) {
				String clientId = postRegistrationStatusObject.getString("client_id");
				if (StringUtils.isEmpty(dh.getClientId())) {
					dh.setStatusToLog(String.format("SUCCESS - %s was successfully registered. Client Id = %s.", dh.getBrandId(), clientId));
					dcrStatuses.put(dh.getBrandId(), dh);
				}
				else {
					dh.setStatusToLog(String.format("SUCCESS - %s was successfully updated. Client Id = %s.", dh.getBrandId(), clientId));
					dcrStatuses.put(dh.getBrandId(), dh);
				}
				dh.setClientId(clientId);
			}
			else {
			dh.setStatusToLog(String.format("Registration failed for %s. %s", dh.getBrandId(), postRegistrationStatusObject.getString("status-error-description")));
			dcrStatuses.put(dh.getBrandId(), dh);
			}
		}

		return null;
	}


	/**
	 * Builds the DCR Request jwt.
	 * 
	 * @param dh
	 * @param dataHolderOpenIDConfig
	 * @return
	 * @throws DCRLogException
	 */
	private String buildDCRRequest(DataHolder dh, JSONObject dataHolderOpenIDConfig) throws DCRLogException {
		JwtClaims requestClaims;
		String requestJWT;
		try {
			requestClaims = getDCRRequestJSON(dh, dataHolderOpenIDConfig);
			requestJWT = DCRRequestCreator.createRequestJWT(requestClaims, this.signingKid, this.signingPrivateKey);
			if (requestJWT == null) {
				String errorMessage = String.format("Error building DCR request for %s. %s has been skipped.", dh.getBrandId(),
						dh.getBrandId());
				LOGGER.error(errorMessage);
				LOGGER.error("request Jwt is null");
				throw new DCRLogException(errorMessage);
			}
		} catch (DCRConfigException e1) {
			String errorMessage = String.format("%s. %s has been skipped.", e1.getMessage(), dh.getBrandId());
			LOGGER.error(errorMessage);
			throw new DCRLogException(errorMessage);
		} catch (JoseException e) {
			String errorMessage = String.format("Error building DCR request for %s. %s has been skipped.", dh.getBrandId(),
					dh.getBrandId());
			LOGGER.error(errorMessage);
			LOGGER.error(e.getMessage());
			throw new DCRLogException(errorMessage);
		}
		return requestJWT;
	}


	/**
	 * Gets the OIDC Well Known endpoint JSON object.
	 * 
	 * @param dh
	 * @return
	 * @throws DCRLogException
	 */
	private JSONObject getWellknownConfigObject(DataHolder dh) throws DCRLogException {
		try {
			return DCRConfigUtils.getWellknownConfigObject(dh.getIssuer(), ignoreSSLErrors);
		} catch (DCRConfigException e1) {
			String errorMessage = String.format("Error calling the well known endpoint. %s has been skipped.", dh.getBrandId()); 
			LOGGER.error(errorMessage);
			throw new DCRLogException(errorMessage);
		}
	}
	
	/**
	 * This method obtains the brand information needed for the build the DCR request from stored register json data.
	 * 
	 * @param dh - the DataHolder object
	 * @param allSectorsBrandData - the stored register json data for all sectors.
	 * @return
	 * @throws DCRLogException if we are unable to retrieve data
	 * @throws JSONException
	 */
	private JSONObject getCDRBrandFromStoredBrandData(DataHolder dh, JSONObject allSectorsBrandData) throws DCRLogException, JSONException {

		if (allSectorsBrandData.has(dh.getSector())) {
			JSONArray currentSector = allSectorsBrandData.getJSONArray(dh.getSector());
			for (int count = 0; count < currentSector.length(); count++) {
				JSONObject currentBrand = currentSector.getJSONObject(count);
				if (currentBrand.has("dataHolderBrandId")) {
					String dataHolderBrandIdFromRegister = currentBrand.getString("dataHolderBrandId");
					if (dh.getBrandId().equalsIgnoreCase(dataHolderBrandIdFromRegister)) {
						return currentBrand;
					}
				}
			}
			LOGGER.error(String.format("Unable to find brand data for brand id %s in stored brand data. %s has been skipped.", dh.getBrandId(), dh.getBrandId()));
			throw new DCRLogException(String.format("Brand data could not be found for %s. %s has been skipped.", dh.getBrandId(), dh.getBrandId()));
		}
		LOGGER.error(String.format("Unable to find brand data for sector %s in stored brand data. %s has been skipped.", dh.getSector(), dh.getBrandId()));
		throw new DCRLogException(String.format("Brand data could not be found for %s. %s has been skipped.", dh.getBrandId(), dh.getBrandId()));
	}
	
	
	
	/**
	 * Gets the JSON claims object needed to create the DCR request JWT. 
	 * 
	 * @param dh
	 * @param dataHolderOpenIDConfig
	 * @return
	 * @throws DCRConfigException
	 */
	private JwtClaims getDCRRequestJSON(DataHolder dh, JSONObject dataHolderOpenIDConfig) throws DCRConfigException {

		// Get the software statement		
		String softwareStatement = getSoftwareStatement(dh.getSector());
			
		if (isValidateSoftwareStatement)
		{
			JwtClaims softwareStatementClaims = DCRRequestCreator.verifySoftwareStatement(softwareStatement, this.cdrRegisterJwks, null, null, this.ignoreSSLErrors);
			if (softwareStatementClaims == null) {
				
					throw new DCRConfigException("Invalid software statement assertion retrieved.");	
			}
		}
		
	
		JwtClaims claims = new JwtClaims();
		claims.setIssuer(getSoftwareId(softwareStatement));						// The software_id evaluated from the software statement from SSA
		claims.setAudience(getJSONStringValue(dataHolderOpenIDConfig, "issuer"));	// The value of the issuer obtained from oidc provider metadata
		claims.setExpirationTimeMinutesInTheFuture(10);
		claims.setGeneratedJwtId();
		claims.setIssuedAtToNow();
		claims.setNotBeforeMinutesInThePast(2);	
		
		claims.setClaim("software_statement",softwareStatement);
		
		JSONObject clientConfiguration = getJSONObject(inConfig, "client-configuration");
		claims.setClaim("token_endpoint_auth_signing_alg", getJSONStringValue(clientConfiguration, "token_endpoint_auth_signing_alg"));
		claims.setClaim("request_object_signing_alg", getJSONStringValue(clientConfiguration, "request_object_signing_alg"));
		claims.setClaim("token_endpoint_auth_method", getJSONStringValue(clientConfiguration, "token_endpoint_auth_method"));
		claims.setClaim("redirect_uris", getJSONArray(clientConfiguration, "redirect_uris"));
		claims.setClaim("grant_types", getJSONArray(clientConfiguration, "grant_types"));
		
		String defaultResponseType[] = new String[] {"code id_token"};
		claims.setClaim("response_types", defaultResponseType);
		
		claims.setClaim("id_token_signed_response_alg", getJSONStringValue(clientConfiguration, "id_token_signed_response_alg"));
		
		// sets the id_token_encrypted_response_alg and id_token_encrypted_response_enc
		String preferredIdTokenEncryptedResponseAlg = getJSONStringValue(clientConfiguration, "preferred_id_token_encrypted_response_alg");
		String dhSupportedIdTokenEncryptedResponseAlgArray[] = getJSONArray(dataHolderOpenIDConfig,"id_token_encryption_alg_values_supported");
		claims.setClaim("id_token_encrypted_response_alg", getDHSupportedAlg(preferredIdTokenEncryptedResponseAlg, dhSupportedIdTokenEncryptedResponseAlgArray, "id_token_encrypted_response_alg"));
		String preferredIdTokenEncryptedResponseEnc = getJSONStringValue(clientConfiguration, "preferred_id_token_encrypted_response_enc");
		String dhSupportedIdTokenEncryptedResponseEncArray[] = getJSONArray(dataHolderOpenIDConfig,"id_token_encryption_enc_values_supported");
		claims.setClaim("id_token_encrypted_response_enc", getDHSupportedAlg(preferredIdTokenEncryptedResponseEnc, dhSupportedIdTokenEncryptedResponseEncArray, "id_token_encrypted_response_enc"));
		
		
		// JARM parameters are added when JARM is enabled and the data holder supports it
		if (isEnableJARM)
		{			
			// Check if the data holder supports jarm
			String responseTypeArray[] = getJSONArray(dataHolderOpenIDConfig,"response_modes_supported");
			boolean isSupportJARM = false;
			if (responseTypeArray != null) {
				for(String responseType : responseTypeArray) {
					if (responseType.equals("jwt") || responseType.equals("fragment.jwt") || responseType.equals("query.jwt") || responseType.equals("form_post.jwt")) {
						isSupportJARM = true;
						break;
					}
				}
			}
			
			if (isSupportJARM) {
				// Overwrite the code id_token response type with code only
				String responseTypesCode[] = new String[] {"code"};
				claims.setClaim("response_types", responseTypesCode);
				
				claims.setClaim("authorization_signed_response_alg", getJSONStringValue(clientConfiguration, "authorization_signed_response_alg"));

								
				String dhSupportedAuthorizationEncryptedResponseAlgArray[] = getJSONArray(dataHolderOpenIDConfig,"authorization_encryption_alg_values_supported");
				// sets the authorization_encrypted_response_alg if applicable
				if (dhSupportedAuthorizationEncryptedResponseAlgArray != null && dhSupportedAuthorizationEncryptedResponseAlgArray.length != 0)
				{
					String preferredAuthorizationEncryptedResponseAlg = getJSONStringValue(clientConfiguration, "preferred_authorization_encrypted_response_alg");

					claims.setClaim("authorization_encrypted_response_alg", getDHSupportedAlg(preferredAuthorizationEncryptedResponseAlg, dhSupportedAuthorizationEncryptedResponseAlgArray, "authorization_encrypted_response_alg"));
				}

				// sets the authorization_encrypted_response_enc if applicable
				String dhSupportedAuthorizationEncryptedResponseEncArray[] = getJSONArray(dataHolderOpenIDConfig,"authorization_encryption_enc_values_supported");
				if (dhSupportedAuthorizationEncryptedResponseEncArray != null && dhSupportedAuthorizationEncryptedResponseEncArray.length > 0)
				{
					String preferredAuthorizationEncryptedResponseEnc = getJSONStringValue(clientConfiguration, "preferred_authorization_encrypted_response_enc");
					claims.setClaim("authorization_encrypted_response_enc", getDHSupportedAlg(preferredAuthorizationEncryptedResponseEnc, dhSupportedAuthorizationEncryptedResponseEncArray, "authorization_encrypted_response_enc"));
				}

			}
		}
		
		return claims;
		
	}
	
	/**
	 * This method will attempt to create a new registration.
	 * 
	 * @param currentDataHolder
	 * @param clientRegEndpoint
	 * @param requestJwt
	 * @return
	 * @throws DCRConfigException
	 * @throws DCRLogException
	 */
	private JSONObject createClient(DataHolder currentDataHolder, String clientRegEndpoint, String requestJwt) throws DCRConfigException, DCRLogException {
		Map<String,String> headers = new HashMap<String,String>();	
		headers.put("Content-Type", "application/jwt");
		
		HttpResponseObj clientRegistrationResponse;
		try {
			clientRegistrationResponse = MASSLClientUtils.executeHTTP(clientRegEndpoint,	"POST", headers, requestJwt, new String[] {"TLSv1.2", "TLSv1.1"}, keystore, keystorePassword, ignoreSSLErrors, 30000);		
		} catch (IOException | NoSuchAlgorithmException | UnrecoverableKeyException | KeyStoreException | KeyManagementException e) {
			throw new DCRLogException(String.format("Issue calling DCR client registration endpoint - %s. %s has been skipped.", e.getMessage(), currentDataHolder.getBrandId()));
		}

		return processResponse(currentDataHolder, clientRegistrationResponse, HttpStatus.SC_CREATED);
	}
	
	/**
	 * This method updates an existing registration. First it retrieves the access token from the data holder,
	 * then attempts to update the registration.
	 * 
	 * @param dh
	 * @param indirectClientRegEndpoint
	 * @param requestJwt
	 * @param clientId
	 * @param dataHolderOpenIDConfig
	 * @return
	 * @throws DCRConfigException
	 * @throws DCRLogException
	 */
	private JSONObject updateClient(DataHolder dh, String indirectClientRegEndpoint, String requestJwt, String clientId,
			JSONObject dataHolderOpenIDConfig) throws DCRConfigException, DCRLogException {
		String accessToken = getDataHolderAccessToken(dh, clientId, dataHolderOpenIDConfig);

		Map<String,String> headers = new HashMap<String,String>();	
		headers.put("Content-Type", "application/jwt");
		headers.put("Authorization", "Bearer " + accessToken );
		
		HttpResponseObj clientRegistrationResponse;
		try {
			clientRegistrationResponse = MASSLClientUtils.executeHTTP(indirectClientRegEndpoint + "/" + clientId,	"PUT", headers, requestJwt, new String[] {"TLSv1.2", "TLSv1.1"}, keystore, keystorePassword, ignoreSSLErrors, 30000);		
		} catch (IOException | NoSuchAlgorithmException | UnrecoverableKeyException | KeyStoreException | KeyManagementException e) {
			throw new DCRLogException(String.format("Issue calling DCR client registration endpoint - %s. %s has been skipped.", e.getMessage(), dh.getBrandId()));
		}

		return processResponse(dh, clientRegistrationResponse, HttpStatus.SC_OK);
	}

	/**
	 * Processes the expected response from either a create or update DCR request. 
	 * 
	 * @param dh
	 * @param clientRegistrationResponse
	 * @param expectedStatusCode
	 * @return
	 * @throws DCRConfigException
	 * @throws DCRLogException
	 */
	private JSONObject processResponse(DataHolder dh, HttpResponseObj clientRegistrationResponse,
			int expectedStatusCode) throws DCRConfigException, DCRLogException {
		JSONObject postRegistrationDHdata = new JSONObject();
		
		if (clientRegistrationResponse.getStatusCode() == expectedStatusCode) {	

			putValue(postRegistrationDHdata, "status", "active");
			putValue(postRegistrationDHdata, "status-statuscode", "");			
			putValue(postRegistrationDHdata, "status-error", "");
			putValue(postRegistrationDHdata, "status-error-description", "");

			try {
				JSONObject successObject = new JSONObject(clientRegistrationResponse.getResponseBody());
				putValue(postRegistrationDHdata, "client_id",  getJSONStringValue(successObject, "client_id"));
				putValue(postRegistrationDHdata, "client_name",  getJSONStringValue(successObject, "client_name"));
			} catch(JSONException e) {
				LOGGER.error("Unable to create JSON object from response", e);
				throw new DCRLogException(String.format("Registration for %s returned the expected response code of %s. However, the client id or name can not be retrieved: %s " , dh.getBrandId(), clientRegistrationResponse.getStatusCode(),  e.getMessage()));				
			}
			
		} else {
							
			putValue(postRegistrationDHdata, "status", "failed");
			putValue(postRegistrationDHdata, "status-statuscode", clientRegistrationResponse.getStatusCode());
			
			if (!StringUtils.isEmpty(clientRegistrationResponse.getResponseBody())) {
				try {
					JSONObject errorObject = new JSONObject(clientRegistrationResponse.getResponseBody());									
					putValue(postRegistrationDHdata, "status-error",  getJSONStringValue(errorObject, "error"));
					putValue(postRegistrationDHdata, "status-error-description",  getJSONStringValue(errorObject, "error_description"));		
				} catch (JSONException e) { 
					LOGGER.error("Unable to create JSON object from response", e); 
					LOGGER.error(e.getMessage());
					throw new DCRLogException(String.format("Registration for %s returned an unexpected response code of %s. Unable to retrieve the response error or error_description.", dh.getBrandId(), clientRegistrationResponse.getStatusCode()));
				}
			}
		}
		
		return postRegistrationDHdata;
	}


	/**
	 * This method will retrieve an access token from the data holder and return it to be used to call the update endpoint.
	 * 
	 * @param currentDataHolder
	 * @param clientId
	 * @param openidConfiguration
	 * @return
	 * @throws DCRConfigException
	 */
	private String getDataHolderAccessToken(DataHolder currentDataHolder, String clientId, JSONObject openidConfiguration) throws DCRConfigException {
		
		String tokenEndpoint = getJSONStringValue(openidConfiguration, "token_endpoint");
		String dhIssuer = getJSONStringValue(openidConfiguration, "issuer");
		
		JwtClaims claims = new JwtClaims();
		
		claims.setExpirationTimeMinutesInTheFuture(2);
		claims.setGeneratedJwtId();
		claims.setIssuedAtToNow();
		claims.setNotBeforeMinutesInThePast(2);
		claims.setIssuer(clientId);					// The client id issued during DCR
		claims.setSubject(clientId);				// The sub value is the same as the issuer
		claims.setAudience(getClientAssertionAudiences(dhIssuer, tokenEndpoint));
		
		String clientAssertion;
		try {
			clientAssertion = DCRRequestCreator.createRequestJWT(claims, this.signingKid, this.signingPrivateKey);
			if (clientAssertion == null) {
				throw new DCRConfigException("Client assertion is null");
			}
		} catch (JoseException | DCRConfigException e) {
			throw new DCRConfigException("Unable to generate client authentication assertion", e);
		}
		
		Map<String,String> parameters = new HashMap<String,String>();
		parameters.put("client_id", clientId);
		parameters.put("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer");
		parameters.put("grant_type", "client_credentials");
		parameters.put("scope", "cdr:registration");
		parameters.put("client_assertion", clientAssertion);

		tokenEndpoint = getDirectEndpoint(currentDataHolder, tokenEndpoint);
		
		LOGGER.debug(String.format("Obtaining access token from %s token endpoint, using a client assertion", tokenEndpoint));
		
		HttpResponseObj tokenResponse;
		try {
			tokenResponse = MASSLClientUtils.executeHTTP(tokenEndpoint,	"POST", null, parameters, new String[] {"TLSv1.2", "TLSv1.1"}, keystore, keystorePassword, ignoreSSLErrors, 30000);
			if (tokenResponse == null || tokenResponse.getResponseBody() == null) throw new Exception("tokenResponse is null");
			if (tokenResponse.getStatusCode() != HttpStatus.SC_OK) throw new Exception("tokenResponse bad status code: " + tokenResponse.getStatusCode());
		} catch (Exception e) {
			throw new DCRConfigException("Unable to obtain access_token from client assertion", e);
		}
	
		JSONObject accessTokenResponse;
		try {
			accessTokenResponse = new JSONObject(tokenResponse.getResponseBody());
		} catch (Exception e) {
			throw new DCRConfigException("Could not convert access token response to JSON", e);
		}
		
		return getJSONStringValue(accessTokenResponse, "access_token");
		
	}

	/**
	 * Returns a list of valid audiences to be used for the client assertion.
	 * 
	 * @param discoveryIssuer
	 * @param tokenEndpoint
	 * @return
	 */
	private  List<String> getClientAssertionAudiences(String discoveryIssuer, String tokenEndpoint) {
		
		Set<String> audiences = new HashSet<String>();
		
		audiences.add(discoveryIssuer);		// the issuer in the metadata of the data holder
		
		if (tokenEndpoint != null) {
			audiences.add(tokenEndpoint);	// the token endpoint in the metadata of the data holder
		}
		
		List<String> returnArray = new ArrayList<String>(2);
		for (String audience: audiences) {
			returnArray.add(audience);
		}
		return returnArray;
	}

	/**
	 * Rewrites the endpoint against the data holder's local base URL override, if any.
	 * 
	 * @param currentDataHolder
	 * @param endpoint
	 * @return
	 */
	private  String getDirectEndpoint(DataHolder currentDataHolder, String endpoint) {
		
		String baseUriOverride = currentDataHolder.getLocalBaseUrl();	
		
		return DCRConfigUtils.getConfidentialEndpoint(endpoint, baseUriOverride);
		
	}
}
