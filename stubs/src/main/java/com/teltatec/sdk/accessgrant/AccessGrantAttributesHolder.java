// Stand-in for the federation server SDK's grant attributes: the extended ones and the authentication context's; not the real SDK.
package com.teltatec.sdk.accessgrant;

import org.sourceid.util.log.AttributeMap;

public class AccessGrantAttributesHolder {

    private final AttributeMap extendedGrantAttrs;
    private final AttributeMap authnContextAttrs;

    public AccessGrantAttributesHolder(AttributeMap extendedGrantAttrs, AttributeMap authnContextAttrs) {
        this.extendedGrantAttrs = extendedGrantAttrs;
        this.authnContextAttrs = authnContextAttrs;
    }

    public AttributeMap getExtendedGrantAttrs() { return extendedGrantAttrs; }

    public AttributeMap getAuthnContextAttrs() { return authnContextAttrs; }
}
