// Stand-in for the federation server's OAuth client record (a JavaBean: the registration plug-in sets its
// properties by name); not the real SDK.
package org.sourceid.oauth20.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Client {

    private String clientId;
    private String clientSecret;
    private String name;
    private String description;
    private String logoUrl;
    private String jwksUrl;
    private String sectorIdentifierUri;
    private String clientAuthenticationType;
    private String tokenEndpointAuthSigningAlgorithm;
    private String requestObjectSigningAlgorithm;
    private String idTokenSigningAlgorithm;
    private String idTokenEncryptionAlgorithm;
    private String idTokenContentEncryptionAlgorithm;
    private String authorizationResponseSigningAlgorithm;
    private String authorizationResponseEncryptionAlgorithm;
    private String authorizationResponseContentEncryptionAlgorithm;
    private String defaultAccessTokenManagerId;
    private List<String> redirectUris = new ArrayList<>();
    private List<String> scopes = new ArrayList<>();
    private List<String> restrictedResponseTypes = new ArrayList<>();
    private Set<String> grantTypes = new HashSet<>();
    private Map<String, ParamValues> extendedParams = new HashMap<>();

    public String getClientId() { return clientId; }
    public void setClientId(String clientId) { this.clientId = clientId; }
    public String getClientSecret() { return clientSecret; }
    public void setClientSecret(String clientSecret) { this.clientSecret = clientSecret; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getLogoUrl() { return logoUrl; }
    public void setLogoUrl(String logoUrl) { this.logoUrl = logoUrl; }
    public String getJwksUrl() { return jwksUrl; }
    public void setJwksUrl(String jwksUrl) { this.jwksUrl = jwksUrl; }
    public String getSectorIdentifierUri() { return sectorIdentifierUri; }
    public void setSectorIdentifierUri(String uri) { this.sectorIdentifierUri = uri; }
    public String getClientAuthenticationType() { return clientAuthenticationType; }
    public void setClientAuthenticationType(String type) { this.clientAuthenticationType = type; }
    public String getTokenEndpointAuthSigningAlgorithm() { return tokenEndpointAuthSigningAlgorithm; }
    public void setTokenEndpointAuthSigningAlgorithm(String alg) { this.tokenEndpointAuthSigningAlgorithm = alg; }
    public String getRequestObjectSigningAlgorithm() { return requestObjectSigningAlgorithm; }
    public void setRequestObjectSigningAlgorithm(String alg) { this.requestObjectSigningAlgorithm = alg; }
    public String getIdTokenSigningAlgorithm() { return idTokenSigningAlgorithm; }
    public void setIdTokenSigningAlgorithm(String alg) { this.idTokenSigningAlgorithm = alg; }
    public String getIdTokenEncryptionAlgorithm() { return idTokenEncryptionAlgorithm; }
    public void setIdTokenEncryptionAlgorithm(String alg) { this.idTokenEncryptionAlgorithm = alg; }
    public String getIdTokenContentEncryptionAlgorithm() { return idTokenContentEncryptionAlgorithm; }
    public void setIdTokenContentEncryptionAlgorithm(String alg) { this.idTokenContentEncryptionAlgorithm = alg; }
    public String getAuthorizationResponseSigningAlgorithm() { return authorizationResponseSigningAlgorithm; }
    public void setAuthorizationResponseSigningAlgorithm(String alg) { this.authorizationResponseSigningAlgorithm = alg; }
    public String getAuthorizationResponseEncryptionAlgorithm() { return authorizationResponseEncryptionAlgorithm; }
    public void setAuthorizationResponseEncryptionAlgorithm(String alg) { this.authorizationResponseEncryptionAlgorithm = alg; }
    public String getAuthorizationResponseContentEncryptionAlgorithm() { return authorizationResponseContentEncryptionAlgorithm; }
    public void setAuthorizationResponseContentEncryptionAlgorithm(String alg) { this.authorizationResponseContentEncryptionAlgorithm = alg; }
    public String getDefaultAccessTokenManagerId() { return defaultAccessTokenManagerId; }
    public void setDefaultAccessTokenManagerId(String id) { this.defaultAccessTokenManagerId = id; }
    public List<String> getRedirectUris() { return redirectUris; }
    public void setRedirectUris(List<String> redirectUris) { this.redirectUris = redirectUris; }
    public List<String> getScopes() { return scopes; }
    public void setScopes(List<String> scopes) { this.scopes = scopes; }
    public List<String> getRestrictedResponseTypes() { return restrictedResponseTypes; }
    public void setRestrictedResponseTypes(List<String> types) { this.restrictedResponseTypes = types; }
    public Set<String> getGrantTypes() { return grantTypes; }
    public void setGrantTypes(Set<String> grantTypes) { this.grantTypes = grantTypes; }
    public Map<String, ParamValues> getExtendedParams() { return extendedParams; }
    public void setExtendedParams(Map<String, ParamValues> extendedParams) { this.extendedParams = extendedParams; }
}
