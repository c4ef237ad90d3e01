// Stand-in for the federation server SDK's configured field value; not the real SDK.
package org.sourceid.saml20.adapter.conf;

public class Field {

    private final String name;
    private final String value;

    public Field(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() { return name; }

    public String getValue() { return value; }
}
