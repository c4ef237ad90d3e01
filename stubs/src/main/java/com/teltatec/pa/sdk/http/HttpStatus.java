/* Stand-in for the access gateway SDK; not the real SDK: written from what the rules call. */
package com.teltatec.pa.sdk.http;

/** An HTTP status; two are equal when their codes are. */
public final class HttpStatus {
    public static final HttpStatus OK = new HttpStatus(200, "OK");
    public static final HttpStatus UNAUTHORIZED = new HttpStatus(401, "Unauthorized");
    public static final HttpStatus NOT_FOUND = new HttpStatus(404, "Not Found");

    private final int code;
    private final String message;

    public HttpStatus(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof HttpStatus && ((HttpStatus) other).code == code;
    }

    @Override
    public int hashCode() {
        return code;
    }

    @Override
    public String toString() {
        return code + " " + message;
    }
}
