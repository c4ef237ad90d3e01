/*
 * Runs, for this module's MetaDataCacheCleanupSyncSource, two checks kept in a shared test class
 * of the data.in.pds package. One is the cleanup of a removed product's client and consents under
 * the named run config. The other is initialization failing when the directory cannot be reached.
 */
package com.teltatec.ps.cdr.pds;

import org.junit.jupiter.api.Test;

class MetaDataCacheCleanupSyncSourceTest {

    @Test
    void removesTheClientAndConsentsOfRemovedProducts() throws Exception {
        com.teltatec.ps.cdr.data.in.pds.MetaDataCacheCleanupSyncSourceTest
                .removesTheClientAndConsentsOfRemovedProductsOnce("008-metadata-cache-cleanup");
    }

    @Test
    void anUnreachableDirectoryFailsTheInitialization() {
        com.teltatec.ps.cdr.data.in.pds.MetaDataCacheCleanupSyncSourceTest.failsToInitializeWithoutTheDirectory(
                new MetaDataCacheCleanupSyncSource(), "--client-storage-basedn", "ou=clients,o=appintegrations",
                "--consent-storage-basedn", "ou=consents,o=appintegrations", "--clientid-prefix", "dcr-");
    }
}
