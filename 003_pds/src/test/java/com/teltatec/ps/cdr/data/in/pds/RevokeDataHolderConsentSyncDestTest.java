/*
 * Runs the 003-revoke-data-holder-consent sync config through SyncRun and checks two things: which
 * arrangements the data holder role saw revoked, and the outcome text of each change. It then
 * checks that the destination fails to initialize against a directory nothing listens on, and
 * fails to define an argument whose name is already taken.
 */
package com.teltatec.ps.cdr.data.in.pds;

import com.unboundid.directory.sdk.sync.config.SyncDestinationConfig;
import com.unboundid.directory.sdk.sync.types.EndpointException;
import com.unboundid.util.args.ArgumentException;
import org.junit.jupiter.api.Test;
import standin.pds.SyncRun;
import standin.remote.DataHolderRole;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class RevokeDataHolderConsentSyncDestTest {

    @Test
    void revokesAtTheDataHolderOnlyConsentsRevokedFromAnEarlierStatus() throws Exception {
        try (SyncRun run = SyncRun.run("003-revoke-data-holder-consent")) {
            // Only arrangement-1 may reach the data holder as a revocation; no other change in the
            // example data does.
            assertEquals(List.of("arrangement-1"), run.remote.role(DataHolderRole.class).revokedArrangements());
            List<String> outcomes = run.sync.outcomes();
            // a client assertion signed with a key the data holder does not know: retried, then given up
            assertEquals("modify cn=arrangement-3,ou=tokens,o=appintegrations: failed (RETRY_OPERATION_LIMITED after 2 retries): Unexpected status: 400", outcomes.get(2));
            // a status with no earlier value is skipped, not a NullPointerException
            assertEquals("modify cn=arrangement-4,ou=tokens,o=appintegrations: modifyEntry done", outcomes.get(3));
        }
    }

    @Test
    void readsAKeystorePinFileThatEndsWithANewline() throws Exception {
        // The pin ends in a newline, so the run succeeds only if that newline is not taken as part
        // of the keystore pin.
        Path pin = Files.writeString(Files.createTempFile("pin", ".txt"), "changeit\n");
        // SyncRun swaps every occurrence of the example pin path in the config text for the
        // temporary file's path.
        try (SyncRun run = SyncRun.run("003-revoke-data-holder-consent", "stubs/config/tls/pin.txt", pin.toString())) {
            assertEquals(List.of("arrangement-1"), run.remote.role(DataHolderRole.class).revokedArrangements());
        }
    }

    @Test
    void anUnreachableDirectoryFailsTheInitialization() {
        RevokeDataHolderConsentSyncDest destination = new RevokeDataHolderConsentSyncDest();
        // unreachableDirectory binds a port and closes it again, so connecting there fails and
        // initialization must throw EndpointException.
        assertThrows(EndpointException.class, () -> destination.initializeSyncDestination(SyncRun.unreachableDirectory(),
                new SyncDestinationConfig(), SyncRun.parsed(destination::defineConfigArguments,
                        "--pingdirectory-external-server-id", "pingdirectory", "--adr-base-dn", "ou=adr-software,o=appintegrations")));
    }

    @Test
    void argumentsThatCannotBeDefinedFailTheConfiguration() throws Exception {
        // parserHolding registers ignore-ssl-errors first, so the destination's own definition of
        // that name must throw ArgumentException.
        assertThrows(ArgumentException.class, () -> new RevokeDataHolderConsentSyncDest()
                .defineConfigArguments(SyncRun.parserHolding("ignore-ssl-errors")));
    }
}
