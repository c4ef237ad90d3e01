// Stand-in for the federation server SDK's selector descriptor; not the real SDK.
package com.teltatec.sdk;

import java.util.Set;

public class AuthenticationSelectorDescriptor extends PluginDescriptor {

    private final Set<String> results;
    private boolean supportsExtendedResults;

    public AuthenticationSelectorDescriptor(String type, AuthenticationSelector selector,
            GuiConfigDescriptor guiConfigDescriptor, Set<String> results) {
        super(type, guiConfigDescriptor);
        this.results = results;
    }

    public void setSupportsExtendedResults(boolean supportsExtendedResults) {
        this.supportsExtendedResults = supportsExtendedResults;
    }
}
