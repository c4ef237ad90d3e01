// Stand-in for the federation server SDK's access-token manager plug-in; not the real SDK.
package com.teltatec.sdk.oauth20;

import com.teltatec.sdk.PluginDescriptor;

import java.util.Map;

import org.sourceid.saml20.adapter.attribute.AttributeValue;
import org.sourceid.saml20.adapter.conf.Configuration;

public interface BearerAccessTokenManagementPlugin {

    IssuedAccessToken issueAccessToken(Map<String, AttributeValue> attributes, Scope scope, String clientId,
            String accessGrantGuid);

    /** The token's contents, or null when it is not valid. */
    AccessToken validateAccessToken(String rawAccessToken);

    void configure(Configuration configuration);

    PluginDescriptor getPluginDescriptor();
}
