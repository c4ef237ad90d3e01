// Stand-in for the federation server SDK's required-field validator; not the real SDK.
package org.sourceid.saml20.adapter.gui.validation.impl;

import org.sourceid.saml20.adapter.conf.Field;
import org.sourceid.saml20.adapter.gui.validation.FieldValidator;

public class RequiredFieldValidator implements FieldValidator {

    @Override
    public String validate(Field field) {
        return field.getValue() == null || field.getValue().trim().isEmpty() ? "is required" : null;
    }
}
