// Stand-in for the federation server SDK's adapter configuration screen; not the real SDK.
package org.sourceid.saml20.adapter.gui;

import com.teltatec.sdk.GuiConfigDescriptor;

public class AdapterConfigurationGuiDescriptor extends GuiConfigDescriptor {

    public AdapterConfigurationGuiDescriptor(String description) {
        super(description);
    }
}
