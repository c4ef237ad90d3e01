// Stand-in for the federation server SDK's management factory; not the real SDK.
package org.sourceid.saml20.domain.mgmt;

public final class MgmtFactory {

    private static final DataSourceManager DATA_SOURCE_MANAGER = new DataSourceManager();
    private static final ClientManager CLIENT_MANAGER = new ClientManager();

    private MgmtFactory() { }

    public static DataSourceManager getDataSourceManager() { return DATA_SOURCE_MANAGER; }

    public static ClientManager getClientManager() { return CLIENT_MANAGER; }
}
