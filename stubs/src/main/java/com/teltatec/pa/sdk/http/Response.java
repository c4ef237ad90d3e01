/* Stand-in for the access gateway SDK; not the real SDK: written from what the rules call. */
package com.teltatec.pa.sdk.http;

/** The answer the client gets: the back end's, or one a rule or error callback wrote. */
public class Response {
    private final HttpStatus status;
    private final Headers headers;
    private Body body;

    public Response(HttpStatus status, Headers headers, Body body) {
        this.status = status;
        this.headers = headers;
        this.body = body;
    }

    public HttpStatus getStatus() {
        return status;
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
}
