/*
 * Runs the relying-party side of an OpenID Connect authorization code flow: it loads and caches
 * the provider's discovery document, pushes a signed request object to the pushed authorization
 * request endpoint to build the browser redirect, and later exchanges the returned code for
 * tokens. The discovery JSON is the shared input that supplies the issuer, endpoints and JWKS
 * location to every other step. The client authenticates with a signed JWT assertion made from the
 * stored private credential, using the alias as key id, and the token and PAR posts use the stored
 * keystore for mutual TLS. Callers first get the discovery object, then call getPARRedirectUrl,
 * then call processCodeExchange with the same discovery object and the nonce they placed in the
 * request object.
 */
package com.teltatec.ps.connectid.rp.pf.utils;

import com.teltatec.ps.connectid.rp.pf.ConnectIDException;
import com.teltatec.ps.connectid.rp.pf.Constants;
import com.teltatec.ps.connectid.rp.pf.model.DiscoveryEndpointCachedItem;
import com.teltatec.ps.cdr.data.in.pf.utils.http.JwksHandler;
import com.teltatec.ps.connectid.pds.utilities.HttpResponseObj;
import com.teltatec.ps.connectid.pds.utilities.MASSLClientUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.x500.X500PrivateCredential;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpStatus;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.lang.JoseException;
import org.json.JSONException;
import org.json.JSONObject;

public class OIDCHelper {
  private static final Log LOGGER = LogFactory.getLog(OIDCHelper.class);

  /**
   * One JWT builder shared by the request-object signing and the client-assertion signing.
   */
  private final JwtUtilities jwtUtils = new JwtUtilities();
  private final String clientId;
  /**
   * Client keystore for the mutual-TLS POSTs to the token and PAR endpoints, opened with
   * Constants.DEFAULT_KEYSTOREKEY; the discovery GET does not pass it.
   */
  private final KeyStore masslNetworkKeystore;
  private final X500PrivateCredential signingPrivateCredential;
  /**
   * Sent as the key id of every JWT this class signs, so it must match the key id the provider
   * holds for this client.
   */
  private final String signingCertificateAlias;
  /**
   * Passed on to every HTTP call and to the JWKS fetch used for id_token verification.
   */
  private final Boolean isIgnoreSSL;

	/**
	 * OIDC Helper Constructor
	 * 
	 * @param clientId
	 * @param masslNetworkKeystore
	 * @param isIgnoreSSL
	 */
  public OIDCHelper(String clientId, KeyStore masslNetworkKeystore, X500PrivateCredential signingPrivateCredential,
      String signingCertificateAlias, Boolean isIgnoreSSL) {
    this.clientId = clientId;
    this.masslNetworkKeystore = masslNetworkKeystore;
    this.signingPrivateCredential = signingPrivateCredential;
    this.signingCertificateAlias = signingCertificateAlias;
    this.isIgnoreSSL = isIgnoreSSL;
  }

	/**
	 * Process the Authorization Code Exchange
	 * 
	 * @param wellKnownDiscoveryJSON
	 * @param codeVerifier
	 * @param redirectUri
	 * @param code
	 * @param expectedNonce
	 * @return
	 * @throws ConnectIDException
	 */
  public Map<String, Object> processCodeExchange(JSONObject wellKnownDiscoveryJSON, String codeVerifier, String redirectUri, String code, String expectedNonce) throws ConnectIDException {
    LOGGER.debug("OIDC Code Returned");
    // Token call first; it throws unless the endpoint answers 200, so parsing below only runs on a
    // success body.
    HttpResponseObj responseObj = callTokenEndpoint(wellKnownDiscoveryJSON, codeVerifier, redirectUri, code);
    JSONObject jsonRespObj;
    try {
      jsonRespObj = new JSONObject(responseObj.getResponseBody());
    } catch (JSONException e) {
      throw new ConnectIDException("Unable to parse json response", e);
    }
    // org.json getString throws an unchecked JSONException if id_token is missing; this is outside
    // the try, so it is not wrapped in ConnectIDException.
    String idToken = jsonRespObj.getString("id_token");
    // The signature, issuer, audience and expiry are checked before the payload is decoded and
    // trusted for the nonce comparison.
    verifyIdToken(wellKnownDiscoveryJSON, idToken);
    JSONObject idTokenObject = getJSONObjectFromJWT(idToken);
    // compareNonce returns false for an empty expected nonce, an undecodable payload, or a missing
    // or different nonce claim, so each of these aborts the exchange.
    if (!compareNonce(expectedNonce, idTokenObject)) {
      throw new ConnectIDException("Invalid nonce value in id_token");
    }
    String accessToken = jsonRespObj.getString("access_token");
    Map<String, Object> responseMap = new HashMap<>();
    // The issuer comes from the discovery document, not from the token, but verifyIdToken has
    // already required the token's iss to equal it.
    responseMap.put("issuer", wellKnownDiscoveryJSON.getString("issuer"));
    responseMap.put("access_token", accessToken);
    responseMap.put("id_token", idToken);
    return responseMap;
  }

	/**
	 * Check the ID token's signature against the IdP's JWKS, and its issuer, audience and expiry
	 * 
	 * @param wellKnownDiscoveryJSON
	 * @param idToken
	 * @throws ConnectIDException
	 */
  private void verifyIdToken(JSONObject wellKnownDiscoveryJSON, String idToken) throws ConnectIDException {
    // The validated claims are discarded; success is shown only by no exception being thrown.
    try {
      // Keys are resolved from the discovery jwks_uri; the token must carry exp, its iss must
      // equal the discovery issuer and its aud must contain this client id.
      new JwtConsumerBuilder().setVerificationKeyResolver(
              new JwksHandler(wellKnownDiscoveryJSON.getString("jwks_uri"), this.isIgnoreSSL).createVerificationKeyResolver())
          .setExpectedIssuer(wellKnownDiscoveryJSON.getString("issuer")).setExpectedAudience(this.clientId)
          .setRequireExpirationTime().build().processToClaims(idToken);
    } catch (JSONException | InvalidJwtException e) {
      throw new ConnectIDException("Invalid id_token", e);
    }
  }

	/**
	 * Call the Token Endpoint
	 * 
	 * @param wellKnownDiscoveryJSON
	 * @param codeVerifier
	 * @param redirectUri
	 * @param code
	 * @return
	 * @throws ConnectIDException
	 */
  private HttpResponseObj callTokenEndpoint(JSONObject wellKnownDiscoveryJSON, String codeVerifier, String redirectUri, String code) throws ConnectIDException {
    Map<String, String> headers = new HashMap<>();
    headers.put("Content-Type", "application/x-www-form-urlencoded");
    headers.put("Accept", "application/json");
    // The assertion's audience is the discovery issuer, matching what getClientAssertion and the
    // PAR path use.
    String clientAssertionJwt = getClientAssertion(clientId, wellKnownDiscoveryJSON.getString("issuer"));
    Map<String, String> requestParameters = new HashMap<>();
    requestParameters.put("code", code);
    requestParameters.put("client_id", clientId);
    requestParameters.put("grant_type", "authorization_code");
    requestParameters.put("redirect_uri", redirectUri);
    requestParameters.put("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer");
    requestParameters.put("client_assertion", clientAssertionJwt);
    // PKCE verifier; it must be the value whose challenge went into the original authorization
    // request.
    requestParameters.put("code_verifier", codeVerifier);
    HttpResponseObj tokenRespObj;
    try {
      String tokenEndpoint = wellKnownDiscoveryJSON.getString("token_endpoint");
      // Form parameters go over mutual TLS limited to TLS 1.2 and 1.1 with the client keystore.
      tokenRespObj = MASSLClientUtils.executeHTTP(tokenEndpoint, "POST", null, requestParameters, new String[] { "TLSv1.2", "TLSv1.1" }, this.masslNetworkKeystore, Constants.DEFAULT_KEYSTOREKEY, this.isIgnoreSSL, 30000);
    } catch (IOException | KeyManagementException | KeyStoreException | UnrecoverableKeyException | NoSuchAlgorithmException e) {
      throw new ConnectIDException("Unexpected error occurred when processing code exchange", e);
    }
    // Only 200 counts as success; any other status, including a provider error body, becomes a
    // ConnectIDException.
    if (tokenRespObj.getStatusCode() != HttpStatus.SC_OK) {
      throw new ConnectIDException("Could not exchange code for access token - invalid status code: " + tokenRespObj.getStatusCode());
    }
    return tokenRespObj;
  }

	/**
	 * Get the Discovery Endpoint
	 * 
	 * @param cachedDiscoveryObjects
	 * @param discoveryEndpoint
	 * @param discoveryObjectCacheSeconds
	 * @return
	 * @throws ConnectIDException
	 */
	public JSONObject getDiscoveryEndpoint(Map<String, DiscoveryEndpointCachedItem> cachedDiscoveryObjects, String discoveryEndpoint, Integer discoveryObjectCacheSeconds) throws ConnectIDException {
		// An empty or missing endpoint returns null instead of throwing, so callers must check for
		// null.
		if (discoveryEndpoint == null || discoveryEndpoint.isEmpty()) {
			LOGGER.error("Discovery endpoint could not be resolved for this request");
			return null;
		}
		DiscoveryEndpointCachedItem cachedDiscoveryObject;
		// The cache is keyed by the endpoint URL; an expired entry falls through and is refetched,
		// then replaced at the put below.
		if (cachedDiscoveryObjects.containsKey(discoveryEndpoint)) {
			cachedDiscoveryObject = cachedDiscoveryObjects.get(discoveryEndpoint);
			if (!cachedDiscoveryObject.isExpired()) {
				return cachedDiscoveryObject.getDiscoveryObject();
			}
		}
		HttpResponseObj response = callGET(discoveryEndpoint);
		// A body that is not JSON throws an unchecked JSONException, and nothing is cached in that
		// case.
		JSONObject discoveryObject = new JSONObject(response.getResponseBody());
		cachedDiscoveryObjects.put(discoveryEndpoint, new DiscoveryEndpointCachedItem(discoveryObjectCacheSeconds, discoveryObject));
		return discoveryObject;
	}

	/**
	 * Call GET Method
	 * 
	 * @param endpoint
	 * @return
	 * @throws ConnectIDException
	 */
  private HttpResponseObj callGET(String endpoint) throws ConnectIDException {
    Map<String, String> headers = new HashMap<>();
    HttpResponseObj response;
    try {
      // Plain GET with empty headers and body and no client keystore argument, unlike the
      // mutual-TLS POSTs.
      response = MASSLClientUtils.executeHTTP(endpoint, "GET", headers, "", null, this.isIgnoreSSL, 30000);
    } catch (UnrecoverableKeyException | KeyManagementException | NoSuchAlgorithmException | KeyStoreException | IOException e) {
      throw new ConnectIDException("Unable to call the endpoint: " + endpoint, e);
    }
    if (response == null) {
      throw new ConnectIDException("The endpoint returned a null value: " + endpoint);
    }
    // Anything other than 200 is rejected, so only successful discovery bodies reach the cache.
    if (response.getStatusCode() != HttpStatus.SC_OK) {
      throw new ConnectIDException(String.format("The Discovery endpoint %s returned an invalid status code: %s", endpoint, response.getStatusCode()));
    }
    return response;
  }

	/**
	 * Get the Pushed Authorization Request Endpoint Redirect URL
	 * 
	 * @param wellKnownDiscovery
	 * @param redirectUri
	 * @param requestObject
	 * @return
	 * @throws ConnectIDException
	 */
  public String getPARRedirectUrl(JSONObject wellKnownDiscovery, String redirectUri, JSONObject requestObject) throws ConnectIDException {
    // Mutates the caller's request object: its audience is the provider issuer and its issuer and
    // client_id are this client.
    requestObject.put("aud", wellKnownDiscovery.getString("issuer"));
    requestObject.put("iss", this.clientId);
    requestObject.put("client_id", this.clientId);
    requestObject.put("redirect_uri", redirectUri);
    String requestObjectJwt;
    try {
      // The whole request object, including caller-supplied claims such as nonce, is signed into
      // one JWT.
      requestObjectJwt = this.jwtUtils.createRequestJWT(requestObject.toString(), this.signingCertificateAlias, this.signingPrivateCredential.getPrivateKey());
    } catch (JoseException | InvalidJwtException e) {
      throw new ConnectIDException("Unable to sign Request Object", e);
    }
    Map<String, String> requestParameters = new HashMap<>();
    // response_type and scope must already be in the request object; a missing one throws an
    // unchecked JSONException.
    requestParameters.put("response_type", requestObject.getString("response_type"));
    requestParameters.put("scope", requestObject.getString("scope"));
    requestParameters.put("client_id", this.clientId);
    requestParameters.put("request", requestObjectJwt);
    return processPAR(wellKnownDiscovery, requestParameters);
  }

  /**
   * Completes the PAR step: adds client authentication, posts the parameters, reads request_uri
   * from the 201 response and builds the authorization URL.
   */
  private String processPAR(JSONObject wellKnownDiscovery, Map<String, String> requestParameters) throws ConnectIDException {
    LOGGER.debug("Processing PAR");
    // Adds client_id and the assertion into the same map, so the PAR post carries them alongside
    // the signed request.
    addClientAssertion(this.clientId, wellKnownDiscovery.getString("issuer"), requestParameters);
    HttpResponseObj parResponse = callPAR(wellKnownDiscovery, requestParameters);
    JSONObject parJSON;
    try {
      parJSON = new JSONObject(parResponse.getResponseBody());
    } catch (JSONException e) {
      LOGGER.error("JSON parse error processing response: " + parResponse.getResponseBody(), e);
      throw new ConnectIDException("Unable to process PAR response", e);
    }
    String requestUri;
    try {
      // request_uri is URL-encoded here once, so generateRedirectUrl inserts it as is; a missing
      // key is caught and wrapped.
      requestUri = URLEncoder.encode(parJSON.getString("request_uri"), "UTF-8");
    } catch (UnsupportedEncodingException | JSONException e) {
      throw new ConnectIDException("Unexpected issue URL encoding the request_uri value", e);
    }
    if (StringUtils.isEmpty(requestUri)) {
      throw new ConnectIDException("PAR response missing request_uri");
    }
    String redirectUrl = generateRedirectUrl(wellKnownDiscovery, requestParameters, requestUri);
    LOGGER.debug("PAR redirect determined: " + redirectUrl);
    return redirectUrl;
  }

  /**
   * Builds the browser redirect from the discovery authorization_endpoint, a filtered copy of the
   * parameters and the encoded request_uri.
   */
  private String generateRedirectUrl(JSONObject wellKnownDiscovery, Map<String, String> requestParameters, String requestUri) {
    StringBuilder queryParameters = new StringBuilder();
    // Only client_id, response_type and scope are copied, so the signed request and client
    // assertion stay off the browser URL; their order follows HashMap iteration.
    for (String paramName : requestParameters.keySet()) {
      if ("client_id".equals(paramName) || "response_type".equals(paramName) || "scope".equals(paramName)) {
        String paramValue = requestParameters.get(paramName);
        queryParameters.append(paramName).append('=');
        try {
          // UTF-8 is always supported by the JVM, so the unencoded fallback should not be reached
          // in practice.
          queryParameters.append(URLEncoder.encode(paramValue, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
          queryParameters.append(paramValue);
        } 
        queryParameters.append('&');
      } 
    } 
    return String.format("%s?%s&request_uri=%s", wellKnownDiscovery
          .getString("authorization_endpoint"), queryParameters.toString(), requestUri);
  }

  /**
   * Posts the PAR parameters over mutual TLS with the same protocols, keystore and timeout as the
   * token call.
   */
  private HttpResponseObj callPAR(JSONObject wellKnownDiscovery, Map<String, String> requestParameters) throws ConnectIDException {
    HttpResponseObj parResponse;
    try {
      String parEndpoint = wellKnownDiscovery.getString("pushed_authorization_request_endpoint");
      LOGGER.debug("Processing PAR endpoint: " + parEndpoint);
      parResponse = MASSLClientUtils.executeHTTP(parEndpoint, "POST", null, requestParameters, new String[] { "TLSv1.2", "TLSv1.1" }, this.masslNetworkKeystore, Constants.DEFAULT_KEYSTOREKEY, this.isIgnoreSSL, 30000);
    } catch (IOException | NoSuchAlgorithmException | UnrecoverableKeyException | KeyStoreException | KeyManagementException e) {
      throw new ConnectIDException("Unable to initiate request using PAR", e);
    } 
    if (parResponse == null) {
      throw new ConnectIDException("PAR response returned null");
    }
    if (parResponse.getResponseBody() == null) {
      throw new ConnectIDException("PAR response returned null body");
    }
    // Only 201 Created is accepted, since a successful PAR creates a request_uri; 200 or any other
    // status throws.
    if (parResponse.getStatusCode() == HttpStatus.SC_CREATED) {
      return parResponse;
    }
    throw new ConnectIDException("PAR response returned incorrect status response: " + parResponse.getStatusCode());
  }

  /**
   * Puts client_id, the jwt-bearer assertion type and a fresh signed assertion into the given map,
   * overwriting any earlier values.
   */
  private void addClientAssertion(String clientId, String aud, Map<String, String> requestParameters) throws ConnectIDException {
    LOGGER.debug("Adding client assertion for client_id: " + clientId);
    requestParameters.put("client_id", clientId);
    requestParameters.put("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer");
    String clientAssertionJwt = getClientAssertion(clientId, aud);
    LOGGER.debug("Client assertion created");
    requestParameters.put("client_assertion", clientAssertionJwt);
  }

  /**
   * The assertion has the client id as iss, sub and client_id and the provider issuer as aud, and
   * is signed with the stored key under the certificate alias.
   */
  private String getClientAssertion(String clientId, String issuer) throws ConnectIDException {
    try {
      JSONObject clientAssertion = new JSONObject();
      clientAssertion.put("aud", issuer);
      clientAssertion.put("iss", clientId);
      clientAssertion.put("sub", clientId);
      clientAssertion.put("client_id", clientId);
      PrivateKey signingPrivateKey = this.signingPrivateCredential.getPrivateKey();
      String signingKid = this.signingCertificateAlias;
      return this.jwtUtils.createRequestJWT(clientAssertion.toString(), signingKid, signingPrivateKey);
    } catch (JSONException | JoseException | InvalidJwtException e) {
      throw new ConnectIDException("Unable to create client assertion JWT", e);
    }
  }

  /**
   * Decodes the middle JWT segment without checking the signature, so it is used only after
   * verifyIdToken has passed.
   */
  private JSONObject getJSONObjectFromJWT(String jwt) {
    // A JWT must split into exactly three dot-separated parts; for example a two-part value
    // returns null, which compareNonce then treats as a failure.
    if (jwt == null || (jwt.split("\\.")).length != 3) {
      LOGGER.error("Invalid ID Token JWT: " + jwt);
      return null;
    }
    String jwtPayload = jwt.split("\\.")[1];
    // JWT segments are base64url encoded
    String decodedJwtPayload = new String(Base64.getUrlDecoder().decode(jwtPayload.getBytes()));
    JSONObject idTokenObject = null;
    try {
      idTokenObject = new JSONObject(decodedJwtPayload);
    } catch (JSONException e) {
      LOGGER.error(LogMessageEncoder.encode("Unable to parse idToken: " + decodedJwtPayload), e);
    } 
    // Stays null when the payload is not valid JSON; the error is logged and not thrown.
    return idTokenObject;
  }

  private boolean compareNonce(String expectedNonce, JSONObject idTokenObject) {
    if (StringUtils.isEmpty(expectedNonce)) {
      LOGGER.error("Expected nonce is null - cannot compare nonce");
      return false;
    } 
    if (idTokenObject == null) {
      LOGGER.error("ID Token is null - cannot compare nonce");
      return false;
    } 
    // A missing nonce claim fails the same way as a wrong one; only an exact string match returns
    // true.
    if (idTokenObject.has("nonce")) {
      String idTokenNonce = idTokenObject.getString("nonce");
      if (!expectedNonce.equals(idTokenNonce)) {
        LOGGER.error("ID Token does not contain correct nonce value.");
        return false;
      } 
      return true;
    } 
    LOGGER.error("ID Token does not contain nonce value - cannot compare nonce");
    return false;
  }
}
