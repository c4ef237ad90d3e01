// Stand-in for the federation server's configured access-token manager instance; not the real SDK.
package org.sourceid.saml20.domain;

import com.teltatec.sdk.oauth20.BearerAccessTokenManagementPlugin;

import org.sourceid.saml20.adapter.conf.Configuration;

public class BearerAccessTokenMgmtPluginInstance {

    private final String id;
    private final BearerAccessTokenManagementPlugin plugin;
    private final Configuration configuration;

    public BearerAccessTokenMgmtPluginInstance(String id, BearerAccessTokenManagementPlugin plugin,
            Configuration configuration) {
        this.id = id;
        this.plugin = plugin;
        this.configuration = configuration;
    }

    public String getId() { return id; }

    public BearerAccessTokenManagementPlugin getPlugin() { return plugin; }

    public Configuration getConfiguration() { return configuration; }
}
