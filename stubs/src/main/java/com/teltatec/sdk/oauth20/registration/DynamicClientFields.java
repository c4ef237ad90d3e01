// Stand-in for the federation server SDK's registration metadata names; not the real SDK.
package com.teltatec.sdk.oauth20.registration;

public enum DynamicClientFields {
    SOFTWARE_STATEMENT("software_statement");

    private final String name;

    DynamicClientFields(String name) {
        this.name = name;
    }

    public String getName() { return name; }
}
