// Stand-in for the federation server SDK's whole-configuration validator; not the real SDK.
package org.sourceid.saml20.adapter.gui.validation;

import org.sourceid.saml20.adapter.conf.Configuration;

public interface ConfigurationValidator {

    void validate(Configuration configuration) throws ValidationException;
}
