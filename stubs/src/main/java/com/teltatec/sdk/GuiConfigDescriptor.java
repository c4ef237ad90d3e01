// Stand-in for the federation server SDK's configuration screen: its fields and tables; not the real SDK.
package com.teltatec.sdk;

import java.util.ArrayList;
import java.util.List;

import org.sourceid.saml20.adapter.gui.ActionDescriptor;
import org.sourceid.saml20.adapter.gui.FieldDescriptor;
import org.sourceid.saml20.adapter.gui.TableDescriptor;
import org.sourceid.saml20.adapter.gui.validation.ConfigurationValidator;

public class GuiConfigDescriptor {

    private final String description;
    private final List<FieldDescriptor> fields = new ArrayList<>();
    private final List<TableDescriptor> tables = new ArrayList<>();
    private final List<ActionDescriptor> actions = new ArrayList<>();
    private final List<ConfigurationValidator> validators = new ArrayList<>();

    public GuiConfigDescriptor(String description) {
        this.description = description;
    }

    public void addField(FieldDescriptor field) { fields.add(field); }

    /**
     * Advanced fields go into the same list as ordinary fields in this stub, so getFields returns
     * both, whereas the SDK keeps advanced fields apart behind their own getter.
     */
    public void addAdvancedField(FieldDescriptor field) { fields.add(field); }

    public void addAction(ActionDescriptor action) { actions.add(action); }

    public List<ActionDescriptor> getActions() { return actions; }

    public void addValidator(ConfigurationValidator validator) { validators.add(validator); }

    public List<ConfigurationValidator> getValidators() { return validators; }

    public void addTable(TableDescriptor table) { tables.add(table); }

    public List<FieldDescriptor> getFields() { return fields; }

    public List<TableDescriptor> getTables() { return tables; }
}
