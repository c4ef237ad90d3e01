/*
 * Copies the claims of a dynamic client registration JWT onto a DynamicClient, driven by the
 * attribute mappings in the configuration. Fixed flags are set first, then any software statement
 * is copied. Each mapping is then routed by attribute name to a specific setter, and names with no
 * setter are stored as client metadata. Three helpers read claims with different fallbacks: the
 * mapping's default value, null, or an empty list. Registration fails with
 * ClientRegistrationException when a hybrid response type lacks ID token encryption claims, or
 * when a client already exists for the derived software_id client id.
 */
package com.teltatec.ps.cdr.pf.clientregistration;

import com.teltatec.ps.cdr.pf.clientregistration.config.CDRAUConfiguration;
import com.teltatec.ps.cdr.pf.clientregistration.config.Mappings;
import com.teltatec.ps.cdr.pf.clientregistration.utilities.CDRAURequestUtils;
import com.teltatec.sdk.oauth20.registration.ClientRegistrationException;
import com.teltatec.sdk.oauth20.registration.DynamicClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONObject;
import org.sourceid.oauth20.domain.Client;
import org.sourceid.oauth20.domain.DynamicOAuthClient;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;

class CDRAUClaimsTranslator {
    private static final Log LOG = LogFactory.getLog(CDRAUClaimsTranslator.class);
    /**
     * Supplies the mapping list. The configuration passed to processClaims supplies the common
     * scopes and the client prefix instead.
     */
    private final CDRAUConfiguration cdrConfiguration;

    public CDRAUClaimsTranslator(CDRAUConfiguration cdrConfiguration) {
        this.cdrConfiguration = cdrConfiguration;
    }

    /**
     * The casts assume the DynamicClient is a DynamicOAuthClient; these flags are applied whatever
     * the claims contain.
     */
    public void processClaims(CDRAUConfiguration configuration, DynamicClient dynamicClient, JSONObject jwtClaims, String prefixTwo) throws ClientRegistrationException {
        ((DynamicOAuthClient)dynamicClient).setEnabled(true);
        ((DynamicOAuthClient)dynamicClient).setBypassApprovalPage(true);
        dynamicClient.setPairwiseUserType(true);
        ((DynamicOAuthClient)dynamicClient).setValidateUsingAllEligibleAtms(false);

        List<Mappings> mappings = cdrConfiguration.getMappings();


        // Process Software Statement
        if(jwtClaims.containsKey("software_statement")){
            // A key that is present with a null or empty value is treated the same as an absent
            // key, and the software statement is left unset.
            String softwareStatement = jwtClaims.get("software_statement") == null ? null : jwtClaims.get("software_statement").toString();
            // If the software statement exists, set it in the dynamic client
            if(softwareStatement != null && !softwareStatement.isEmpty()){
                ((DynamicOAuthClient) dynamicClient).setSoftwareStatement(softwareStatement);
            }
        }

        // Mappings are applied in list order. Where two mappings write the same setter, for
        // example response_types clearing ID token encryption and id_token_encrypted_response_alg
        // setting it, the later one wins.
        for (Mappings mapping : mappings) {

            switch (mapping.getDCRAttributeName()) {

                case "client_name":
                    dynamicClient.setName(getValue(mapping, jwtClaims));
                    break;

                case "redirect_uris":
                    // getValueList reads the raw claim, so a mapping default is not used for this
                    // attribute.
                    dynamicClient.setRedirectUris(getValueList(mapping.getDCRAttributeName(), jwtClaims));
                    break;

                case "logo_uri":
                    dynamicClient.setLogoUrl(getValue(mapping, jwtClaims));
                    break;

                case "jwks_uri":
                    dynamicClient.setJwksUrl(getValue(mapping, jwtClaims));
                    break;

                case "grant_types":
                    // Reads response_types straight from the claims, whatever the order of the
                    // mappings.
                    List<String> responseTypes = getValueList("response_types", jwtClaims);
                    // Copied into a new ArrayList because getValueList may return a fixed-size
                    // Arrays.asList or an immutable empty list, and add would fail on either.
                    List<String> valueList = new ArrayList<>(getValueList(mapping.getDCRAttributeName(), jwtClaims));
                    if (responseTypes.contains("code id_token")) {
                        // The hybrid response type also needs the implicit grant type
                        valueList.add("implicit");
                    }
                    // The HashSet drops duplicates. For example, grant_types
                    // ["authorization_code"] with response_types ["code id_token"] gives
                    // {authorization_code, implicit}.
                    dynamicClient.setGrantTypes(new HashSet<>(valueList));
                    break;

                case "response_types":
                    // The hybrid check matches only an array element equal to "code id_token". A
                    // plain string claim "code id_token" is split into ["code", "id_token"] and
                    // does not match.
                    List<String> requestedResponseTypes = getValueList(mapping.getDCRAttributeName(), jwtClaims);
                    /*
                     * The hybrid response type requires both of the following:
                     *  - ID Token Encryption Algorithm [id_token_encrypted_response_alg]
                     *  - ID Token Encryption Method [id_token_encrypted_response_enc]
                     */
                    if (requestedResponseTypes.contains("code id_token")) {
                        // getValueFromString ignores mapping defaults, so only values actually
                        // sent in the claims satisfy this check.
                        String idTokenEncryptAlg = getValueFromString("id_token_encrypted_response_alg", jwtClaims);
                        String idTokenEncryptEnc = getValueFromString("id_token_encrypted_response_enc", jwtClaims);
                        if (StringUtils.isEmpty(idTokenEncryptAlg) || StringUtils.isEmpty(idTokenEncryptEnc)) {
                            throw new ClientRegistrationException(Response.Status.BAD_REQUEST, ClientRegistrationException.ErrorCode.invalid_payload,
                                    "response_types of " + requestedResponseTypes + " require that " + "id_token_encrypted_response_alg" +
                                            " and " + "id_token_encrypted_response_enc" + " are provided");
                        }
                    }

                    /*
                     * Allow encrypted ID tokens with the code only flow, but do not force them and clear them if not present
                     */
                    if (requestedResponseTypes.size() == 1 && requestedResponseTypes.get(0).equals("code")) {
                        // Applies only when the response types are exactly ["code"]. The
                        // encryption settings are cleared only when at least one of the two claims
                        // is missing or empty.
                        String idTokenEncryptAlg = getValueFromString("id_token_encrypted_response_alg", jwtClaims);
                        String idTokenEncryptEnc = getValueFromString("id_token_encrypted_response_enc", jwtClaims);
                        if(StringUtils.isEmpty(idTokenEncryptAlg ) || StringUtils.isEmpty(idTokenEncryptEnc)) {
                            dynamicClient.setIdTokenContentEncryptionAlgorithm(null);
                            dynamicClient.setIdTokenEncryptionAlgorithm(null);
                        }
                    }

                    // Stores the list exactly as requested, which can be the empty list when the
                    // claim is absent.
                    dynamicClient.setRestrictedResponseTypes(requestedResponseTypes);
                    break;

                case "scope":
                    String scopeClaim = getValue(mapping, jwtClaims);
                    // For example, "openid bank:accounts:basic:read" becomes [openid,
                    // bank:accounts:basic:read], and the configured common scopes are then
                    // appended.
                    List<String> scopeList = new ArrayList<>(Arrays.asList(scopeClaim.split(" ")));
                    scopeList.addAll(configuration.getCommonScopes());
                    dynamicClient.setScopes(scopeList);
                    break;

                case "id_token_signed_response_alg":
                    dynamicClient.setIdTokenSigningAlgorithm(getValue(mapping, jwtClaims));
                    break;

                case "id_token_encrypted_response_alg":
                    dynamicClient.setIdTokenEncryptionAlgorithm(getValue(mapping, jwtClaims));
                    break;

                case "id_token_encrypted_response_enc":
                    dynamicClient.setIdTokenContentEncryptionAlgorithm(getValue(mapping, jwtClaims));
                    break;


                case "authorization_signed_response_alg":
                    dynamicClient.setAuthorizationResponseSigningAlgorithm(getValue(mapping, jwtClaims));
                    break;

                case "authorization_encrypted_response_alg":
                    String authorizationResponseEncRespAlg = getValue(mapping, jwtClaims);
                    // A null or empty value leaves the existing algorithm untouched. Any other
                    // value is upper-cased with the default locale, as are the three
                    // authentication and signing values below.
                    if(authorizationResponseEncRespAlg != null && !authorizationResponseEncRespAlg.isEmpty()){
                        ((DynamicOAuthClient) dynamicClient).setAuthorizationResponseEncryptionAlgorithm(
                                authorizationResponseEncRespAlg.toUpperCase(Locale.getDefault())
                        );
                    }
                    break;

                case "authorization_encrypted_response_enc":
                    String authorizationResponseEncRespEnc = getValue(mapping, jwtClaims);
                    if(authorizationResponseEncRespEnc != null && !authorizationResponseEncRespEnc.isEmpty()){
                        ((DynamicOAuthClient) dynamicClient).setAuthorizationResponseContentEncryptionAlgorithm(
                                authorizationResponseEncRespEnc.toUpperCase(Locale.getDefault())
                        );
                    }
                    break;

                case "token_endpoint_auth_method":
                    dynamicClient.setClientAuthenticationType(getValue(mapping, jwtClaims).toUpperCase(Locale.getDefault()));
                    break;

                case "token_endpoint_auth_signing_alg":
                    dynamicClient.setTokenEndpointAuthSigningAlgorithm(getValue(mapping, jwtClaims).toUpperCase(Locale.getDefault()));
                    break;

                case "request_object_signing_alg":
                    ((DynamicOAuthClient)dynamicClient).setRequestObjectSigningAlgorithm(getValue(mapping, jwtClaims).toUpperCase(Locale.getDefault()));
                    break;

                case "software_id":
                    String softwareId = getValue(mapping, jwtClaims);
                    if(softwareId != null && !softwareId.isEmpty()){
                        // The client id is derived from the configured prefix, prefixTwo and the
                        // software id, so the same software id always maps to the same client id.
                        String clientId = CDRAURequestUtils.getDCRClientId(configuration.getClientPrefix(), prefixTwo, softwareId);
                        Client existingClient = MgmtFactory.getClientManager().getClient(clientId);
                        // A client that already exists under that id rejects the registration with
                        // 400 invalid_client_metadata.
                        if (existingClient != null) {
                            throw new ClientRegistrationException(Response.Status.BAD_REQUEST, ClientRegistrationException.ErrorCode.invalid_client_metadata,
                                    "Duplicate registrations for a given software_id are not valid");
                        }
                        ((DynamicOAuthClient)dynamicClient).setClientId(clientId);

                        // Kept as client metadata in addition to its use in the client id.
                        dynamicClient.addClientMetadataValues("software_id", Collections.singletonList(softwareId));
                    }
                    break;

                case "sector_identifier_uri":
                    dynamicClient.setSectorIdentifierUri(getValue(mapping, jwtClaims));
                    break;

                default:
                    // Unknown attributes are stored as metadata, either as a list or as one value,
                    // depending on the mapping's declared type "array".
                    if (mapping.getDCRAttributeType().equals("array")) {
                        List<String> value = getValueList(mapping.getDCRAttributeName(), jwtClaims);
                        if (value != null) {
                            dynamicClient.addClientMetadataValues(mapping.getDCRAttributeName(), value);
                        }
                    } else {
                        // getValue falls back to the mapping default; a null result adds nothing.
                        String value = getValue(mapping, jwtClaims);
                        if (value != null) {
                            dynamicClient.addClientMetadataValues(mapping.getDCRAttributeName(), Collections.singletonList(value));
                        }
                    }

                    break;
            }
        }
    }

    /**
     * Returns the claim's toString, or null when the key is absent or its value is null; there is
     * no default.
     */
    private String getValueFromString(String key, JSONObject jwtClaims) {
        Object jwtClaim = jwtClaims.get(key);
        if (jwtClaims.containsKey(key) && jwtClaim != null) {
            LOG.debug("Claim type: " + jwtClaims.get(key).getClass().getName());
        }
        if (jwtClaim == null) {
            LOG.debug("Did not find value for " + key);
            return null;
        } else {
            LOG.debug(String.format("Found value for %s:%s", key, jwtClaim.toString()));
            return jwtClaim.toString();
        }
    }


    /**
     * Same lookup as getValueFromString, keyed by the mapping's attribute name, but returns the
     * mapping's default value when the claim is missing or null.
     */
    private String getValue(Mappings configMap, JSONObject jwtClaims) {
        String attrName = configMap.getDCRAttributeName();
        Object jwtClaim = jwtClaims.get(attrName);
        if (jwtClaims.containsKey(attrName) && jwtClaim != null) {
            LOG.debug("Claim type: " + jwtClaims.get(attrName).getClass().getName());
        }
        if (jwtClaim == null) {
            LOG.debug("Did not find value for " + attrName);
            return configMap.getDefaultValue();
        } else {
            LOG.debug(String.format("Found value for %s:%s", attrName, jwtClaim.toString()));
            return jwtClaim.toString();
        }
    }

    /**
     * Returns an empty list for an absent or null claim. A JSON array gives each element as a
     * trimmed string, and any other value is trimmed and split on single spaces.
     */
    private List<String> getValueList(String claimName, JSONObject jwtClaims) {
        Object jwtClaim = jwtClaims.get(claimName);
        if (jwtClaims.containsKey(claimName) && jwtClaim != null) {
            LOG.debug("Claim type: " + jwtClaims.get(claimName).getClass().getName());
        }
        if (jwtClaim == null) {
            LOG.debug("Did not find value for " + claimName);
            return Collections.emptyList();
        }

        if (jwtClaim instanceof List) {
            LOG.debug("Found array value for " + claimName);
            List<String> returnList = new ArrayList<>();
            for (Object arrayVal : (List) jwtClaim) {
                LOG.debug("Value [" + arrayVal.toString().trim() + "]");
                returnList.add(arrayVal.toString().trim());
            }
            return returnList;
        } else {

            // For example, " code id_token " becomes "code id_token" and then [code, id_token].
            String[] claimArr = jwtClaim.toString().trim().split(" ");

            LOG.debug(String.format("Found string values (size: %d) %s:%s ", claimArr.length, claimName, jwtClaim.toString()));
            return Arrays.asList(claimArr);
        }
    }
}
