/* Stand-in for the access gateway SDK; not the real SDK: written from what the rules call. */
package com.teltatec.pa.sdk.http.client;

import com.teltatec.pa.sdk.http.HttpStatus;

public class ClientResponse {
    private final HttpStatus status;
    private final byte[] body;

    public ClientResponse(HttpStatus status, byte[] body) {
        this.status = status;
        this.body = body;
    }

    public HttpStatus getStatus() {
        return status;
    }

    public byte[] getBody() {
        return body;
    }
}
