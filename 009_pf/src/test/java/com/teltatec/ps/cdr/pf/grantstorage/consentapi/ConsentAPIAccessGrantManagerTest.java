package com.teltatec.ps.cdr.pf.grantstorage.consentapi;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltatec.ps.cdr.pf.CdrStandIns;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.sourceid.config.ConfigStore;

class ConsentAPIAccessGrantManagerTest {

    @Test
    void searchThatGetsNoAnswerFindsNothing() throws Exception {
        ConsentAPIAccessGrantManager manager = new ConsentAPIAccessGrantManager(new ConfigStore(Map.of(
                "CONSENT_API_HOST", CdrStandIns.get().remote + "/nowhere", "HTTP_IGNORE_SSL", "true",
                "CONSENT_API_USERNAME", "pf-grants", "CONSENT_API_PASSWORD", "grants-secret")));
        assertNull(manager.getByRefreshToken("unknown"));
        assertTrue(manager.getByClientId("any").isEmpty());
    }
}
