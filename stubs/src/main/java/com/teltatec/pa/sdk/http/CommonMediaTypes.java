/* Stand-in for the access gateway SDK; not the real SDK: written from what the rules call. */
package com.teltatec.pa.sdk.http;

public final class CommonMediaTypes {
    public static final String JSON = "application/json";
    public static final String APPLICATION_FORM_URL = "application/x-www-form-urlencoded";

    private CommonMediaTypes() {
    }
}
