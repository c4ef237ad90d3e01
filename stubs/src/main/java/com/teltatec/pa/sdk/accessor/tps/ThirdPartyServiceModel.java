/* Stand-in for the access gateway SDK; not the real SDK: written from what the rules call. */
package com.teltatec.pa.sdk.accessor.tps;

import com.fasterxml.jackson.annotation.JsonCreator;

/** A third-party service, by the name the gateway configuration gives its base URL. */
public class ThirdPartyServiceModel {
    private final String name;

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public ThirdPartyServiceModel(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
