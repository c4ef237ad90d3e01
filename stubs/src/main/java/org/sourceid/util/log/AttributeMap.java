// Stand-in for the federation server SDK's attribute map; not the real SDK.
package org.sourceid.util.log;

import java.util.HashMap;

import org.sourceid.saml20.adapter.attribute.AttributeValue;

public class AttributeMap extends HashMap<String, AttributeValue> {

    /** The first value of the attribute, or null when the entry has none. */
    public String getSingleValue(String name) {
        AttributeValue value = get(name);
        return value == null ? null : value.getValue();
    }
}
