/* Stand-in for the access gateway SDK; not the real SDK: written from what the rules call. */
package com.teltatec.pa.sdk.http.client;

import com.teltatec.pa.sdk.accessor.tps.ThirdPartyServiceModel;
import com.teltatec.pa.sdk.http.HeaderField;
import com.teltatec.pa.sdk.http.HttpStatus;

import javax.net.ssl.SSLContext;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;

/** Sends the rules' requests to the third-party services, whose base URLs the gateway configuration names. */
public class HttpClient {
    private final Map<String, String> services;
    private final java.net.http.HttpClient client;

    public HttpClient(Map<String, String> services, SSLContext ssl) {
        this.services = services;
        this.client = java.net.http.HttpClient.newBuilder().sslContext(ssl)
                .version(java.net.http.HttpClient.Version.HTTP_1_1).build();
    }

    public CompletionStage<ClientResponse> send(ClientRequest request, ThirdPartyServiceModel service) {
        String base = service == null ? null : services.get(service.getName());
        if (base == null) {
            return CompletableFuture.failedFuture(new CompletionException(
                    new HttpClientException("no such third-party service: " + (service == null ? null : service.getName()), null)));
        }
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(base + request.getUri()))
                .method(request.getMethod().getName(), HttpRequest.BodyPublishers.ofByteArray(request.getBody()));
        for (HeaderField field : request.getHeaders().getHeaderFields()) {
            builder.header(field.getName(), field.getValue());
        }
        return client.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofByteArray())
                .handle((response, failure) -> {
                    if (failure != null) {
                        throw new CompletionException(new HttpClientException("calling " + base + " failed", failure));
                    }
                    return new ClientResponse(new HttpStatus(response.statusCode(), ""), response.body());
                });
    }
}
