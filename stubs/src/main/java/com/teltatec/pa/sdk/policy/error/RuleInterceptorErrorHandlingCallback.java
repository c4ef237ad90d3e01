/* Stand-in for the access gateway SDK; not the real SDK: written from what the rules call. */
package com.teltatec.pa.sdk.policy.error;

import com.teltatec.pa.sdk.http.Body;
import com.teltatec.pa.sdk.http.Exchange;
import com.teltatec.pa.sdk.http.Headers;
import com.teltatec.pa.sdk.http.HttpStatus;
import com.teltatec.pa.sdk.http.Response;
import com.teltatec.pa.sdk.policy.ErrorHandlingCallback;
import com.teltatec.pa.sdk.policy.config.ErrorHandlerConfigurationImpl;
import com.teltatec.pa.sdk.util.TemplateRenderer;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Writes a rule's error answer from its error handler configuration, with the message a rule left in {@link #POLICY_ERROR_INFO}. */
public class RuleInterceptorErrorHandlingCallback implements ErrorHandlingCallback {
    public static final String POLICY_ERROR_INFO = "policy.error.info";

    private final TemplateRenderer renderer;
    private final ErrorHandlerConfigurationImpl configuration;

    public RuleInterceptorErrorHandlingCallback(TemplateRenderer renderer, ErrorHandlerConfigurationImpl configuration) {
        this.renderer = renderer;
        this.configuration = configuration;
    }

    @Override
    public void writeErrorResponse(Exchange exchange) {
        Map<String, Object> model = new HashMap<>();
        model.put("statusCode", configuration.getErrorResponseCode());
        model.put("statusMessage", configuration.getErrorResponseStatusMsg());
        model.put("message", exchange.getProperty(POLICY_ERROR_INFO));
        Headers headers = new Headers();
        headers.setContentType(configuration.getErrorResponseContentType());
        String page = renderer.render(configuration.getErrorResponseTemplateFile(), model);
        exchange.setResponse(new Response(new HttpStatus(configuration.getErrorResponseCode(), configuration.getErrorResponseStatusMsg()),
                headers, new Body(page.getBytes(StandardCharsets.UTF_8))));
    }
}
