// Stand-in for the federation server's persistent grant lifetime rule; not the real SDK.
package org.sourceid.oauth20.domain;

import com.teltatec.sdk.accessgrant.AccessGrant;

public final class PersistentGrantLifetimeHelper {

    /** The host's persistent grant lifetime: a year. */
    private static final long LIFETIME_MILLIS = 365L * 24 * 3600 * 1000;

    private PersistentGrantLifetimeHelper() { }

    /** Gives a grant without an expiry the host's lifetime from its issue time (or now). */
    public static void setExpirationOnGrant(AccessGrant grant, Client client, Long lifetimeMillis) {
        if (grant.getExpires() == null) {
            long from = grant.getIssued() == null ? System.currentTimeMillis() : grant.getIssued();
            grant.setExpires(from + (lifetimeMillis == null ? LIFETIME_MILLIS : lifetimeMillis));
        }
    }
}
