// Stand-in for the federation server SDK's configuration validation failure; not the real SDK.
package org.sourceid.saml20.adapter.gui.validation;

import java.util.List;

public class ValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ValidationException(List<String> messages) {
        super(String.join("; ", messages));
    }
}
