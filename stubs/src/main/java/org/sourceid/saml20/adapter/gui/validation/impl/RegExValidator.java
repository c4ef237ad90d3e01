// Stand-in for the federation server SDK's regular-expression validator (an empty value is left to RequiredFieldValidator); not the real SDK.
package org.sourceid.saml20.adapter.gui.validation.impl;

import java.util.regex.Pattern;

import org.sourceid.saml20.adapter.conf.Field;
import org.sourceid.saml20.adapter.gui.validation.FieldValidator;

public class RegExValidator implements FieldValidator {

    private final Pattern pattern;

    public RegExValidator(String regex) {
        this.pattern = Pattern.compile(regex);
    }

    @Override
    public String validate(Field field) {
        String value = field.getValue();
        return value == null || value.isEmpty() || pattern.matcher(value).matches() ? null : "must match " + pattern;
    }
}
