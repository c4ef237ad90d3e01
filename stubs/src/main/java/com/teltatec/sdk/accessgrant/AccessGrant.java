// Stand-in for the federation server SDK's persistent access grant; not the real SDK.
package com.teltatec.sdk.accessgrant;

import com.teltatec.sdk.oauth20.Scope;

public class AccessGrant {

    private String hashedRefreshTokenValue;
    private String guid;
    private final String uniqueUserIdentifer;
    private final String grantType;
    private final Scope scope;
    private final String clientId;
    private final Long issued;
    private final long updated;
    private Long expires;
    private final String contextualQualifier;

    public AccessGrant(String hashedRefreshTokenValue, String guid, String uniqueUserIdentifer, String grantType,
            Scope scope, String clientId, Long issued, long updated, Long expires, String contextualQualifier) {
        this.hashedRefreshTokenValue = hashedRefreshTokenValue;
        this.guid = guid;
        this.uniqueUserIdentifer = uniqueUserIdentifer;
        this.grantType = grantType;
        this.scope = scope;
        this.clientId = clientId;
        this.issued = issued;
        this.updated = updated;
        this.expires = expires;
        this.contextualQualifier = contextualQualifier;
    }

    public String getHashedRefreshTokenValue() { return hashedRefreshTokenValue; }
    public void setHashedRefreshTokenValue(String value) { this.hashedRefreshTokenValue = value; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getUniqueUserIdentifer() { return uniqueUserIdentifer; }
    public String getGrantType() { return grantType; }
    public Scope getScope() { return scope; }
    public String getClientId() { return clientId; }
    public Long getIssued() { return issued; }
    public long getUpdated() { return updated; }
    /** Milliseconds since the epoch. */
    public Long getExpires() { return expires; }
    public void setExpires(long expires) { this.expires = expires; }
    public String getContextualQualifier() { return contextualQualifier; }
}
