/*
 * Copies each query string parameter of the request into session state under a prefixed key, then
 * answers with one fixed context result. selectContext does the copying, callback does nothing,
 * and configure and getPluginDescriptor hand off to a configuration object that holds no settings
 * but builds the descriptor listing that single result.
 */
package com.teltatec.ps.pge.selectors;

import com.teltatec.sdk.AuthenticationSelector;
import com.teltatec.sdk.AuthenticationSelectorContext;
import com.teltatec.sdk.AuthenticationSourceKey;
import com.teltatec.sdk.PluginDescriptor;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.state.SessionStateSupport;

/**
 * Selector used to add query string URL parameters as session state attributes.
 */
public class SessionStateQueryStringSelector implements AuthenticationSelector {

    private static final String SESSION_STATE_PREFIX = "SSQS-";
    private final transient Log log = LogFactory.getLog(this.getClass());
    private final transient SessionStateQueryStringSelectorConfiguration config = new SessionStateQueryStringSelectorConfiguration();

    @Override
    public AuthenticationSelectorContext selectContext(HttpServletRequest req, HttpServletResponse resp,
            Map<AuthenticationSourceKey, String> mappedAuthnSourcesNames, Map<String, Object> extraParameters,
            String resumePath) {
        log.debug("selectContext() :: START");

        SessionStateSupport sessionState = new SessionStateSupport();
        Map<String, String[]> queryStringParameters = QueryStringHelper.getQueryParameters(req);

        for (Map.Entry<String, String[]> entry : queryStringParameters.entrySet()) {
            // The prefix keeps these keys apart from other session attributes, so "?lang=en" is
            // stored as "SSQS-lang" with value "en".
            String sessionStateKey = SESSION_STATE_PREFIX + entry.getKey();
            // Only the first value of a parameter is kept; a parameter whose value array is empty
            // is stored as "UNKNOWN" instead.
            String queryStringValue = "UNKNOWN";
            if (entry.getValue().length > 0) {
                queryStringValue = entry.getValue()[0];
            }
            sessionState.setAttribute(sessionStateKey, queryStringValue, req, resp, false);
            log.debug("selectContext() :: " + sessionStateKey + " == " + queryStringValue);
        }

        // Always returns the default result as a CONTEXT result
        AuthenticationSelectorContext context = new AuthenticationSelectorContext();
        context.setResultType(AuthenticationSelectorContext.ResultType.CONTEXT);
        // This result must match the single entry the descriptor declares in its result set, so
        // both read the same constant.
        context.setResult(SessionStateQueryStringSelectorConfiguration.DEFAULT_CONTEXT_RESULT);

        log.debug("selectContext() :: END");
        return context;

    }

    @Override
    public void callback(HttpServletRequest req, HttpServletResponse resp, Map authnIdentifiers,
            AuthenticationSourceKey authenticationSourceKey, AuthenticationSelectorContext authnSelectorContext) {

        // no-op

    }

    @Override
    public void configure(Configuration config) {
        log.debug("configure() :: START");

        log.debug("configure() :: END");
        // The configuration's configure method is empty, so the passed configuration has no effect
        // on selection.
        this.config.configure(config);

    }

    @Override
    public PluginDescriptor getPluginDescriptor() {
        log.debug("getPluginDescriptor() :: START");

        log.debug("getPluginDescriptor() :: END");
        // A new descriptor is built on each call, with extended results enabled and "Success" as
        // its only result.
        return config.getAuthenticationSelectorDescriptor(this);

    }

}
