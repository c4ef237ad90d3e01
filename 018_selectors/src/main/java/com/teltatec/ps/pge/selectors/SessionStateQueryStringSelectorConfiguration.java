package com.teltatec.ps.pge.selectors;

import com.teltatec.sdk.AuthenticationSelectorDescriptor;
import com.teltatec.sdk.GuiConfigDescriptor;

import java.util.HashSet;
import java.util.Set;

import org.sourceid.saml20.adapter.conf.Configuration;

/**
 * Handles the configuration for the selector. At this time no configurable parameters exist but the
 * basic descriptions are handled in this class.
 */
public class SessionStateQueryStringSelectorConfiguration {

    public static final String VERSION_NUMBER = "1.1.1-SNAPSHOT";
    /**
     * Evaluates to "Session State Query String Selector v1.1.1-SNAPSHOT".
     */
    public static final String SELECTOR_DESCRIPTION = "Session State Query String Selector v" + VERSION_NUMBER;
    /**
     * The selector always returns this value, and it is the only entry in the descriptor's result
     * set. Changing it changes both.
     */
    public static final String DEFAULT_CONTEXT_RESULT = "Success";

    public void configure(Configuration config) {
        // We don't have any Authentication Selector centric settings at the moment

    }

    public AuthenticationSelectorDescriptor getAuthenticationSelectorDescriptor(SessionStateQueryStringSelector selector) {

        GuiConfigDescriptor guiConfigDescriptor = new GuiConfigDescriptor(SELECTOR_DESCRIPTION);
        // This lists the results the selector declares it can return. It holds only
        // DEFAULT_CONTEXT_RESULT.
        Set<String> results = new HashSet<String>();
        results.add(DEFAULT_CONTEXT_RESULT);

        AuthenticationSelectorDescriptor authSelectorDescriptor = new AuthenticationSelectorDescriptor(
                "Session State Query String Selector", selector, guiConfigDescriptor, results);
        authSelectorDescriptor.setSupportsExtendedResults(true);
        return authSelectorDescriptor;

    }

}
