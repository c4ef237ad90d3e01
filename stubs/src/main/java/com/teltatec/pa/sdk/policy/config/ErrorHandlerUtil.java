/* Stand-in for the access gateway SDK; not the real SDK: written from what the rules call. */
package com.teltatec.pa.sdk.policy.config;

import com.teltatec.pa.sdk.ui.ConfigurationBuilder;
import com.teltatec.pa.sdk.ui.ConfigurationField;

import java.util.List;

public final class ErrorHandlerUtil {
    private ErrorHandlerUtil() {
    }

    /** The fields of {@link ErrorHandlerConfigurationImpl}, for a rule's configuration form. */
    public static List<ConfigurationField> getConfigurationFields() {
        return ConfigurationBuilder.from(ErrorHandlerConfigurationImpl.class).toConfigurationFields();
    }
}
