// Stand-in for the federation server SDK's text field; not the real SDK.
package org.sourceid.saml20.adapter.gui;

public class TextFieldDescriptor extends FieldDescriptor {

    public TextFieldDescriptor(String name, String description) {
        super(name, description);
    }

    public TextFieldDescriptor(String name, String description, boolean encrypted) {
        super(name, description);
    }
}
