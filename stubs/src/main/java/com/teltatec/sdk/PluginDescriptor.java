// Stand-in for the federation server SDK's plug-in descriptor; not the real SDK. The host reads the GUI descriptor's fields and tables.
package com.teltatec.sdk;

public class PluginDescriptor {

    private final String type;
    private final GuiConfigDescriptor guiConfigDescriptor;

    public PluginDescriptor(String type, GuiConfigDescriptor guiConfigDescriptor) {
        this.type = type;
        this.guiConfigDescriptor = guiConfigDescriptor;
    }

    public PluginDescriptor(String type, Object plugin, GuiConfigDescriptor guiConfigDescriptor, String version) {
        this(type, guiConfigDescriptor);
    }

    public void setMetadata(java.util.Map<String, Object> metadata) { }

    public GuiConfigDescriptor getGuiConfigDescriptor() { return guiConfigDescriptor; }
}
