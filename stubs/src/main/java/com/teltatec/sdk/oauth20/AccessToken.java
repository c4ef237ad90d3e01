// Stand-in for the federation server SDK's validated access token; not the real SDK.
package com.teltatec.sdk.oauth20;

import java.util.Map;

import org.sourceid.saml20.adapter.attribute.AttributeValue;

public class AccessToken {

    private final long expiresAt;
    private final Map<String, AttributeValue> attributes;
    private final String scope;
    private final String clientId;
    private final String accessGrantGuid;
    private final String tokenIdentifier;
    private final String issuer;

    public AccessToken(long expiresAt, Map<String, AttributeValue> attributes, String scope, String clientId,
            String accessGrantGuid) {
        this(expiresAt, attributes, scope, clientId, accessGrantGuid, null, null);
    }

    public AccessToken(long expiresAt, Map<String, AttributeValue> attributes, String scope, String clientId,
            String accessGrantGuid, String tokenIdentifier, String issuer) {
        this.expiresAt = expiresAt;
        this.attributes = attributes;
        this.scope = scope;
        this.clientId = clientId;
        this.accessGrantGuid = accessGrantGuid;
        this.tokenIdentifier = tokenIdentifier;
        this.issuer = issuer;
    }

    /** Milliseconds since the epoch. */
    public long getExpiresAt() { return expiresAt; }

    public Map<String, AttributeValue> getAttributes() { return attributes; }

    /** The scopes, space-separated. */
    public String getScope() { return scope; }

    public String getClientId() { return clientId; }

    public String getAccessGrantGuid() { return accessGrantGuid; }

    public String getTokenIdentifier() { return tokenIdentifier; }

    public String getIssuer() { return issuer; }
}
