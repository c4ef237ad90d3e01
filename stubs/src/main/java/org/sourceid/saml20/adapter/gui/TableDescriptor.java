// Stand-in for the federation server SDK's table descriptor: its columns; not the real SDK.
package org.sourceid.saml20.adapter.gui;

import java.util.ArrayList;
import java.util.List;

public class TableDescriptor {

    private final String name;
    private final String description;
    private final List<FieldDescriptor> columns;

    public TableDescriptor(String name, String description, List<FieldDescriptor> columns) {
        this.name = name;
        this.description = description;
        this.columns = columns;
    }

    public TableDescriptor(String name, String description) {
        this(name, description, new ArrayList<>());
    }

    public void addRowField(FieldDescriptor column) { columns.add(column); }

    public String getName() { return name; }

    public List<FieldDescriptor> getColumns() { return columns; }
}
