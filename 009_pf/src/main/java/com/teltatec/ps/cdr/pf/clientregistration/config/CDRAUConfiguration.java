/*
 * Holds the settings of a dynamic client registration plug-in instance and builds the table of
 * Mappings, each pairing a property path such as extendedParams.org_id with a claim name such as
 * org_id plus flags, a ValueRetrievalMethod, an optional list of allowed values and an error code.
 * The setters and getters only store and return references and check nothing, so every field is
 * null until its setter runs. The static getMappingConfig reads three plug-in Configuration fields
 * ("Supported Response Types", "Require Encrypted ID Token", "Require Encrypted JARM") and the
 * caller's org id claim name while building the list.
 */
package com.teltatec.ps.cdr.pf.clientregistration.config;

import com.teltatec.ps.cdr.data.in.pf.utils.http.JwksHandler;
import com.teltatec.ps.cdr.pf.clientregistration.config.Mappings.ValueRetrievalMethod;
import com.teltatec.sdk.oauth20.registration.ClientRegistrationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jose4j.jwa.AlgorithmConstraints;
import org.sourceid.saml20.adapter.conf.Configuration;

/**
 * One instance per registration plug-in instance. Every setter stores the given reference and
 * every getter returns that same reference, so a list or map changed by any holder changes the
 * configuration for all its users.
 */
public class CDRAUConfiguration {

  /**
   * No setter touches this constant, so getClientPrefix yields "dcr-" for every instance.
   */
  private static final String DEFAULT_CLIENT_PREFIX = "dcr-";
  /**
   * Has no initializer and stays null until setMappings runs, for example with the list
   * getMappingConfig returns.
   */
  private List<Mappings> mappings;
  private String pingfederateCorrelationIdHeader;
  private List<String> commonScopes;
  private String registrationScope;
  /**
   * getMappingConfig takes its own orgIdClaim argument and never reads this field, so changing
   * this field after the list is built leaves the org_id mapping unchanged.
   */
  private String orgIdClaim;
  private String issuer;
  private String audience;
  private JwksHandler jwksHandler;
  private List<String> accessTokenManager;
  private String prefixTwoHeaderName;
  private Map<String, String> headers;
  /**
   * Both signature constraints are only stored and returned here; nothing in this class applies
   * them to a JWT.
   */
  private AlgorithmConstraints requestSignatureConstraint;
  private AlgorithmConstraints softwareStatementSignatureConstraint;

  public void setMappings(final List<Mappings> mappings) {
    this.mappings = mappings;
  }

  public void setPingfederateCorrelationIdHeader(
      final String pingfederateCorrelationIdHeader) {
    this.pingfederateCorrelationIdHeader = pingfederateCorrelationIdHeader;
  }

  public void setPrefixTwoHeaderName(final String prefixTwoHeaderName) {
    this.prefixTwoHeaderName = prefixTwoHeaderName;
  }

  public void setCommonScopes(final List<String> commonScopes) {
    this.commonScopes = commonScopes;
  }

  public void setRegistrationScope(final String registrationScope) {
    this.registrationScope = registrationScope;
  }

  public void setOrgIdClaim(final String orgIdClaim) {
    this.orgIdClaim = orgIdClaim;
  }

  public void setIssuer(final String issuer) {
    this.issuer = issuer;
  }

  public void setAudience(final String audience) {
    this.audience = audience;
  }

  public void setJwksHandler(final JwksHandler jwksHandler) {
    this.jwksHandler = jwksHandler;
  }

  public void setAccessTokenManager(final List<String> accessTokenManager) {
    this.accessTokenManager = accessTokenManager;
  }

  public void setHeaders(final Map<String, String> headers) {
    this.headers = headers;
  }

  public void setRequestSignatureConstraint(
      final AlgorithmConstraints requestSignatureConstraint) {
    this.requestSignatureConstraint = requestSignatureConstraint;
  }

  public void setSoftwareStatementSignatureConstraint(
      final AlgorithmConstraints softwareStatementSignatureConstraint) {
    this.softwareStatementSignatureConstraint =
        softwareStatementSignatureConstraint;
  }

  public List<Mappings> getMappings() {
    return mappings;
  }

  public List<String> getCommonScopes() {
    return commonScopes;
  }

  public String getOrgIdClaim() {
    return orgIdClaim;
  }

  public String getIssuer() {
    return issuer;
  }

  public String getAudience() {
    return audience;
  }

  public JwksHandler getJwksHandler() {
    return jwksHandler;
  }

  public Map<String, String> getHeaders() {
    return headers;
  }

  public AlgorithmConstraints getRequestSignatureConstraint() {
    return requestSignatureConstraint;
  }

  public AlgorithmConstraints getSoftwareStatementSignatureConstraint() {
    return softwareStatementSignatureConstraint;
  }

  /**
   * Returns a list of all configured DCR mappings.
   *
   * @param orgIdClaim name of the software statement claim holding the organisation id
   * @param configuration plugin configuration supplying response types and encryption requirements
   *
   * @return list of configured DCR mappings
   */
  public static List<Mappings> getMappingConfig(final String orgIdClaim,
      final Configuration configuration) {

    // A new list is built on every call and is not stored in the instance. Callers pass it to
    // setMappings to make it the configuration. Entries keep the order in which they are
    // added.
    final List<Mappings> mappings = new ArrayList<Mappings>();

    // This entry and the one for "web" are the only ones whose fourth argument is false. This
    // entry is also the only one that passes null as its ValueRetrievalMethod.
    mappings.add(new Mappings("clientId", "client_id", false, false, null,
        null, false, ClientRegistrationException.ErrorCode.invalid_client_metadata));

    mappings.add(new Mappings("name", "client_name", true, true,
        ValueRetrievalMethod.SOFTWARE_STATEMENT, null, false, ClientRegistrationException.ErrorCode.invalid_client_metadata));

    mappings.add(new Mappings("description", "client_description", true, true,
        ValueRetrievalMethod.SOFTWARE_STATEMENT, null, false, ClientRegistrationException.ErrorCode.invalid_client_metadata));

    mappings.add(new Mappings("extendedParams.client_uri", "client_uri", true,
        true, ValueRetrievalMethod.SOFTWARE_STATEMENT, null, false, ClientRegistrationException.ErrorCode.invalid_client_metadata));

    // This is the only entry whose claim name comes from the caller. Whatever orgIdClaim holds,
    // including null, goes into the constructor unchanged.
    mappings.add(new Mappings("extendedParams.org_id", orgIdClaim, true, false,
        ValueRetrievalMethod.SOFTWARE_STATEMENT, null, false, ClientRegistrationException.ErrorCode.invalid_client_metadata));

    mappings.add(new Mappings("extendedParams.org_name", "org_name", true, false,
        ValueRetrievalMethod.SOFTWARE_STATEMENT, null, false, ClientRegistrationException.ErrorCode.invalid_client_metadata));

    // This uses the overload that takes a type string ("array") as its third argument. It is the
    // only entry read with REQUEST_SOFTWARE_STATEMENT_SUBSET, and the only one whose error code is
    // invalid_redirect_uri.
    mappings.add(new Mappings("redirectUris", "redirect_uris", "array", true,
        true, ValueRetrievalMethod.REQUEST_SOFTWARE_STATEMENT_SUBSET, null,
        false, ClientRegistrationException.ErrorCode.invalid_redirect_uri));

    mappings.add(new Mappings("logoUrl", "logo_uri", true, true,
        ValueRetrievalMethod.SOFTWARE_STATEMENT, null, false, ClientRegistrationException.ErrorCode.invalid_client_metadata));

    mappings
        .add(new Mappings("extendedParams.tos_uri", "tos_uri", false, true,
            ValueRetrievalMethod.SOFTWARE_STATEMENT, null, false, ClientRegistrationException.ErrorCode.invalid_client_metadata));

    mappings.add(new Mappings("extendedParams.policy_uri", "policy_uri", false,
        true, ValueRetrievalMethod.SOFTWARE_STATEMENT, null, false, ClientRegistrationException.ErrorCode.invalid_client_metadata));

    mappings.add(new Mappings("extendedParams.revocation_uri", "revocation_uri",
        false, true, ValueRetrievalMethod.SOFTWARE_STATEMENT, null, false, ClientRegistrationException.ErrorCode.invalid_client_metadata));

    // This is the only mapping that passes true in the boolean after the null allowed-values list;
    // every other entry passes false there.
    mappings.add(new Mappings("extendedParams.software_roles", "software_roles",
        "array", true, true, ValueRetrievalMethod.SOFTWARE_STATEMENT, null,
        true, ClientRegistrationException.ErrorCode.invalid_client_metadata));

    mappings.add(new Mappings("jwksUrl", "jwks_uri", true, true,
        ValueRetrievalMethod.SOFTWARE_STATEMENT, null, false, ClientRegistrationException.ErrorCode.invalid_client_metadata));

    mappings.add(new Mappings("scopes", "scope", true, true,
        ValueRetrievalMethod.SOFTWARE_STATEMENT, null, false, ClientRegistrationException.ErrorCode.invalid_client_metadata));

    mappings
        .add(new Mappings("sectorIdentifierUri", "sector_identifier_uri",
            false, true, ValueRetrievalMethod.SOFTWARE_STATEMENT, null, false, ClientRegistrationException.ErrorCode.invalid_client_metadata));

    mappings.add(new Mappings("extendedParams.legal_entity_id",
        "legal_entity_id", false, true, ValueRetrievalMethod.SOFTWARE_STATEMENT,
        null, false, ClientRegistrationException.ErrorCode.invalid_client_metadata));

    mappings
        .add(new Mappings("extendedParams.legal_entity_name",
            "legal_entity_name", false, true, ValueRetrievalMethod.SOFTWARE_STATEMENT,
            null, false, ClientRegistrationException.ErrorCode.invalid_client_metadata));

    // The same list instance is given to four mappings: token endpoint auth signing, request
    // object signing, ID token signing and authorization response signing. Changing it after
    // return changes the allowed values of all four.
    final List<String> fapiAlgorithmConstraints = new ArrayList<String>();
    fapiAlgorithmConstraints.add("ES256");
    fapiAlgorithmConstraints.add("PS256");
    mappings.add(new Mappings("tokenEndpointAuthSigningAlgorithm",
        "token_endpoint_auth_signing_alg", true, true,
        ValueRetrievalMethod.REQUEST_SUBSET, fapiAlgorithmConstraints,
        false, ClientRegistrationException.ErrorCode.invalid_client_metadata));

    // This call adds a trailing "PS256" argument, a longer constructor form. ID token signing and
    // authorization response signing use the same form.
    mappings.add(new Mappings("requestObjectSigningAlgorithm",
        "request_object_signing_alg", false, true,
        ValueRetrievalMethod.REQUEST_SUBSET, fapiAlgorithmConstraints,
        false, ClientRegistrationException.ErrorCode.invalid_client_metadata,
        "PS256"));

    final List<String> clientAuthTypeList = new ArrayList<String>();
    clientAuthTypeList.add("private_key_jwt");
    // The single-element list is paired with CONFIGURED_VALUES_REQUESTJWT. The only value it
    // offers for token_endpoint_auth_method is "private_key_jwt".
    mappings.add(new Mappings("clientAuthenticationType",
        "token_endpoint_auth_method", true, true,
        ValueRetrievalMethod.CONFIGURED_VALUES_REQUESTJWT,
        clientAuthTypeList, false, ClientRegistrationException.ErrorCode.invalid_client_metadata));

    final List<String> applicationTypeList = new ArrayList<String>();
    applicationTypeList.add("web");
    // The property path here is "web", the same text as the list's only value. The call uses the
    // "text" type form, and both of its boolean flags are false.
    mappings.add(new Mappings("web", "application_type",
        "text", false, false,
        ValueRetrievalMethod.CONFIGURED_VALUES_REQUESTJWT,
        applicationTypeList, false, ClientRegistrationException.ErrorCode.invalid_client_metadata));

    // This splits on commas and does not trim. "code,code id_token" gives ["code", "code
    // id_token"], while "code, code id_token" gives ["code", " code id_token"] with a leading
    // space.
    final String[] supportedResponseTypes =
        configuration.getFieldValue("Supported Response Types").split(",");
    // Arrays.asList returns a fixed-size view backed by the split array. Calling add or remove on
    // it, through this method or through the mapping that holds it, throws
    // UnsupportedOperationException.
    final List<String> restrictedResponseTypesList =
        Arrays.asList(supportedResponseTypes);
    mappings.add(new Mappings("restrictedResponseTypes", "response_types",
        "array", true, true,
        ValueRetrievalMethod.REQUEST_SUBSET, restrictedResponseTypesList,
        false, ClientRegistrationException.ErrorCode.invalid_client_metadata));

    mappings.add(new Mappings("extendedParams.software_id",
        "software_id", true, true, ValueRetrievalMethod.SOFTWARE_STATEMENT,
        null, false, ClientRegistrationException.ErrorCode.invalid_client_metadata));

    // The list is built in a fixed order, and the implicit test needs an exact element match.
    // "code,code id_token" gives [authorization_code, refresh_token, implicit,
    // client_credentials]. "code" alone, or "code, code id_token" with its leading space, gives
    // only the other three.
    final List<String> grantTypeConstraints = new ArrayList<String>();
    grantTypeConstraints.add("authorization_code");
    grantTypeConstraints.add("refresh_token");
    // the hybrid response type additionally allows the implicit grant
    if (restrictedResponseTypesList.contains("code id_token")) {
      grantTypeConstraints.add("implicit");
    }
    grantTypeConstraints.add("client_credentials");

    mappings.add(new Mappings("grantTypes", "grant_types", "array", true, true,
        ValueRetrievalMethod.REQUEST_SUBSET, grantTypeConstraints,
        false, ClientRegistrationException.ErrorCode.invalid_client_metadata));

    mappings.add(new Mappings("idTokenSigningAlgorithm",
        "id_token_signed_response_alg", false, true,
        ValueRetrievalMethod.REQUEST_SUBSET, fapiAlgorithmConstraints, false, ClientRegistrationException.ErrorCode.invalid_client_metadata,
        "PS256"));

    // This list is passed to the ID token and the authorization response encryption mappings.
    // Adding an algorithm here changes what both accept.
    final List<String> idTokenEncryptionAlgorithmConstraints =
        new ArrayList<String>();
    idTokenEncryptionAlgorithmConstraints.add("RSA-OAEP");
    idTokenEncryptionAlgorithmConstraints.add("RSA-OAEP-256");
    // The third argument is read from "Require Encrypted ID Token" once, while the list is built.
    // The content encryption mapping that follows reads the same field, so a later change to that
    // setting has no effect until getMappingConfig runs again.
    mappings.add(new Mappings("idTokenEncryptionAlgorithm",
        "id_token_encrypted_response_alg", configuration
            .getBooleanFieldValue("Require Encrypted ID Token"), true,
        ValueRetrievalMethod.REQUEST_SUBSET, idTokenEncryptionAlgorithmConstraints, false, ClientRegistrationException.ErrorCode.invalid_client_metadata));

    // This content encryption list is shared with the authorization response content encryption
    // mapping.
    final List<String> idTokenContentEncryptionAlgorithmConstraints =
        new ArrayList<String>();
    idTokenContentEncryptionAlgorithmConstraints.add("A128CBC-HS256");
    idTokenContentEncryptionAlgorithmConstraints.add("A256GCM");
    mappings.add(new Mappings("idTokenContentEncryptionAlgorithm",
        "id_token_encrypted_response_enc", configuration
            .getBooleanFieldValue("Require Encrypted ID Token"), true,
        ValueRetrievalMethod.REQUEST_SUBSET,
        idTokenContentEncryptionAlgorithmConstraints, false, ClientRegistrationException.ErrorCode.invalid_client_metadata));

    // JARM signing and encryption algorithms
    mappings.add(new Mappings("authorizationResponseSigningAlgorithm",
        "authorization_signed_response_alg", false, true,
        ValueRetrievalMethod.REQUEST_SUBSET, fapiAlgorithmConstraints, false, ClientRegistrationException.ErrorCode.invalid_client_metadata,
        "PS256"));
    // Both authorization response encryption entries reuse the ID token algorithm lists, but their
    // third argument comes from "Require Encrypted JARM". A plug-in can therefore require one kind
    // of encryption without the other.
    mappings.add(new Mappings("authorizationResponseEncryptionAlgorithm",
        "authorization_encrypted_response_alg", configuration
            .getBooleanFieldValue("Require Encrypted JARM"), true,
        ValueRetrievalMethod.REQUEST_SUBSET, idTokenEncryptionAlgorithmConstraints, false, ClientRegistrationException.ErrorCode.invalid_client_metadata));
    mappings
        .add(new Mappings("authorizationResponseContentEncryptionAlgorithm",
            "authorization_encrypted_response_enc", configuration
                .getBooleanFieldValue("Require Encrypted JARM"), true,
            ValueRetrievalMethod.REQUEST_SUBSET,
            idTokenContentEncryptionAlgorithmConstraints, false, ClientRegistrationException.ErrorCode.invalid_client_metadata));

    mappings.add(new Mappings("extendedParams.recipient_base_uri",
        "recipient_base_uri", true, true,
        ValueRetrievalMethod.SOFTWARE_STATEMENT, null, false, ClientRegistrationException.ErrorCode.invalid_client_metadata));

    // The caller receives a mutable ArrayList; the method keeps no reference to it. The
    // allowed-value lists inside it stay shared between mappings, as noted above.
    return mappings;
  }

  /**
   * This ignores instance state and always returns the constant.
   */
  public String getClientPrefix() {
    return DEFAULT_CLIENT_PREFIX;
  }

  public String getPingfederateCorrelationIdHeader() {
    return pingfederateCorrelationIdHeader;
  }

  public List<String> getAccessTokenManager() {
    return accessTokenManager;
  }

  public String getRegistrationScope() {
    return registrationScope;
  }

  public String getPrefixTwoHeaderName() {
    return prefixTwoHeaderName;
  }
}
