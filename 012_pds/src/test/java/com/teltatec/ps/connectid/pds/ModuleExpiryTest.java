/*
 * Runs the 012 sync source and destination from their example configs under stubs/config/pds and
 * compares the recorded outcome strings. Each must refuse work with "Module expired", including a
 * destination given a proxy host but no port. An empty keystore PIN file must stop the source from
 * initializing. MASSLClientUtils.executeHTTP must give back its pooled connection after a DELETE
 * whose answer has a body.
 */
package com.teltatec.ps.connectid.pds;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;
import com.teltatec.ps.connectid.pds.utilities.MASSLClientUtils;
import com.unboundid.directory.sdk.sync.config.SyncSourceConfig;
import com.unboundid.directory.sdk.sync.types.SyncServerContext;
import com.unboundid.util.args.ArgumentParser;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.pds.SyncRun;
import standin.pds.SyncServer;
import standin.remote.RemoteServers;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ModuleExpiryTest {

    @Test
    void clientListSourceRefusesWithModuleExpired() throws Exception {
        // try-with-resources closes the run; exactly one batch fetch is expected, and it aborts.
        try (SyncRun run = SyncRun.run("012-retrieve-client-data")) {
            assertEquals(List.of("getNextBatchOfChanges: failed (ABORT_OPERATION): Module expired"), run.sync.outcomes());
        }
    }

    @Test
    void clientManagementDestinationRefusesWithModuleExpired() throws Exception {
        // The one add, of client-1, is expected to abort.
        try (SyncRun run = SyncRun.run("012-client-management")) {
            assertEquals(List.of("add pf-oauth-client-id=client-1,ou=clients,o=appintegrations: failed (ABORT_OPERATION): Module expired"),
                    run.sync.outcomes());
        }
    }

    /** A proxy host without a proxy port leaves the port to the scheme's default: the destination starts. */
    @Test
    void clientManagementDestinationWithAProxyHostAndNoPortStartsAndRefusesWithModuleExpired() throws Exception {
        // at returns the node inside the tree, so appending to it changes config itself.
        ObjectNode config = example("012-client-management");
        ((ArrayNode) config.at("/destination/arguments")).add("--proxy-host").add("localhost");
        // SyncServer is used directly so that the edited config, not the example file, is run.
        try (SyncServer sync = new SyncServer(config, System.out)) {
            sync.run();
            assertEquals(List.of("add pf-oauth-client-id=client-1,ou=clients,o=appintegrations: failed (ABORT_OPERATION): Module expired"),
                    sync.outcomes());
        }
    }

    /** A keystore PIN file without a PIN leaves no certificate config: the source does not start. */
    @Test
    void clientListSourceWithAnEmptyPinFileFailsToStart(@TempDir Path dir) throws Exception {
        // createFile makes a zero-byte file, which has no non-blank line and so no PIN.
        Path pin = Files.createFile(dir.resolve("pin.txt"));
        List<String> arguments = new ArrayList<>();
        // Only the PIN path is swapped for the temporary file; every other example argument stays
        // as it is.
        example("012-retrieve-client-data").at("/source/arguments")
                .forEach(a -> arguments.add(a.asText().replace("stubs/config/tls/pin.txt", pin.toString())));
        ConnectIDRetrieveClientData source = new ConnectIDRetrieveClientData();
        ArgumentParser parser = new ArgumentParser("test", "test");
        // Arguments must be defined on the parser before parse can accept them.
        source.defineConfigArguments(parser);
        parser.parse(arguments.toArray(new String[0]));
        // Initialization, not parsing, is where the missing PIN must be rejected.
        assertThrows(IllegalArgumentException.class, () -> source.initializeSyncSource(
                new SyncServerContext("localhost", 0, System.out), new SyncSourceConfig(), parser));
    }

    /** The shared HTTP helper gives a DELETE's pooled connection back even when the answer has a body. */
    @Test
    void deleteAnsweredWithABodyReleasesItsPooledConnection() throws Exception {
        // Port 0 takes a free port. The handler answers every request, whatever its method, with
        // 200 and a JSON body of known length.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/clients", exchange -> {
            byte[] body = "{\"id\":\"client-1\"}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        PoolingHttpClientConnectionManager pool = new PoolingHttpClientConnectionManager();
        // With a single connection in the pool, the second call can get one only if the first call
        // released it.
        pool.setMaxTotal(1);
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/clients/client-1";
            for (int i = 0; i < 2; i++) {
                assertEquals(200, MASSLClientUtils.executeHTTP(pool, url, "DELETE", Map.of(), "", null, null, false, 2000,
                        null, -1, null).getStatusCode());
            }
        } finally {
            // Runs even when an assertion fails, so neither the pool nor the server outlives the
            // test.
            pool.shutdown();
            server.stop(0);
        }
    }

    private static ObjectNode example(String config) throws Exception {
        return (ObjectNode) RemoteServers.JSON.readTree(Path.of("stubs/config/pds", config + ".json").toFile());
    }
}
