/* Stand-in for the access gateway SDK; not the real SDK: written from what the rules call. */
package com.teltatec.pa.sdk.http.client;

import com.teltatec.pa.sdk.http.Headers;
import com.teltatec.pa.sdk.http.Method;

/** A request a rule sends to a third-party service; the URI is relative to the service's base URL. */
public class ClientRequest {
    private final Method method;
    private final String uri;
    private final Headers headers;
    private final byte[] body;

    public ClientRequest(Method method, String uri, Headers headers) {
        this(method, uri, headers, new byte[0]);
    }

    public ClientRequest(Method method, String uri, Headers headers, byte[] body) {
        this.method = method;
        this.uri = uri;
        this.headers = headers;
        this.body = body;
    }

    public static Headers createHeaders() {
        return new Headers();
    }

    public Method getMethod() {
        return method;
    }

    public String getUri() {
        return uri;
    }

    public Headers getHeaders() {
        return headers;
    }

    public byte[] getBody() {
        return body;
    }
}
