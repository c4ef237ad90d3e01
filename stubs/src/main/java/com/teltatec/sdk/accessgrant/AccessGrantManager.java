// Stand-in for the federation server SDK's access-grant storage plug-in; not the real SDK.
package com.teltatec.sdk.accessgrant;

import com.teltatec.sdk.oauth20.Scope;

import java.util.Collection;

public interface AccessGrantManager {

    void deleteExpiredGrants();

    Collection<AccessGrant> getByClientId(String clientId);

    AccessGrant getByGuid(String accessGrantGuid);

    AccessGrant getByRefreshToken(String refreshTokenValue);

    Collection<AccessGrant> getByUserKey(String userKey);

    AccessGrant getByUserKeyScopeClientIdGrantTypeContext(String userKey, Scope scope, String clientId,
            String grantType, String contextQualifier);

    AccessGrantAttributesHolder getGrantAttributes(String accessGrantGuid);

    boolean isDataSourceInUse(String dataSourceId);

    void revokeGrant(String accessGrantGuid);

    void revokeGrant(String userKey, String accessGrantGuid);

    void saveGrant(AccessGrant accessGrant, AccessGrantAttributesHolder accessGrantAttributesHolder);

    void updateGrantAttributes(String accessGrantGuid, AccessGrantAttributesHolder accessGrantAttributesHolder);

    void updateRefreshToken(AccessGrant accessGrant);
}
