// Stand-in for the federation server SDK's description of a plug-in's authentication API; not the real SDK.
package com.teltatec.sdk.api.authn.spec;

import java.util.List;

public class PluginApiSpec {

    private final List<AuthnStateSpec> states;

    public PluginApiSpec(List<AuthnStateSpec> states) {
        this.states = states;
    }
}
