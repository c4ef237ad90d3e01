// Stand-in for the federation server SDK's registration plug-in descriptor; not the real SDK.
package com.teltatec.sdk.oauth20.registration;

import com.teltatec.sdk.GuiConfigDescriptor;
import com.teltatec.sdk.PluginDescriptor;

public class DynamicClientRegistrationPluginDescriptor extends PluginDescriptor {

    public DynamicClientRegistrationPluginDescriptor(String type, DynamicClientRegistrationPlugin plugin,
            GuiConfigDescriptor guiConfigDescriptor, String version) {
        super(type, guiConfigDescriptor);
    }

    public void setSupportsExtendedContract(boolean supportsExtendedContract) { }
}
