// Stand-in for the federation server SDK's management factory; not the real SDK.
package org.sourceid.saml20.domain.mgmt;

import com.teltatec.sdk.accessgrant.AccessGrantManager;

import org.sourceid.oauth20.domain.ClientManager;

public final class MgmtFactory {

    private static final DataSourceManager DATA_SOURCE_MANAGER = new DataSourceManager();

    private static final ClientManager CLIENT_MANAGER = new ClientManager();
    private static final BearerAccessTokenMgmtPluginManager TOKEN_MANAGERS = new BearerAccessTokenMgmtPluginManager();
    private static AccessGrantManager accessGrantManager;

    private MgmtFactory() { }

    public static ClientManager getClientManager() { return CLIENT_MANAGER; }

    public static BearerAccessTokenMgmtPluginManager getBearerAccessTokenMgmtPluginMgr() { return TOKEN_MANAGERS; }

    /** The configured access-grant storage. */
    public static AccessGrantManager getAccessGrantManager() { return accessGrantManager; }

    /** Set by the host when it loads the access-grant storage. */
    public static void setAccessGrantManager(AccessGrantManager manager) { accessGrantManager = manager; }

    public static DataSourceManager getDataSourceManager() { return DATA_SOURCE_MANAGER; }
}
