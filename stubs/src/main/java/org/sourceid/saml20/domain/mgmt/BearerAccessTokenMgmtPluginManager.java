// Stand-in for the federation server's access-token managers: the configured instances by id; not the real SDK.
package org.sourceid.saml20.domain.mgmt;

import com.teltatec.sdk.accessgrant.AccessGrant;
import com.teltatec.sdk.oauth20.AccessToken;
import com.teltatec.sdk.oauth20.IssuedAccessToken;
import com.teltatec.sdk.oauth20.Scope;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.sourceid.oauth20.domain.Client;
import org.sourceid.oauth20.token.AccessTokenWrapper;
import org.sourceid.saml20.adapter.attribute.AttributeValue;
import org.sourceid.saml20.domain.BearerAccessTokenMgmtPluginInstance;

public class BearerAccessTokenMgmtPluginManager {

    private final Map<String, BearerAccessTokenMgmtPluginInstance> instances = new ConcurrentHashMap<>();

    public void add(BearerAccessTokenMgmtPluginInstance instance) {
        instances.put(instance.getId(), instance);
    }

    public java.util.Collection<BearerAccessTokenMgmtPluginInstance> getInstances() {
        return instances.values();
    }

    public BearerAccessTokenMgmtPluginInstance getInstance(String id) {
        return id == null ? null : instances.get(id);
    }

    /** The token as the first of the named managers that accepts it sees it, or null. */
    public AccessTokenWrapper validateAccessToken(List<String> managerIds, String rawAccessToken) {
        for (String id : managerIds) {
            BearerAccessTokenMgmtPluginInstance instance = getInstance(id);
            AccessToken token = instance == null ? null : instance.getPlugin().validateAccessToken(rawAccessToken);
            if (token != null) {
                return new AccessTokenWrapper(token);
            }
        }
        return null;
    }

    public IssuedAccessToken issueAccessToken(String managerId, Map<String, AttributeValue> attributes, Scope scope,
            Client client, AccessGrant accessGrant) {
        return getInstance(managerId).getPlugin().issueAccessToken(attributes, scope, client.getClientId(),
                accessGrant == null ? null : accessGrant.getGuid());
    }
}
