// Stand-in for the federation server SDK's authentication API plug-in interface; not the real SDK.
package com.teltatec.sdk.api.authn;

import com.teltatec.sdk.api.authn.spec.PluginApiSpec;

public interface AuthnApiPlugin {

    /** The states the plug-in answers and the actions each accepts. */
    PluginApiSpec getApiSpec();
}
