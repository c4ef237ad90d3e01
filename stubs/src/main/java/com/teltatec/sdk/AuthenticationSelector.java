// Stand-in for the federation server SDK's authentication selector interface; not the real SDK.
package com.teltatec.sdk;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.sourceid.saml20.adapter.conf.Configuration;

public interface AuthenticationSelector {

    AuthenticationSelectorContext selectContext(HttpServletRequest req, HttpServletResponse resp,
            Map<AuthenticationSourceKey, String> mappedAuthnSourcesNames, Map<String, Object> extraParameters,
            String resumePath);

    @SuppressWarnings("rawtypes")
    void callback(HttpServletRequest req, HttpServletResponse resp, Map authnIdentifiers,
            AuthenticationSourceKey authenticationSourceKey, AuthenticationSelectorContext authnSelectorContext);

    void configure(Configuration config);

    PluginDescriptor getPluginDescriptor();
}
