/* Stand-in for the access gateway SDK; not the real SDK: written from what the rules call. */
package com.teltatec.pa.sdk.http.client;

/** The service could not be reached, or its answer could not be read. */
public class HttpClientException extends Exception {
    public HttpClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
