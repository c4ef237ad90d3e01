// Stand-in for the federation server SDK's integer validator (an empty value is left to RequiredFieldValidator); not the real SDK.
package org.sourceid.saml20.adapter.gui.validation.impl;

import org.sourceid.saml20.adapter.conf.Field;
import org.sourceid.saml20.adapter.gui.validation.FieldValidator;

public class IntegerValidator implements FieldValidator {

    private final int min;
    private final int max;

    public IntegerValidator() {
        this(Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    public IntegerValidator(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public String validate(Field field) {
        String value = field.getValue();
        if (value == null || value.isEmpty()) {
            return null;
        }
        return value.matches("-?\\d{1,9}") && Integer.parseInt(value) >= min && Integer.parseInt(value) <= max ? null
                : "must be an integer from " + min + " to " + max;
    }
}
