// Stand-in for the federation server SDK's drop-down of access-token manager ids; not the real SDK.
package org.sourceid.saml20.adapter.gui;

public class BearerAccessTokenFieldDescriptor extends SelectFieldDescriptor {

    public BearerAccessTokenFieldDescriptor(String name, String description) {
        super(name, description);
    }
}
