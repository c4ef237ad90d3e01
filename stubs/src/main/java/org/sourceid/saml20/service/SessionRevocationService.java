// Stand-in for the federation server's session revocation list (in memory); not the real SDK.
package org.sourceid.saml20.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionRevocationService {

    private final Map<String, RevokedSriInfo> revoked = new ConcurrentHashMap<>();

    public void addRevokedSri(String sri) {
        revoked.put(sri, new RevokedSriInfo(sri, System.currentTimeMillis()));
    }

    /** The revocation of that reference, or null when it is not revoked. */
    public RevokedSriInfo getRevokedSriInfo(String sri) { return revoked.get(sri); }
}
