// Stand-in for the federation server SDK's in-process token issuer: a token from the named access-token
// manager, for the plug-ins' own calls; not the real SDK.
package com.teltatec.sdk.oauth20;

import java.util.HashMap;
import java.util.Map;

import org.sourceid.oauth20.domain.ClientManager;
import org.sourceid.saml20.adapter.attribute.AttributeValue;
import org.sourceid.saml20.domain.BearerAccessTokenMgmtPluginInstance;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;

public final class AccessTokenIssuer {

    private AccessTokenIssuer() { }

    public static String issueToken(Map<String, Object> attributes, String scope, String clientId,
            String accessTokenManagerId) {
        BearerAccessTokenMgmtPluginInstance instance = MgmtFactory.getBearerAccessTokenMgmtPluginMgr()
                .getInstance(accessTokenManagerId);
        if (instance == null) {
            throw new ClientManager.ClientManagementException("No access token manager " + accessTokenManagerId);
        }
        Map<String, AttributeValue> values = new HashMap<>();
        attributes.forEach((name, value) -> values.put(name, new AttributeValue(String.valueOf(value))));
        return instance.getPlugin().issueAccessToken(values, new Scope(String.valueOf(scope).split(" ")), clientId, null)
                .getTokenValue();
    }
}
