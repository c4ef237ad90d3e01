/*
 * Talks to a CDR register to fetch data holder brands and read fields from them.
 * getCDRRegisterAccessToken signs a short-lived client assertion with the configured private key
 * and exchanges it for an access token; getCDRBrandList uses a fresh token to GET the brand list
 * of one sector. getAllSectorsBrandData gathers those lists into one JSONObject keyed by sector,
 * and the four FromStoredBrandData methods search that object by brand id without further network
 * calls, so it must be built first and passed in. Configuration is fixed in final fields at
 * construction, and most failures surface as DCRConfigException.
 */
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpStatus;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.lang.JoseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterUtil {

  private static final Log LOGGER = LogFactory.getLog(RegisterUtil.class);

  /**
   * Base URL to which "/<sector>/data-holders/brands" is appended; the second constructor derives
   * it with DCRConfigUtils.getConfidentialEndpoint from the mTLS base URL plus SSA context path
   * and the override.
   */
  private final String cdrRegisterSSABaseUrl;

  private final String softwareId;
  private final String brandsXVHeaderValue;
  private final KeyStore keystore;
  /**
   * Sent as the page-size query parameter only when positive; because a multi-page response is
   * rejected, it must be large enough to hold every brand of a sector.
   */
  private final int brandsPageSize;
  private final String keystorePassword;
  private final boolean ignoreSSLErrors;
  /**
   * Used both as the audience of the client assertion, exactly as configured, and, after passing
   * through getConfidentialEndpoint with the override, as the token request target.
   */
  private final String cdrRegisterTokenEndpoint;
  private final PrivateKey signingPrivateKey;
  private final String signingKid;
  private final String cdrRegisterBaseUrlOverride;
  private final String cfgRegisterReadScope;


  /**
   * Takes every endpoint already resolved, so it makes no network call; its argument order differs
   * from the other constructor.
   */
  public RegisterUtil(final boolean ignoreSSLErrors, final String cdrRegisterSSABaseUrl,
                      final KeyStore keystore, final String keystorePassword,
                      final PrivateKey privateKey, final String signingKid, final String cfgRegisterReadScope,
                      final String cdrRegisterTokenEndpoint, final String brandsXVHeaderValue,
                      final String softwareId, final String cdrRegisterBaseUrlOverride,
                      final int brandsPageSize) {
    this.ignoreSSLErrors = ignoreSSLErrors;
    this.keystore = keystore;
    this.keystorePassword = keystorePassword;
    this.signingKid = signingKid;
    this.cfgRegisterReadScope = cfgRegisterReadScope;
    this.brandsXVHeaderValue = brandsXVHeaderValue;
    this.signingPrivateKey = privateKey;
    this.cdrRegisterTokenEndpoint = cdrRegisterTokenEndpoint;
    this.cdrRegisterSSABaseUrl = cdrRegisterSSABaseUrl;
    this.softwareId = softwareId;
    this.cdrRegisterBaseUrlOverride = cdrRegisterBaseUrlOverride;
    this.brandsPageSize = brandsPageSize;
  }

  /**
   * Resolves endpoints during construction: it reads the OpenID configuration at
   * cdrRegisterBaseUrl + idpContextPath and keeps its token_endpoint, which is null when the
   * document has no string member of that name.
   */
  public RegisterUtil(final String cdrRegisterBaseUrl, final KeyStore keystore,
      final String keystorePassword, final PrivateKey privateKey, final String signingKid,
      final String cfgRegisterReadScope, final String brandsXVHeaderValue, final String idpContextPath,
      final String cdrRegisterBaseUrlMtls, final String cdrRegisterBaseUrlOverride,
      final String ssaContextPath, final boolean ignoreSSLErrors, final String softwareId,
      final int brandsPageSize) throws DCRConfigException {

    this.ignoreSSLErrors = ignoreSSLErrors;

    this.keystore = keystore;
    this.keystorePassword = keystorePassword;
    this.signingKid = signingKid;
    this.cfgRegisterReadScope = cfgRegisterReadScope;
    this.brandsXVHeaderValue = brandsXVHeaderValue;
    this.signingPrivateKey = privateKey;
    // Assigned before the endpoint lookups below, which read this field, as they read
    // ignoreSSLErrors.
    this.cdrRegisterBaseUrlOverride = cdrRegisterBaseUrlOverride;

    final JSONObject openidConfiguration = DCRConfigUtils
        .getWellknownConfigObject(cdrRegisterBaseUrl + idpContextPath, this.ignoreSSLErrors);
    this.cdrRegisterTokenEndpoint = getJSONStringValue(openidConfiguration, "token_endpoint");
    this.cdrRegisterSSABaseUrl = DCRConfigUtils
        .getConfidentialEndpoint(cdrRegisterBaseUrlMtls + ssaContextPath, this.cdrRegisterBaseUrlOverride);
    this.softwareId = softwareId;
    this.brandsPageSize = brandsPageSize;
  }

  /**
   * Each call requests a new access token first, so fetching brands for n sectors makes 2n HTTP
   * calls.
   */
  public JSONArray getCDRBrandList(final String sector) throws DCRConfigException {

    final String accessToken = getCDRRegisterAccessToken();

    final Map<String, String> headers = new HashMap<>();
    headers.put("Content-Type", "application/json");
    headers.put("Authorization", "Bearer " + accessToken);
    headers.put("x-v", brandsXVHeaderValue);

    final StringBuffer brandEndpoint = new StringBuffer();
    // Example: base URL "<ssa-base>", sector "banking" and brandsPageSize 25 give
    // "<ssa-base>/banking/data-holders/brands?page-size=25"; with brandsPageSize 0 the query
    // string is omitted.
    brandEndpoint.append(String.format("%s/%s/data-holders/brands",cdrRegisterSSABaseUrl,sector));
    if (brandsPageSize > 0) {
      brandEndpoint.append("?page-size=").append(brandsPageSize);
    }

    HttpResponseObj brandResponse;
    try {
      // GET with an empty body, offering TLSv1.2 and TLSv1.1 and using the configured keystore and
      // password for the connection.
      brandResponse =
              MASSLClientUtils.executeHTTP(
              brandEndpoint.toString(),
              "GET",
              headers,
              "",
              new String[] {"TLSv1.2", "TLSv1.1"},
              keystore,
              keystorePassword,
              ignoreSSLErrors, 30000);

    } catch (IOException | NoSuchAlgorithmException | UnrecoverableKeyException
        | KeyStoreException | KeyManagementException e) {
      throw new DCRConfigException("Unable to download software_statement from register", e);
    }

    // Any status other than 200, including other 2xx codes, is treated as a failure.
    if (brandResponse.getStatusCode() != HttpStatus.SC_OK) {
      throw new DCRConfigException("Unable to read brands from registry. brandResponse bad status code: " + brandResponse.getStatusCode());
    }

    String responseBody = brandResponse.getResponseBody();
    // DCRConfigExceptions thrown inside this try pass straight through, since the catch only takes
    // JSONException; a missing "meta" object or totalPages field raises JSONException and is
    // wrapped below.
    try {
      JSONObject responseJSON = new JSONObject(responseBody);
      if (responseJSON.has("data")) {
        JSONArray jsonArray = responseJSON.getJSONArray("data");
        // An empty data array is an error rather than an empty result.
        if (jsonArray.length() == 0) {
          throw new DCRConfigException("No brands in data returned from registry.");
        }
        int totalPages = responseJSON.getJSONObject("meta").getInt("totalPages");
        // Only a single page is accepted: if meta reports totalPages 3, the call fails and
        // brandsPageSize must be raised to at least totalRecords.
        if (totalPages > 1) {
          int totalRecords = responseJSON.getJSONObject("meta").getInt("totalRecords");
          throw new DCRConfigException("Brands response contained multiple pages of data.  Please adjust page-size accordingly to return all brands in a single page.  totalPages: " + totalPages + "  totalRecords: " + totalRecords+ "  brandsPageSize: " + brandsPageSize);
        }
        return jsonArray;
      } else {
        throw new DCRConfigException("Could not load data holder brands, response 'data' does not exist in response.");
      }
    } catch (JSONException e) {
      throw new DCRConfigException("Could not load data holder brands", e);
    }
  }

  /**
   * The assertion is valid from two minutes before now until two minutes after, carries a newly
   * generated jti so every assertion differs, and uses softwareId as issuer, subject and
   * client_id.
   */
  public String getCDRRegisterAccessToken() throws DCRConfigException {

    final JwtClaims claims = new JwtClaims();
    claims.setExpirationTimeMinutesInTheFuture(2);
    claims.setGeneratedJwtId();
    claims.setIssuedAtToNow();
    claims.setNotBeforeMinutesInThePast(2);
    claims.setIssuer(softwareId);
    claims.setSubject(softwareId);
    claims.setAudience(cdrRegisterTokenEndpoint);
    claims.setClaim("client_id", softwareId);

    String clientAssertion = null;
    try {
      clientAssertion =
          DCRRequestCreator.createRequestJWT(claims, signingKid, signingPrivateKey);
      // Thrown inside the try, so the catch below wraps it again and callers see "Unable to
      // generate client authentication assertion" with this as cause.
      if (clientAssertion == null) {
        throw new DCRConfigException("Client assertion is null");
      }
    } catch (final JoseException | DCRConfigException e) {
      throw new DCRConfigException("Unable to generate client authentication assertion", e);
    }

    // Form parameters of a client_credentials grant authenticated with a JWT-bearer client
    // assertion, asking for the configured register read scope.
    final Map<String, String> parameters = new HashMap<>();
    parameters.put("client_id", softwareId);
    parameters.put("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer");
    parameters.put("grant_type", "client_credentials");
    parameters.put("client_assertion", clientAssertion);
    parameters.put("scope", cfgRegisterReadScope);

    HttpResponseObj tokenResponse;
    try {
      tokenResponse =
          MASSLClientUtils.executeHTTP(
              DCRConfigUtils.getConfidentialEndpoint(cdrRegisterTokenEndpoint, cdrRegisterBaseUrlOverride),
              "POST",
              null,
              parameters,
              new String[] {"TLSv1.2", "TLSv1.1"},
              keystore,
              keystorePassword,
              ignoreSSLErrors, 30000);
      // These two checks throw DCRConfigException inside the try; the catch covers only I/O and
      // key or TLS exceptions, so they propagate unwrapped.
      if (tokenResponse == null || tokenResponse.getResponseBody() == null) {
        throw new DCRConfigException("Unable to obtain access_token from client assertion. tokenResponse is null");
      }
      if (tokenResponse.getStatusCode() != HttpStatus.SC_OK) {
        throw new DCRConfigException("Unable to obtain access_token from client assertion. tokenResponse bad status code: " + tokenResponse.getStatusCode());
      }
    } catch (UnrecoverableKeyException | KeyManagementException | KeyStoreException
        | NoSuchAlgorithmException | IOException e) {
      throw new DCRConfigException("Unable to obtain access_token from client assertion", e);
    }

    JSONObject accessTokenResponse;
    try {
      accessTokenResponse = new JSONObject(tokenResponse.getResponseBody());
    } catch (JSONException e) {
      throw new DCRConfigException("Could not convert access token response to JSON", e);
    }

    // Returns null rather than throwing when the response has no string access_token.
    return getJSONStringValue(accessTokenResponse, "access_token");
  }

  /**
   * Convenience method which retrieves a value of specified member as string. If the specified
   * member does not exist or the member cannot be parsed as string, the return value will be null.
   *
   * @param jsonObj JSON object
   * @param member Member name
   * @return The value of specified member as string or null if not found.
   */
  private static String getJSONStringValue(final JSONObject jsonObj, final String member) {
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
   * Sectors are collected in a set first, so several data holders in one sector cost one brand
   * request; an empty list returns an empty object with no network call, and a failure in any
   * sector aborts the whole call.
   */
  public JSONObject getAllSectorsBrandData(final List<DataHolder> dataHoldersToRegisterWith)
          throws DCRConfigException, JSONException {
    JSONObject allSectorsBrandData = new JSONObject();
    Set<String> sectorsNeeded = new HashSet<>();
    for(DataHolder dh : dataHoldersToRegisterWith) {
      sectorsNeeded.add(dh.getSector());
    }
    for(String sector : sectorsNeeded) {
      allSectorsBrandData.put(sector,getCDRBrandList(sector));
    }
    return allSectorsBrandData;
  }

  /**
   * Returns the status of the first brand in the holder's sector whose dataHolderBrandId equals
   * the holder's brand id ignoring case and which has a status; only "ACTIVE" in any case gives
   * true, so "Inactive" gives false.
   */
  public boolean getCDRBrandStatusFromStoredBrandData(final DataHolder dataHolder,
                                                      final JSONObject allSectorsBrandData)
          throws DCRConfigException, JSONException {
    if (allSectorsBrandData.has(dataHolder.getSector())){
      JSONArray currentSector = allSectorsBrandData.getJSONArray(dataHolder.getSector());
      for (int count = 0; count < currentSector.length(); count++) {
        JSONObject currentBrand = currentSector.getJSONObject(count);
        if (currentBrand.has("dataHolderBrandId")) {
          String dataHolderBrandIdFromRegister = currentBrand.getString("dataHolderBrandId");
          // A matching entry without status is skipped and the search continues, ending in the
          // not-found exception if no other entry qualifies.
          if (dataHolder.getBrandId().equalsIgnoreCase(dataHolderBrandIdFromRegister) && currentBrand.has("status")) {
            return ("ACTIVE".equalsIgnoreCase(currentBrand.getString("status")));
          }
        }
      }
      // Reached when no entry matched; a missing sector takes the else branch, which logs a
      // different message but throws the same text.
      LOGGER.error(String.format("Unable to find brand data for brand id %s in stored brand data. %s has been skipped.",dataHolder.getBrandId(),dataHolder.getBrandId()));
      throw new DCRConfigException(String.format("Brand data could not be found for %s. %s has been skipped.", dataHolder.getBrandId(), dataHolder.getBrandId()));
    } else {
      LOGGER.error(String.format("Unable to find brand data for sector %s in stored brand data. %s has been skipped.",dataHolder.getSector(),dataHolder.getBrandId()));
      throw new DCRConfigException(String.format("Brand data could not be found for %s. %s has been skipped.", dataHolder.getBrandId(), dataHolder.getBrandId()));
    }
  }

  /**
   * Same search as the status lookup, returning the brand's own logoUri; a matching entry without
   * logoUri counts as not found.
   */
  public String getCDRLogoUriFromStoredBrandData(final DataHolder dataHolder,
                                                 final JSONObject allSectorsBrandData)
          throws DCRConfigException, JSONException {
    if (allSectorsBrandData.has(dataHolder.getSector())){
      JSONArray currentSector = allSectorsBrandData.getJSONArray(dataHolder.getSector());
      for (int count = 0; count < currentSector.length(); count++) {
        JSONObject currentBrand = currentSector.getJSONObject(count);
        if (currentBrand.has("dataHolderBrandId")) {
          String dataHolderBrandIdFromRegister = currentBrand.getString("dataHolderBrandId");
          if (dataHolder.getBrandId().equalsIgnoreCase(dataHolderBrandIdFromRegister) && currentBrand.has("logoUri")) {
            return currentBrand.getString("logoUri");
          }
        }
      }
      LOGGER.error(String.format("Unable to find brand data for brand id %s in stored brand data. %s has been skipped.",dataHolder.getBrandId(),dataHolder.getBrandId()));
      throw new DCRConfigException(String.format("Brand data could not be found for %s. %s has been skipped.", dataHolder.getBrandId(), dataHolder.getBrandId()));
    } else {
      LOGGER.error(String.format("Unable to find brand data for sector %s in stored brand data. %s has been skipped.",dataHolder.getSector(),dataHolder.getBrandId()));
      throw new DCRConfigException(String.format("Brand data could not be found for %s. %s has been skipped.", dataHolder.getBrandId(), dataHolder.getBrandId()));
    }
  }


  /**
   * Returns jwksEndpoint only when authDetails holds exactly one entry that has it; with zero or
   * several entries the search goes on and ends in the exception.
   */
  public String getCDRJwksEndpointFromStoredBrandData(final DataHolder dataHolder,
                                                               final JSONObject allSectorsBrandData)
          throws DCRConfigException, JSONException {
    if (allSectorsBrandData.has(dataHolder.getSector())){
      JSONArray currentSector = allSectorsBrandData.getJSONArray(dataHolder.getSector());
      for (int count = 0; count < currentSector.length(); count++) {
        JSONObject currentBrand = currentSector.getJSONObject(count);
        if (currentBrand.has("dataHolderBrandId")) {
          String dataHolderBrandIdFromRegister = currentBrand.getString("dataHolderBrandId");
          if (dataHolder.getBrandId().equalsIgnoreCase(dataHolderBrandIdFromRegister) && currentBrand.has("authDetails")) {
            JSONArray authDetailsArray = currentBrand.getJSONArray("authDetails");
            if (authDetailsArray.length() == 1) {
              JSONObject firstAuthDetailsObject = authDetailsArray.getJSONObject(0);
              if (firstAuthDetailsObject.has("jwksEndpoint")) {
                return firstAuthDetailsObject.getString("jwksEndpoint");
              }
            }
          }
        }
      }
      LOGGER.error(String.format("Unable to find brand data for brand id %s in stored brand data. %s has been skipped.",dataHolder.getBrandId(),dataHolder.getBrandId()));
      throw new DCRConfigException(String.format("Brand data could not be found for %s. %s has been skipped.", dataHolder.getBrandId(), dataHolder.getBrandId()));
    } else {
      LOGGER.error(String.format("Unable to find brand data for sector %s in stored brand data. %s has been skipped.",dataHolder.getSector(),dataHolder.getBrandId()));
      throw new DCRConfigException(String.format("Brand data could not be found for %s. %s has been skipped.", dataHolder.getBrandId(), dataHolder.getBrandId()));
    }
  }

  /**
   * Same search, but reads logoUri from the nested legalEntity object instead of the brand's own
   * logoUri.
   */
  public String getCDRLegalEntityLogoUriFromStoredBrandData(final DataHolder dataHolder,
                                                            final JSONObject allSectorsBrandData)
          throws DCRConfigException, JSONException {
    if (allSectorsBrandData.has(dataHolder.getSector())){
      JSONArray currentSector = allSectorsBrandData.getJSONArray(dataHolder.getSector());
      for (int count = 0; count < currentSector.length(); count++) {
        JSONObject currentBrand = currentSector.getJSONObject(count);
        if (currentBrand.has("dataHolderBrandId")) {
          String dataHolderBrandIdFromRegister = currentBrand.getString("dataHolderBrandId");
          if (dataHolder.getBrandId().equalsIgnoreCase(dataHolderBrandIdFromRegister) && currentBrand.has("legalEntity")) {
            // If legalEntity is not a JSON object, getJSONObject throws JSONException, which
            // propagates to the caller.
            JSONObject legalEntityJsonObject = currentBrand.getJSONObject("legalEntity");
            if (legalEntityJsonObject.has("logoUri")) {
              return legalEntityJsonObject.getString("logoUri");
            }
          }
        }
      }
      LOGGER.error(String.format("Unable to find brand data for brand id %s in stored brand data. %s has been skipped.",dataHolder.getBrandId(),dataHolder.getBrandId()));
      throw new DCRConfigException(String.format("Brand data could not be found for %s. %s has been skipped.", dataHolder.getBrandId(), dataHolder.getBrandId()));
    } else {
      LOGGER.error(String.format("Unable to find brand data for sector %s in stored brand data. %s has been skipped.",dataHolder.getSector(),dataHolder.getBrandId()));
      throw new DCRConfigException(String.format("Brand data could not be found for %s. %s has been skipped.", dataHolder.getBrandId(), dataHolder.getBrandId()));
    }
  }

}
