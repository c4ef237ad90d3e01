package standin.pds;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.unboundid.util.args.ArgumentParser;
import com.unboundid.util.args.StringArgument;
import standin.remote.RemoteServers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

/** Runs an example sync config of stubs/config/pds as the README does, with the remote servers on a free port. */
public final class SyncRun implements AutoCloseable {
    private static final String EXAMPLE_URL = "https://localhost:9445";

    public final RemoteServers remote;
    public final SyncServer sync;
    public final String output;

    private SyncRun(String config) throws Exception {
        ObjectNode data = (ObjectNode) RemoteServers.JSON.readTree(Path.of("stubs/config/pds/remote.json").toFile());
        remote = RemoteServers.start(data.put("port", 0));
        String url = remote.baseUrl();
        ObjectNode cfg = (ObjectNode) RemoteServers.JSON.readTree(
                Files.readString(Path.of("stubs/config/pds", config + ".json")).replace(EXAMPLE_URL, url));
        Path ldif = Files.createTempFile("directory", ".ldif");
        Files.writeString(ldif, Files.readString(Path.of(cfg.path("directory").path("ldif").asText())).replace(EXAMPLE_URL, url));
        ((ObjectNode) cfg.get("directory")).put("ldif", ldif.toString());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        sync = new SyncServer(cfg, new PrintStream(out, true));
        sync.run();
        output = out.toString();
        System.out.print(output);
    }

    public static SyncRun run(String config) throws Exception {
        return new SyncRun(config);
    }

    /** A parser that already holds an argument of that name, so that defining it again fails. */
    public static ArgumentParser parserHolding(String longIdentifier) throws Exception {
        ArgumentParser parser = new ArgumentParser("test", "test");
        parser.addArgument(new StringArgument(null, longIdentifier, false, 1, "x", "taken"));
        return parser;
    }

    @Override
    public void close() {
        sync.close();
        remote.stop();
    }
}
