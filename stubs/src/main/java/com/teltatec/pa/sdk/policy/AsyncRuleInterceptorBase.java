/* Stand-in for the access gateway SDK; not the real SDK: written from what the rules call. */
package com.teltatec.pa.sdk.policy;

import com.teltatec.pa.sdk.http.Exchange;
import com.teltatec.pa.sdk.http.client.HttpClient;
import com.teltatec.pa.sdk.interceptor.Outcome;
import com.teltatec.pa.sdk.ui.ConfigurationField;
import com.teltatec.pa.sdk.util.TemplateRenderer;
import org.springframework.beans.factory.annotation.Autowired;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * A rule the gateway runs on each proxied request: {@link #configure} once, then {@link #handleRequest} before the
 * back end is called and {@link #handleResponse} after it. The gateway fills the {@code @Autowired} fields.
 */
public abstract class AsyncRuleInterceptorBase<T> {
    @Autowired
    private TemplateRenderer templateRenderer;
    @Autowired
    private HttpClient httpClient;
    private T configuration;

    public void configure(T configuration) {
        this.configuration = configuration;
    }

    public T getConfiguration() {
        return configuration;
    }

    public TemplateRenderer getTemplateRenderer() {
        return templateRenderer;
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }

    public abstract List<ConfigurationField> getConfigurationFields();

    public abstract ErrorHandlingCallback getErrorHandlingCallback();

    public abstract CompletionStage<Outcome> handleRequest(Exchange exchange);

    public CompletionStage<Void> handleResponse(Exchange exchange) {
        return CompletableFuture.completedFuture(null);
    }
}
