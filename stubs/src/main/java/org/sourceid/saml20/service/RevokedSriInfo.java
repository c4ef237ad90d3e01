// Stand-in for the federation server SDK's record of a revoked session reference; not the real SDK.
package org.sourceid.saml20.service;

public class RevokedSriInfo {

    private final String sri;
    private final long revokedAt;

    public RevokedSriInfo(String sri, long revokedAt) {
        this.sri = sri;
        this.revokedAt = revokedAt;
    }
}
