// Stand-in for the federation server SDK's radio group field; not the real SDK.
package org.sourceid.saml20.adapter.gui;

public class RadioGroupFieldDescriptor extends FieldDescriptor {

    public RadioGroupFieldDescriptor(String name, String description, String[] options) {
        super(name, description);
    }
}
