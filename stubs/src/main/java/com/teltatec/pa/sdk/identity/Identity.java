/* Stand-in for the access gateway SDK; not the real SDK: written from what the rules call. */
package com.teltatec.pa.sdk.identity;

import com.fasterxml.jackson.databind.JsonNode;

/** The caller as the gateway knows it: the claims of its access token. */
public class Identity {
    private final JsonNode attributes;

    public Identity(JsonNode attributes) {
        this.attributes = attributes;
    }

    public JsonNode getAttributes() {
        return attributes;
    }
}
