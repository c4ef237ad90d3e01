// Stand-in for the federation server SDK's data store register; not the real SDK. The host stand-in adds the data stores its config names.
package org.sourceid.saml20.domain.mgmt;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.sourceid.saml20.domain.LdapDataSource;

public class DataSourceManager {

    private final Map<String, LdapDataSource> ldapDataSources = new ConcurrentHashMap<>();

    public void add(LdapDataSource dataSource) { ldapDataSources.put(dataSource.getId(), dataSource); }

    /** Answers null for an id that is not configured. */
    public LdapDataSource getLdapDataSource(String id) { return ldapDataSources.get(id); }
}
