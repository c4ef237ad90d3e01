// Stand-in for the federation server SDK's client being registered, as the registration plug-in sees it; not the real SDK.
package com.teltatec.sdk.oauth20.registration;

import java.util.List;
import java.util.Set;

public interface DynamicClient {

    String getClientId();

    String getSoftwareStatement();

    void addClientMetadataValues(String name, List<String> values);

    List<String> getClientMetadataValues(String name);

    Set<String> getGrantTypes();

    void setGrantTypes(Set<String> grantTypes);

    List<String> getRestrictedResponseTypes();

    void setRestrictedResponseTypes(List<String> responseTypes);

    String getAuthorizationResponseSigningAlgorithm();

    void setAuthorizationResponseSigningAlgorithm(String algorithm);

    void setName(String name);

    void setRedirectUris(List<String> redirectUris);

    void setLogoUrl(String logoUrl);

    void setJwksUrl(String jwksUrl);

    void setScopes(List<String> scopes);

    void setIdTokenSigningAlgorithm(String algorithm);

    void setIdTokenEncryptionAlgorithm(String algorithm);

    void setIdTokenContentEncryptionAlgorithm(String algorithm);

    void setClientAuthenticationType(String type);

    void setTokenEndpointAuthSigningAlgorithm(String algorithm);

    void setSectorIdentifierUri(String uri);

    void setPairwiseUserType(boolean pairwise);
}
