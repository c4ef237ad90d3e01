/*
 * Runs the 004-log-notification sync config and checks the notification log it writes; it then
 * checks that defining the arguments fails when a name is already taken.
 */
package com.teltatec.ps.cdr.data.in.pds;

import com.unboundid.util.args.ArgumentException;
import org.junit.jupiter.api.Test;
import standin.pds.SyncRun;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LogNotificationSyncTest {

    @Test
    void logsEachModificationAndDeletion() throws Exception {
        try (SyncRun run = SyncRun.run("004-log-notification")) {
            // The path is relative to the JVM's working directory, so the test must run from the
            // module root.
            String log = Files.readString(Path.of("target/consent-notifications.log"));
            assertTrue(log.contains("modify({\"ping-consent-state\":[\"revoked\"]})"), log);
            assertTrue(log.contains("delete({") && log.contains("\"cn\":[\"consent-2\"]"), log);
        }
    }

    @Test
    void argumentsThatCannotBeDefinedFailTheConfiguration() {
        assertThrows(ArgumentException.class, () -> new LogNotificationSync()
                .defineConfigArguments(SyncRun.parserHolding("log-file-path")));
    }
}
