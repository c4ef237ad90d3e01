// Stand-in for the federation server SDK's field validator; not the real SDK.
package org.sourceid.saml20.adapter.gui.validation;

import org.sourceid.saml20.adapter.conf.Field;

public interface FieldValidator {

    /** Answers why the field is not valid, or null when it is. */
    String validate(Field field);
}
