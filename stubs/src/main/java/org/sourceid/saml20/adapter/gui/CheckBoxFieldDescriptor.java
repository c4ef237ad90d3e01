// Stand-in for the federation server SDK's check box ("true" or "false"); not the real SDK.
package org.sourceid.saml20.adapter.gui;

public class CheckBoxFieldDescriptor extends FieldDescriptor {

    public CheckBoxFieldDescriptor(String name, String description) {
        super(name, description);
    }

    public void setDefaultValue(boolean defaultValue) { setDefaultValue(String.valueOf(defaultValue)); }
}
