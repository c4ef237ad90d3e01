package com.teltatec.ps.pge.impersonation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.NamingException;
import javax.naming.directory.SearchControls;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.sourceid.saml20.domain.LdapDataSource;
import org.sourceid.saml20.domain.mgmt.DataSourceManager;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;
import org.sourceid.util.log.AttributeMap;

/**
 * This class provides a consistent way for adapters to query the configured LDAP directories.
 */
public final class LDAPQuery {

    /**
     * The Log.
     */
    private final transient Log log = LogFactory.getLog(this.getClass());

    /**
     * Map used to cache the ldap data sources that have previously been retrieved from the admin console configuration.
     */
    private static Map<String, LdapDataSource> ldapMap = new ConcurrentHashMap<>();

    /**
     * The ldap data source.
     */
    private transient LdapDataSource ldapDataSource;

    /**
     * Constructor for LDAPQuery class.
     *
     * @param ldapInstanceID The name of the LDAP data source as configured in the admin console.
     * @throws NamingException If there is a problem querying LDAP.
     */
    public LDAPQuery(String ldapInstanceID) throws NamingException {
        // The data source is resolved once, at construction, and reused for every query made
        // through this instance.
        setLdapInstance(ldapInstanceID);
    }

    /**
     * Gets an <code>LdapDataSource</code> object from the provided LDAP data source name.
     *
     * @param ldapInstanceID The name of the LDAP data source as configured in the admin console.
     * @throws javax.naming.NamingException If there is a problem querying LDAP.
     */
    public void setLdapInstance(String ldapInstanceID) throws NamingException {
        log.debug("=== setLdapInstance(...) START ===");
        DataSourceManager dsm = MgmtFactory.getDataSourceManager();
        log.debug("setLdapInstance() :: ldap instance id :: " + ldapInstanceID);

        // The cache is static and shared by all instances. Once an id is stored, its entry is
        // reused for as long as the class is loaded. Nothing here removes or refreshes it.
        if (ldapMap.containsKey(ldapInstanceID)) {
            ldapDataSource = ldapMap.get(ldapInstanceID);
            if (ldapDataSource == null) {
                ldapDataSource = dsm.getLdapDataSource(ldapInstanceID);
            }
        } else {
            ldapDataSource = dsm.getLdapDataSource(ldapInstanceID);
            if (ldapDataSource != null) {
                ldapMap.put(ldapInstanceID, ldapDataSource);
            }
        }

        log.debug("setLdapInstance() :: ldap host :: " + (ldapDataSource == null ? null : ldapDataSource.getHost()));
        
        log.debug("=== setLdapInstance(...) END ===");
    }

    /**
     * Method to run an LDAP query and return attributes depending if objects exist.
     *
     * @param searchBase
     *            Base DN for search.
     * @param filter
     *            Filter for search.
     * @param searchScope
     *            Scope for search.
     * @param attrs
     *            Array of attributes to be returned.
     * @param countLimit
     *            The max number of results to return.
     * @return A list of the LDAP AttributeMaps matched by the query, or null if there is no data source.
     * @throws NamingException
     *             If there is a problem querying LDAP.
     */
    public List<AttributeMap> getAttributesOfMatchingObjects(String searchBase, String filter, int searchScope, String[] attrs,
                    int countLimit) throws NamingException {
        // A null base DN is searched as the empty string rather than passed on as null.
        final String realSearchBase = StringUtils.defaultString(searchBase);
        List<AttributeMap> attributeMaps = null;

        // With no data source the method returns null, not an empty list. Callers must tell the
        // two apart.
        if (ldapDataSource == null) {
            log.debug("getAttributesOfMatchingObjects() :: ldap data source is null, no ldap search executed");
        } else {
            log.debug("getAttributesOfMatchingObjects() :: ldap data source :: " + ldapDataSource.getId() + " (" + ldapDataSource.getHost()
                            + ")");
            attributeMaps = ldapDataSource.getAttributesOfMatchingObjects(realSearchBase, filter, searchScope, attrs, countLimit);
        }

        return attributeMaps;
    }

    /**
     * Query the LDAP directory with a subtree search and return the values of the
     * requested attributes of all matching objects.
     *
     * @param ldapBaseDN
     *            The LDAP base DN.
     * @param ldapFilter
     *            The LDAP filter.
     * @param ldapAttributes
     *            The list of LDAP attributes.
     * @return The list of LDAP attribute values, empty if nothing was found.
     */
    public List<String> getAttributes(String ldapBaseDN, String ldapFilter, List<String> ldapAttributes) {
        log.debug("=== getAttributes(...) START ===");
        final List<String> attributes = new ArrayList<>();

        try {
            // The array is built in the same order as ldapAttributes, which the loop below relies
            // on when reading values back.
            final String[] attributesToReturn = ldapAttributes.toArray(new String[ldapAttributes.size()]);
            final List<AttributeMap> ldapResult = getAttributesOfMatchingObjects(
                    ldapBaseDN,
                    ldapFilter,
                    SearchControls.SUBTREE_SCOPE,
                    attributesToReturn,
                    0);
            log.debug("LDAP query :: " + (ldapResult == null ? 0 : ldapResult.size()) + " object(s) found");

            if (ldapResult == null || ldapResult.isEmpty()) {
                log.warn("LDAP query: no objects found");
            } else {
                // Results are flattened object by object, one entry per requested attribute, in
                // the order of ldapAttributes. For example, two matches and attributes [uid, mail]
                // give [uid1, mail1, uid2, mail2]. Each value is added as returned, so the list
                // size is always matches × attributes and positions stay aligned.
                for (AttributeMap attributeMap : ldapResult) {
                    for (String attribute : ldapAttributes) {
                        final String attributeValue = attributeMap.getSingleValue(attribute);

                        log.debug("LDAP query :: attribute value :: " + attributeValue);
                        attributes.add(attributeValue);
                    }
                }
            }
        } catch (NamingException e) {
            // The exception is logged and not rethrown. The caller receives whatever was gathered
            // before the failure. When the search itself fails, that is an empty list, the same as
            // for no match.
            log.error("Naming exception when querying the LDAP directory.", e);
        }

        log.debug("=== getAttributes(...) END ===");

        return attributes;
    }

}
