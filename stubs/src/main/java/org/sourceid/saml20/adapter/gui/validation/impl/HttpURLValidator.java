// Stand-in for the federation server SDK's http(s) URL validator (an empty value is left to RequiredFieldValidator); not the real SDK.
package org.sourceid.saml20.adapter.gui.validation.impl;

import org.sourceid.saml20.adapter.conf.Field;
import org.sourceid.saml20.adapter.gui.validation.FieldValidator;

public class HttpURLValidator implements FieldValidator {

    @Override
    public String validate(Field field) {
        String value = field.getValue();
        return value == null || value.isEmpty() || value.matches("https?://[^\\s/]+\\S*") ? null : "must be an http(s) URL";
    }
}
