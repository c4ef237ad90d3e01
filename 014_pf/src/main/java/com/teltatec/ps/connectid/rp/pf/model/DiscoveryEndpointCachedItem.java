/*
 * Wraps a discovery JSON object with an absolute expiry in epoch seconds, fixed at construction;
 * once expired, the getter returns null instead of the object.
 */
package com.teltatec.ps.connectid.rp.pf.model;

import java.time.Instant;

import org.json.JSONObject;

public final class DiscoveryEndpointCachedItem {
    private final Long expiry;
    private final JSONObject discoveryObject;

    public DiscoveryEndpointCachedItem(final int expirySeconds, final JSONObject discoveryObject) {
        this.expiry = Instant.now().getEpochSecond() + expirySeconds;
        this.discoveryObject = discoveryObject;
    }

    public Long getExpiry() {
        return expiry;
    }

    public JSONObject getDiscoveryObject() {
        if (isExpired()) {
            return null;
        }

        return discoveryObject;
    }

    public boolean isExpired() {
        // The comparison is strict, so an item built at second t with 600 seconds stays valid
        // through second t+600.
        if (Instant.now().getEpochSecond() > this.expiry) {
            return true;
        }

        return false;
    }
}
