/* Stand-in for the access gateway SDK; not the real SDK: written from what the rules call. */
package com.teltatec.pa.sdk.http;

import com.teltatec.pa.sdk.identity.Identity;

import java.util.HashMap;
import java.util.Map;

/** One proxied request, its identity, its response once there is one, and properties the rules set. */
public class Exchange {
    private final Request request;
    private final Identity identity;
    private final Map<String, Object> properties = new HashMap<>();
    private Response response;

    public Exchange(Request request, Identity identity) {
        this.request = request;
        this.identity = identity;
    }

    public Request getRequest() {
        return request;
    }

    /** The identity the gateway derived from the request, or null. */
    public Identity getIdentity() {
        return identity;
    }

    public Response getResponse() {
        return response;
    }

    public void setResponse(Response response) {
        this.response = response;
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }
}
