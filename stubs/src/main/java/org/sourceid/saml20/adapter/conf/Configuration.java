// Stand-in for the federation server SDK's plug-in configuration: fields and tables by their GUI names; not the real SDK.
package org.sourceid.saml20.adapter.conf;

import java.util.Map;

public class Configuration {

    private final Map<String, Field> fields;
    private final Map<String, Table> tables;

    public Configuration(Map<String, Field> fields, Map<String, Table> tables) {
        this.fields = fields;
        this.tables = tables;
    }

    public String getFieldValue(String name) {
        Field field = fields.get(name);
        return field == null ? null : field.getValue();
    }

    public Field getField(String name) { return fields.get(name); }

    public boolean getBooleanFieldValue(String name) { return Boolean.parseBoolean(getFieldValue(name)); }

    public int getIntFieldValue(String name) { return Integer.parseInt(getFieldValue(name)); }

    public Table getTable(String name) { return tables.get(name); }
}
