// Stand-in for the federation server SDK's text area field; not the real SDK.
package org.sourceid.saml20.adapter.gui;

public class TextAreaFieldDescriptor extends FieldDescriptor {

    public TextAreaFieldDescriptor(String name, String description, int rows, int columns) {
        super(name, description);
    }
}
