// Stand-in for the federation server SDK's drop-down field; not the real SDK.
package org.sourceid.saml20.adapter.gui;

public class SelectFieldDescriptor extends FieldDescriptor {

    public SelectFieldDescriptor(String name, String description, String[] options) {
        super(name, description);
    }

    protected SelectFieldDescriptor(String name, String description) {
        super(name, description);
    }
}
