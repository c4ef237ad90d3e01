/*
 * Runs a sync set up for metadata cache retrieval and reads the directory entry it writes. The
 * entry must hold the register document with a removed product and a next-update time beyond the
 * cache lifetime. The second outcome must show that no further changes were fetched. A second
 * check reuses the shared test of initialization without a reachable directory.
 */
package com.teltatec.ps.cdr.pds;

import com.unboundid.ldap.sdk.Entry;
import org.junit.jupiter.api.Test;
import standin.pds.SyncRun;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MetaDataCacheRetrievalSyncSourceTest {

    @Test
    void cachesTheRegisterDocumentUntilItsLifetimeHasPassed() throws Exception {
        try (SyncRun run = SyncRun.run("008-metadata-cache-retrieval")) {
            Entry cache = run.sync.directory().getEntry("cn=GetDataRecipients,ou=metadataCache,o=appintegrations");
            assertTrue(cache.getAttributeValue("cachedJSON").contains("{\"softwareProductId\":\"product-removed\",\"softwareProductStatus\":\"REMOVED\"}"));
            // The pattern reads directory generalized time, with optional milliseconds and a zone
            // offset.
            OffsetDateTime nextUpdate = OffsetDateTime.parse(cache.getAttributeValue("nextUpdate"), DateTimeFormatter.ofPattern("uuuuMMddHHmmss[.SSS]X"));
            // More than 170 seconds ahead shows the time comes from the document's lifetime, not
            // from the short run.
            assertTrue(nextUpdate.isAfter(OffsetDateTime.now().plusSeconds(170)));
            // The second outcome of the run must report that the next poll found nothing to sync.
            assertEquals("getNextBatchOfChanges: no changes", run.sync.outcomes().get(1));
        }
    }

    @Test
    void anUnreachableDirectoryFailsTheInitialization() {
        com.teltatec.ps.cdr.data.in.pds.MetaDataCacheCleanupSyncSourceTest.failsToInitializeWithoutTheDirectory(
                new MetaDataCacheRetrievalSyncSource());
    }
}
