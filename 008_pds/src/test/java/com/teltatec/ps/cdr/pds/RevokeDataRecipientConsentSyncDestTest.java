/*
 * Checks the sync destination that revokes consents at the data recipient. A sync run from a
 * prepared config must revoke exactly one arrangement, whose id is the directory entryUUID of the
 * consent changed to revoked. A consent whose state had no earlier value must be modified without
 * error. Two more checks cover defining the arguments and initializing without a reachable
 * directory.
 */
package com.teltatec.ps.cdr.pds;

import com.unboundid.directory.sdk.sync.config.SyncDestinationConfig;
import com.unboundid.directory.sdk.sync.types.EndpointException;
import com.unboundid.util.args.ArgumentException;
import org.junit.jupiter.api.Test;
import standin.pds.SyncRun;
import standin.remote.DataRecipientRole;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class RevokeDataRecipientConsentSyncDestTest {

    @Test
    void revokesAtTheRecipientOnlyConsentsChangedToRevoked() throws Exception {
        try (SyncRun run = SyncRun.run("008-revoke-data-recipient-consent")) {
            // entryUUID is an operational attribute, so it is returned only when it is asked for
            // by name.
            String arrangementId = run.sync.directory().getEntry("cn=consent-4,ou=consents,o=appintegrations", "entryUUID")
                    .getAttributeValue("entryUUID");
            // A one-element list shows that the other consents in the run, which were not changed
            // to revoked, caused no revocation call.
            assertEquals(List.of(arrangementId), run.remote.role(DataRecipientRole.class).revokedArrangements());
            // a state with no earlier value is skipped, not a NullPointerException
            assertEquals("modify cn=consent-6,ou=consents,o=appintegrations: modifyEntry done", run.sync.outcomes().get(2));
        }
    }

    @Test
    void argumentsThatCannotBeDefinedFailTheConfiguration() throws Exception {
        // The parser already holds an argument named ignore-ssl-errors, so defining it again
        // fails, and the exception must reach the caller.
        assertThrows(ArgumentException.class, () -> new RevokeDataRecipientConsentSyncDest()
                .defineConfigArguments(SyncRun.parserHolding("ignore-ssl-errors")));
    }

    @Test
    void anUnreachableDirectoryFailsTheInitialization() {
        RevokeDataRecipientConsentSyncDest destination = new RevokeDataRecipientConsentSyncDest();
        // Every required argument is given, so the EndpointException can come only from the
        // unreachable directory.
        assertThrows(EndpointException.class, () -> destination.initializeSyncDestination(SyncRun.unreachableDirectory(),
                new SyncDestinationConfig(), SyncRun.parsed(destination::defineConfigArguments,
                        "--pingfederate-token-endpoint", "https://localhost/oauth/token", "--pingfederate-client-id", "c",
                        "--pingfederate-client-secret", "s", "--data-holder-id", "d",
                        "--client-storage-pingdirectory-external-server-id", "pingdirectory",
                        "--client-storage-base-dn", "ou=clients,o=appintegrations")));
    }
}
