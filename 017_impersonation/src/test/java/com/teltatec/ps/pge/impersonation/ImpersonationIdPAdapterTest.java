/*
 * Tests the impersonation adapter through a stub federation server. A CSR's authorization request
 * names an application and a URL-encoded resource, and that resource carries the impersonatee's
 * ID. The server is started once from the example config with one extra application mapping added.
 * It is shared by all three tests, which check success, each refusal message, and a mapping whose
 * data store doesn't exist.
 */
package com.teltatec.ps.pge.impersonation;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.pf.FederationServer;
import standin.pf.TestBrowser;

class ImpersonationIdPAdapterTest {

    private static final String RESOURCE = "https%3A%2F%2Fbilling.example%2Fhome%3Fimpersonatee_id%3D";
    private static FederationServer server;

    @BeforeAll
    static void start() throws Exception {
        ObjectNode config = TestBrowser.exampleConfig("stubs/config/impersonation.json");
        // One more application whose CSR data store is not configured.
        ArrayNode rows = (ArrayNode) config.path("instances").path(1).path("tables").path("Application Mappings");
        // The new row copies the first billing mapping and changes only the application name and
        // the data store, so any other outcome comes from the unknown store.
        rows.add(((ObjectNode) rows.get(0)).deepCopy().put("Application Name", "payroll").put("CSR Data Store", "LDAP-Unknown"));
        server = FederationServer.start(config);
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    private static String authorize(String csr, String query) throws Exception {
        return new TestBrowser(server.baseUrl()).get("/as/authorization.oauth2?userid=" + csr + query);
    }

    @Test
    void csrImpersonatesUserOfTheApplication() throws Exception {
        // On success, the subject is the impersonated user, and the answer also carries the CSR's
        // ID.
        String answer = authorize("csr1", "&vnd_pi_application_name=billing&vnd_pi_requested_resource=" + RESOURCE + "user1");
        assertTrue(answer.contains("\"status\":\"SUCCESS\",\"subject\":\"user1\""), answer);
        assertTrue(answer.contains("\"csrId\":\"csr1\"") && answer.contains("\"impersonatedUsername\":\"user1\""), answer);
    }

    @Test
    void refusesUsersOutsideTheGroupsAndMissingParameters() throws Exception {
        // csr2 lacks the CSR group, and user2 lacks the user group. Leaving out the resource, or
        // giving one without impersonatee_id, names the missing parameter instead.
        assertTrue(authorize("csr2", "&vnd_pi_application_name=billing&vnd_pi_requested_resource=" + RESOURCE + "user1")
                .contains("Error 1: CSR is missing proper impersonation group."));
        assertTrue(authorize("csr1", "&vnd_pi_application_name=billing&vnd_pi_requested_resource=" + RESOURCE + "user2")
                .contains("Error 2: User is missing proper impersonation group."));
        assertTrue(authorize("csr1", "&vnd_pi_application_name=billing")
                .contains("Missing required parameter: Requested Resource"));
        assertTrue(authorize("csr1", "&vnd_pi_application_name=billing&vnd_pi_requested_resource=https%3A%2F%2Fbilling.example%2F")
                .contains("Missing required parameter: Impersonatee ID"));
    }

    @Test
    void unknownDataStoreIsForbiddenNotAnError() throws Exception {
        // Through the payroll mapping, the unknown data store produces the same refusal as a CSR
        // without the group, not a separate error.
        String page = authorize("csr1", "&vnd_pi_application_name=payroll&vnd_pi_requested_resource=" + RESOURCE + "user1");
        assertTrue(page.contains("Error 1: CSR is missing proper impersonation group."), page);
    }
}
