/*
 * Tests ConsentAPIAccessGrantManager against the remote servers that CdrStandIns.get() starts. A
 * host with nothing to answer at it leaves searches empty. Saves, updates and revocations that the
 * remote refuses must raise AccessGrantManagementException. The manager helper varies only host
 * and password, so each test can aim at a different path or credentials.
 */
package com.teltatec.ps.cdr.pf.grantstorage.consentapi;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltatec.ps.cdr.pf.CdrStandIns;
import com.teltatec.sdk.accessgrant.AccessGrant;
import com.teltatec.sdk.accessgrant.AccessGrantAttributesHolder;
import com.teltatec.sdk.accessgrant.exception.AccessGrantManagementException;
import com.teltatec.sdk.oauth20.Scope;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.sourceid.config.ConfigStore;
import org.sourceid.saml20.adapter.attribute.AttributeValue;
import org.sourceid.util.log.AttributeMap;

class ConsentAPIAccessGrantManagerTest {

    /**
     * Username pf-grants, the ignore-SSL flag and the default consent definition are fixed. Map.of
     * rejects null values, so neither host nor password may be null.
     */
    private static ConsentAPIAccessGrantManager manager(String host, String password) throws Exception {
        return new ConsentAPIAccessGrantManager(new ConfigStore(Map.of(
                "CONSENT_API_HOST", host, "HTTP_IGNORE_SSL", "true",
                "CONSENT_API_USERNAME", "pf-grants", "CONSENT_API_PASSWORD", password,
                "CONSENT_API_DEFAULT_DEFINITION", "{\"id\":\"cdr-data-sharing\",\"version\":\"1.0\",\"locale\":\"en-AU\"}")));
    }

    @Test
    void searchThatGetsNoAnswerFindsNothing() throws Exception {
        // Appending /nowhere aims the consent API host at a path where the test expects no usable
        // answer.
        ConsentAPIAccessGrantManager manager = manager(CdrStandIns.get().remote + "/nowhere", "grants-secret");
        // A refresh-token lookup returns null and a client-id lookup an empty result, rather than
        // throwing.
        assertNull(manager.getByRefreshToken("unknown"));
        assertTrue(manager.getByClientId("any").isEmpty());
    }

    /** A grant of alice's, with an hour of sharing and, when given, the id of the consent it updates. */
    private static void save(ConsentAPIAccessGrantManager manager, String consentId) {
        AttributeMap extended = new AttributeMap();
        // The expiry is in epoch seconds plus an hour: a clock at 1,700,000,000,000 ms gives
        // "1700003600".
        extended.put("SHARING_DURATION_EXPIRES_AT", new AttributeValue(String.valueOf(System.currentTimeMillis() / 1000 + 3600)));
        // With a consent id the save is an update of that consent; without one it creates a new
        // consent.
        if (consentId != null) {
            extended.put("CONSENTAPI_ID", new AttributeValue(consentId));
        }
        manager.saveGrant(new AccessGrant("digest", null, "alice", "authorization_code", new Scope(new String[] {"openid"}),
                "data-recipient-1", System.currentTimeMillis(), 0L, null, null),
                new AccessGrantAttributesHolder(extended, new AttributeMap()));
    }

    @Test
    void refusedSaveUpdateAndRevocationAreFailures() throws Exception {
        String remote = CdrStandIns.get().remote;
        // The manager is built inside the lambda, and its wrong password makes the save of a new
        // consent fail.
        assertThrows(AccessGrantManagementException.class, () -> save(manager(remote, "wrong-secret"), null));
        ConsentAPIAccessGrantManager manager = manager(remote, "grants-secret");
        // With the right password, updating a consent id the remote does not know is still
        // refused.
        assertThrows(AccessGrantManagementException.class, () -> save(manager, "no-such-consent"));
        assertThrows(AccessGrantManagementException.class, () -> manager.revokeGrant("alice", "no-such-consent"));
    }
}
