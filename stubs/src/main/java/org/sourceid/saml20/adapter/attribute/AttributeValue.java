// Stand-in for the federation server SDK's attribute value; not the real SDK.
package org.sourceid.saml20.adapter.attribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AttributeValue {

    private final List<String> values;

    private final Object objectValue;

    public AttributeValue(Collection<String> values) {
        this.values = new ArrayList<>(values);
        this.objectValue = null;
    }

    public AttributeValue(String value) {
        this(List.of(value));
    }

    /** A value of another type (a number, say), kept as it is and read as text. */
    public AttributeValue(Object value) {
        this.values = List.of(String.valueOf(value));
        this.objectValue = value;
    }

    public Object getObjectValue() { return objectValue != null ? objectValue : getValue(); }

    @com.fasterxml.jackson.annotation.JsonValue
    public Collection<String> getValuesAsCollection() { return values; }

    public String getValue() { return values.isEmpty() ? null : values.get(0); }
}
