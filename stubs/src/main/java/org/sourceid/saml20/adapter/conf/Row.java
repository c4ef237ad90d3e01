// Stand-in for the federation server SDK's configured table row; not the real SDK.
package org.sourceid.saml20.adapter.conf;

import java.util.Map;

public class Row {

    private final Map<String, Field> fields;

    public Row(Map<String, Field> fields) {
        this.fields = fields;
    }

    public Field getField(String name) { return fields.get(name); }

    public String getFieldValue(String name) {
        Field field = fields.get(name);
        return field == null ? null : field.getValue();
    }

    public boolean getBooleanFieldValue(String name) { return Boolean.parseBoolean(getFieldValue(name)); }
}
