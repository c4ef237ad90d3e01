/* Stand-in for the access gateway SDK; not the real SDK: written from what the rules call. */
package com.teltatec.pa.sdk.http;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** The client's request as the gateway received it; rules may change its headers and body before it goes on. */
public class Request {
    private final Method method;
    private final String uri;
    private final Headers headers;
    private Body body;

    public Request(Method method, String uri, Headers headers, Body body) {
        this.method = method;
        this.uri = uri;
        this.headers = headers;
        this.body = body;
    }

    public Method getMethod() {
        return method;
    }

    /** The path and query, as the client sent them. */
    public String getUri() {
        return uri;
    }

    public Headers getHeaders() {
        return headers;
    }

    public Body getBody() {
        return body;
    }

    public void setBodyContent(byte[] content) {
        body = new Body(content);
    }

    public Map<String, String[]> getQueryStringParams() throws URISyntaxException {
        String query = new URI(uri).getRawQuery();
        return new Body(query == null ? new byte[0] : query.getBytes(StandardCharsets.UTF_8)).parseFormParams();
    }
}
