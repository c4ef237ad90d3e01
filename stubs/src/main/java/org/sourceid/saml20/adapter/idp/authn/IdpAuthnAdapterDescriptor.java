// Stand-in for the federation server SDK's IdP adapter descriptor; not the real SDK.
package org.sourceid.saml20.adapter.idp.authn;

import com.teltatec.sdk.GuiConfigDescriptor;
import com.teltatec.sdk.PluginDescriptor;

import java.util.Set;

import org.sourceid.saml20.adapter.ConfigurableAuthnAdapter;

public class IdpAuthnAdapterDescriptor extends PluginDescriptor {

    private final Set<String> attributeContract;

    /**
     * This stub drops adapter, supportsExtendedContract and supportsLogout, and never exposes the
     * contract; the SDK's descriptor keeps them.
     */
    public IdpAuthnAdapterDescriptor(ConfigurableAuthnAdapter adapter, String type, Set<String> attributeContract,
            boolean supportsExtendedContract, GuiConfigDescriptor guiConfigDescriptor, boolean supportsLogout) {
        super(type, guiConfigDescriptor);
        this.attributeContract = attributeContract;
    }
}
