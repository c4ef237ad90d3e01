package com.teltatec.ps.connectid.pds;

import org.junit.jupiter.api.Test;
import standin.pds.SyncRun;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ModuleExpiryTest {

    @Test
    void clientListSourceRefusesWithModuleExpired() throws Exception {
        try (SyncRun run = SyncRun.run("012-retrieve-client-data")) {
            assertEquals(List.of("getNextBatchOfChanges: failed (ABORT_OPERATION): Module expired"), run.sync.outcomes());
        }
    }

    @Test
    void clientManagementDestinationRefusesWithModuleExpired() throws Exception {
        try (SyncRun run = SyncRun.run("012-client-management")) {
            assertEquals(List.of("add pf-oauth-client-id=client-1,ou=clients,o=appintegrations: failed (ABORT_OPERATION): Module expired"),
                    run.sync.outcomes());
        }
    }
}
