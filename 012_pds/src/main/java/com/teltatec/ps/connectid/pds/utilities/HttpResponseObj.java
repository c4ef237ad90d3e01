package com.teltatec.ps.connectid.pds.utilities;

/**
 * Status code and body of an HTTP response, as MASSLClientUtils returns it.
 */
public class HttpResponseObj {

    private final int statusCode;
    private final String responseBody;

    public HttpResponseObj(final int statusCode, final String responseBody) {
        this.statusCode = statusCode;
        this.responseBody = responseBody;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getResponseBody() {
        return responseBody;
    }
}
