// Stand-in for the federation server SDK's attribute value; not the real SDK.
package org.sourceid.saml20.adapter.attribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AttributeValue {

    private final List<String> values;

    public AttributeValue(Collection<String> values) {
        this.values = new ArrayList<>(values);
    }

    public String getValue() { return values.isEmpty() ? null : values.get(0); }
}
