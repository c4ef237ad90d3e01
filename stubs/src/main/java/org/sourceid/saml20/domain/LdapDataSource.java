// Stand-in for the federation server SDK's LDAP data store; not the real SDK. It searches a real LDAP server with unboundid-ldapsdk.
package org.sourceid.saml20.domain;

import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPURL;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.naming.NamingException;

import org.sourceid.saml20.adapter.attribute.AttributeValue;
import org.sourceid.util.log.AttributeMap;

public class LdapDataSource {

    private final String id;
    private final LDAPURL url;
    private final String bindDn;
    private final String password;

    public LdapDataSource(String id, String url, String bindDn, String password) throws LDAPException {
        this.id = id;
        this.url = new LDAPURL(url);
        this.bindDn = bindDn;
        this.password = password;
    }

    public String getId() { return id; }

    public String getHost() { return url.getHost() + ":" + url.getPort(); }

    /** searchScope takes javax.naming.directory.SearchControls' values (0 object, 1 one level, 2 subtree). */
    public List<AttributeMap> getAttributesOfMatchingObjects(String searchBase, String filter, int searchScope,
            String[] attrs, int countLimit) throws NamingException {
        SearchScope scope = searchScope == 0 ? SearchScope.BASE : searchScope == 1 ? SearchScope.ONE : SearchScope.SUB;
        try (LDAPConnection connection = new LDAPConnection(url.getHost(), url.getPort(), bindDn, password)) {
            SearchRequest request = new SearchRequest(searchBase, scope, filter, attrs == null ? new String[0] : attrs);
            request.setSizeLimit(countLimit);
            List<AttributeMap> result = new ArrayList<>();
            for (SearchResultEntry entry : connection.search(request).getSearchEntries()) {
                AttributeMap map = new AttributeMap();
                for (var attribute : entry.getAttributes()) {
                    map.put(attribute.getName(), new AttributeValue(Arrays.asList(attribute.getValues())));
                }
                result.add(map);
            }
            return result;
        } catch (LDAPException e) {
            NamingException ne = new NamingException(e.getMessage());
            ne.setRootCause(e);
            throw ne;
        }
    }
}
