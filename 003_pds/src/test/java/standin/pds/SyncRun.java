package standin.pds;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.unboundid.directory.sdk.sync.types.SyncServerContext;
import com.unboundid.util.args.ArgumentParser;
import com.unboundid.util.args.StringArgument;
import standin.remote.RemoteServers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

/** Runs an example sync config of stubs/config/pds as the README does, with the remote servers on a free port. */
public final class SyncRun implements AutoCloseable {
    private static final String EXAMPLE_URL = "https://localhost:9445";

    public final RemoteServers remote;
    public final SyncServer sync;
    public final String output;

    private SyncRun(String config, String... replacements) throws Exception {
        ObjectNode data = (ObjectNode) RemoteServers.JSON.readTree(Path.of("stubs/config/pds/remote.json").toFile());
        remote = RemoteServers.start(data.put("port", 0));
        String url = remote.baseUrl();
        String text = Files.readString(Path.of("stubs/config/pds", config + ".json")).replace(EXAMPLE_URL, url);
        for (int i = 0; i < replacements.length; i += 2) {
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        ObjectNode cfg = (ObjectNode) RemoteServers.JSON.readTree(text);
        Path ldif = Files.createTempFile("directory", ".ldif");
        Files.writeString(ldif, Files.readString(Path.of(cfg.path("directory").path("ldif").asText())).replace(EXAMPLE_URL, url));
        ((ObjectNode) cfg.get("directory")).put("ldif", ldif.toString());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        sync = new SyncServer(cfg, new PrintStream(out, true));
        sync.run();
        output = out.toString();
        System.out.print(output);
    }

    /** Runs the config with each replacements pair (text, new text) applied to it. */
    public static SyncRun run(String config, String... replacements) throws Exception {
        return new SyncRun(config, replacements);
    }

    /** A server context whose directory does not answer: nothing listens on its port. */
    public static SyncServerContext unreachableDirectory() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("localhost"))) {
            return new SyncServerContext("localhost", socket.getLocalPort(), System.out);
        }
    }

    /** The plug-in's arguments, defined by it and parsed from the command line given. */
    public static ArgumentParser parsed(Definer definer, String... args) throws Exception {
        ArgumentParser parser = new ArgumentParser("test", "test");
        definer.define(parser);
        parser.parse(args);
        return parser;
    }

    public interface Definer {
        void define(ArgumentParser parser) throws Exception;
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
