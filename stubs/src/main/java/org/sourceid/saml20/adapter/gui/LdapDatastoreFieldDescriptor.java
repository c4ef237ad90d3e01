// Stand-in for the federation server SDK's LDAP data store field (its value is a data store id); not the real SDK.
package org.sourceid.saml20.adapter.gui;

public class LdapDatastoreFieldDescriptor extends FieldDescriptor {

    public LdapDatastoreFieldDescriptor(String name, String description) {
        super(name, description);
    }
}
