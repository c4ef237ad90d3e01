// Stand-in for the federation server SDK's configuration screen: its fields and tables; not the real SDK.
package com.teltatec.sdk;

import java.util.ArrayList;
import java.util.List;

import org.sourceid.saml20.adapter.gui.FieldDescriptor;
import org.sourceid.saml20.adapter.gui.TableDescriptor;

public class GuiConfigDescriptor {

    private final String description;
    private final List<FieldDescriptor> fields = new ArrayList<>();
    private final List<TableDescriptor> tables = new ArrayList<>();

    public GuiConfigDescriptor(String description) {
        this.description = description;
    }

    public void addField(FieldDescriptor field) { fields.add(field); }

    public void addTable(TableDescriptor table) { tables.add(table); }

    public String getDescription() { return description; }

    public List<FieldDescriptor> getFields() { return fields; }

    public List<TableDescriptor> getTables() { return tables; }
}
