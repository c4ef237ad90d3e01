/* Stand-in for the access gateway SDK; not the real SDK: written from what the rules call. */
package com.teltatec.pa.sdk.ui;

/** One field of a rule's configuration form. */
public class ConfigurationField {
    private final String name;
    private final UIElement element;

    public ConfigurationField(String name, UIElement element) {
        this.name = name;
        this.element = element;
    }

    public String getName() {
        return name;
    }

    public UIElement getElement() {
        return element;
    }
}
