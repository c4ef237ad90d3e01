/*
 * Checks a cleanup sync source. After the config runs, the in-memory directory must lack one
 * client and two consents and still hold one client and one consent. Initialization against a
 * closed port must throw. Both checks are public static, so other test classes can pass in their
 * own config or source.
 */
package com.teltatec.ps.cdr.data.in.pds;

import com.unboundid.directory.sdk.sync.api.SyncSource;
import com.unboundid.directory.sdk.sync.config.SyncSourceConfig;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.LDAPRuntimeException;
import org.junit.jupiter.api.Test;
import standin.pds.SyncRun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

public class MetaDataCacheCleanupSyncSourceTest {

    /** Shared with 008's MetaDataCacheCleanupSyncSourceTest: both sources must remove the same entries. */
    public static void removesTheClientAndConsentsOfRemovedProductsOnce(String config) throws Exception {
        // The directory is read inside the try, before close stops the sync server and the remote
        // servers.
        try (SyncRun run = SyncRun.run(config)) {
            InMemoryDirectoryServer directory = run.sync.directory();
            assertNull(directory.getEntry("pf-oauth-client-id=dcr-657ad72f-9ada-38b0-9870-2740c503722e,ou=clients,o=appintegrations"));
            assertNull(directory.getEntry("cn=consent-1,ou=consents,o=appintegrations"));
            assertNull(directory.getEntry("cn=consent-2,ou=consents,o=appintegrations"));
            assertNotNull(directory.getEntry("pf-oauth-client-id=dcr-57c0ffeb-b7d9-3cba-be91-dabddf40c5a8,ou=clients,o=appintegrations"));
            assertNotNull(directory.getEntry("cn=consent-3,ou=consents,o=appintegrations"));
            // There are four outcomes in all, and the fourth is the poll that finds no change
            // left.
            assertEquals(4, run.sync.outcomes().size());
            assertEquals("getNextBatchOfChanges: no changes", run.sync.outcomes().get(3));
        }
    }

    /** Shared with 008's sources: a directory that does not answer fails the initialization. */
    public static void failsToInitializeWithoutTheDirectory(SyncSource source, String... args) {
        // Parsing happens inside the lambda with the source's own definitions, so a parse error
        // would also fail this assertion; the args must parse cleanly.
        assertThrows(LDAPRuntimeException.class, () -> source.initializeSyncSource(SyncRun.unreachableDirectory(),
                new SyncSourceConfig(), SyncRun.parsed(source::defineConfigArguments, args)));
    }

    @Test
    void removesTheClientAndConsentsOfRemovedProducts() throws Exception {
        removesTheClientAndConsentsOfRemovedProductsOnce("004-metadata-cache-cleanup");
    }

    @Test
    void anUnreachableDirectoryFailsTheInitialization() {
        // These three arguments must parse for the expected LDAPRuntimeException to come from the
        // directory connection.
        failsToInitializeWithoutTheDirectory(new MetaDataCacheCleanupSyncSource(), "--client-storage-basedn",
                "ou=clients,o=appintegrations", "--consent-storage-basedn", "ou=consents,o=appintegrations", "--clientid-prefix", "dcr-");
    }
}
