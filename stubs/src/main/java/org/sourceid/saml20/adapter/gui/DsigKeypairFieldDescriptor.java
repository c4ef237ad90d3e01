// Stand-in for the federation server SDK's signing key pair field (its value is a key pair alias); not the real SDK.
package org.sourceid.saml20.adapter.gui;

public class DsigKeypairFieldDescriptor extends FieldDescriptor {

    public DsigKeypairFieldDescriptor(String name, String description) {
        super(name, description);
    }
}
