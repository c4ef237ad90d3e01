// Stand-in for the federation server SDK's client TLS key pair field (its value is a key pair alias); not the real SDK.
package org.sourceid.saml20.adapter.gui;

public class ClientCertKeypairFieldDescriptor extends FieldDescriptor {

    public ClientCertKeypairFieldDescriptor(String name, String description) {
        super(name, description);
    }
}
