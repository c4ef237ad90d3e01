/*
 * Stand-in for the directory sync server that loads the sync sources and destinations; not the real host.
 * It runs sync passes between a source and a destination, each a plug-in named by class (configured with
 * command-line style arguments parsed by the plug-in's own defineConfigArguments) or the directory: an
 * InMemoryDirectoryServer loaded from an LDIF file and listening on localhost.
 */
package standin.pds;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.unboundid.directory.sdk.sync.api.SyncDestination;
import com.unboundid.directory.sdk.sync.api.SyncSource;
import com.unboundid.directory.sdk.sync.config.SyncDestinationConfig;
import com.unboundid.directory.sdk.sync.config.SyncSourceConfig;
import com.unboundid.directory.sdk.sync.types.ChangeRecord;
import com.unboundid.directory.sdk.sync.types.EndpointException;
import com.unboundid.directory.sdk.sync.types.PostStepResult;
import com.unboundid.directory.sdk.sync.types.SyncOperation;
import com.unboundid.directory.sdk.sync.types.SyncServerContext;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.ChangeLogEntry;
import com.unboundid.ldap.sdk.ChangeType;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.unboundidds.UnboundIDChangeLogEntry;
import com.unboundid.ldif.LDIFChangeRecord;
import com.unboundid.ldif.LDIFModifyChangeRecord;
import com.unboundid.ldif.LDIFReader;
import com.unboundid.util.args.ArgumentParser;

import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Usage: {@code SyncServer <config.json>}. The config names the directory ({@code "directory":{"ldif":...,
 * "baseDNs":[...],"port":0}}), the source and the destination (each {@code {"class":...,"arguments":[...]}} for a
 * plug-in, or {@code {"directory":true}}; a directory source also names the LDIF file of the changes it applies
 * and hands on, and the attributes whose values its change log carries with every change, as
 * {@code "changes"} and {@code "includeAttributes"}), the number of passes and of retries of an operation
 * that asks for them. Each operation and its outcome is printed.
 */
public class SyncServer implements AutoCloseable {
    private static final int MAX_CHANGES = 100;

    private final JsonNode config;
    private final PrintStream out;
    private final InMemoryDirectoryServer directory;
    private final LDAPConnection connection;
    private final SyncServerContext context;
    private final SyncSource source;
    private final SyncDestination destination;
    private final int maxRetries;
    private final List<String> outcomes = new ArrayList<>();
    private long changeNumber;

    public SyncServer(final JsonNode config, final PrintStream out) throws Exception {
        this.config = config;
        this.out = out;
        JsonNode dir = config.path("directory");
        List<String> baseDNs = new ArrayList<>();
        dir.path("baseDNs").forEach(n -> baseDNs.add(n.asText()));
        InMemoryDirectoryServerConfig dirConfig = new InMemoryDirectoryServerConfig(baseDNs.toArray(new String[0]));
        dirConfig.setSchema(null);
        dirConfig.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("localhost",
                InetAddress.getByName("localhost"), dir.path("port").asInt(0), null));
        directory = new InMemoryDirectoryServer(dirConfig);
        directory.importFromLDIF(true, new File(dir.path("ldif").asText()));
        directory.startListening();
        connection = directory.getConnection();
        out.println("directory listening on ldap://localhost:" + directory.getListenPort());
        context = new SyncServerContext("localhost", directory.getListenPort(), out);
        maxRetries = config.path("maxRetries").asInt(2);
        JsonNode src = config.path("source");
        JsonNode dst = config.path("destination");
        source = src.has("class") ? (SyncSource) Class.forName(src.get("class").asText()).getConstructor().newInstance() : null;
        destination = dst.has("class") ? (SyncDestination) Class.forName(dst.get("class").asText()).getConstructor().newInstance() : null;
        if (source != null) {
            source.initializeSyncSource(context, new SyncSourceConfig(), parser(source.getClass(), src, source::defineConfigArguments));
            out.println("sync source " + source.getExtensionName() + " initialized");
        }
        if (destination != null) {
            destination.initializeSyncDestination(context, new SyncDestinationConfig(),
                    parser(destination.getClass(), dst, destination::defineConfigArguments));
            out.println("sync destination " + destination.getExtensionName() + " initialized");
        }
    }

    private interface Definer {
        void define(ArgumentParser parser) throws Exception;
    }

    private static ArgumentParser parser(final Class<?> type, final JsonNode node, final Definer definer) throws Exception {
        ArgumentParser parser = new ArgumentParser(type.getSimpleName(), "arguments of " + type.getName());
        definer.define(parser);
        List<String> args = new ArrayList<>();
        node.path("arguments").forEach(n -> args.add(n.asText()));
        parser.parse(args.toArray(new String[0]));
        return parser;
    }

    public InMemoryDirectoryServer directory() {
        return directory;
    }

    /** One line per operation: what it was and how it ended. */
    public List<String> outcomes() {
        return outcomes;
    }

    /** Runs the configured number of passes. */
    public void run() throws Exception {
        int passes = config.path("passes").asInt(1);
        for (int pass = 1; pass <= passes; pass++) {
            out.println("pass " + pass);
            if (source != null) {
                pollSource();
            } else {
                applyChanges();
            }
        }
    }

    /** A plug-in source: its next batch of changes, each fetched and applied to the directory. */
    private void pollSource() throws Exception {
        List<ChangeRecord> batch;
        try {
            batch = source.getNextBatchOfChanges(MAX_CHANGES, new AtomicLong());
        } catch (EndpointException e) {
            outcome("getNextBatchOfChanges", "failed (" + e.getPostStepResult() + "): " + e.getMessage());
            return;
        }
        if (batch.isEmpty()) {
            outcome("getNextBatchOfChanges", "no changes");
        }
        LinkedList<SyncOperation> completed = new LinkedList<>();
        for (ChangeRecord record : batch) {
            String dn = record.getIdentifiableInfo().toString();
            SyncOperation operation = new SyncOperation(record, null, connection.getEntry(dn));
            attempt(record.getChangeType() + " " + dn, () -> {
                Entry entry = source.fetchEntry(operation);
                return applyToDirectory(record.getChangeType(), dn, entry, operation.getDestinationEntryBeforeChange());
            });
            completed.add(operation);
        }
        source.acknowledgeCompletedOps(completed);
    }

    private String applyToDirectory(final ChangeType type, final String dn, final Entry entry, final Entry before)
            throws Exception {
        if (type == ChangeType.DELETE) {
            if (before == null) {
                return "no entry to delete";
            }
            connection.delete(dn);
            return "deleted from the directory";
        }
        if (entry == null) {
            return "no source entry, nothing applied";
        }
        Entry target = entry.duplicate();
        target.setDN(dn);
        if (before == null) {
            connection.add(target);
            return "added to the directory";
        }
        List<String> names = new ArrayList<>();
        for (Attribute attribute : target.getAttributes()) {
            if (!attribute.getName().equalsIgnoreCase("objectClass")) {
                names.add(attribute.getName());
            }
        }
        List<Modification> mods = Entry.diff(before, target, true, false, names.toArray(new String[0]));
        if (mods.isEmpty()) {
            return "already up to date";
        }
        connection.modify(dn, mods);
        return "modified in the directory: " + names;
    }

    /** The directory as source: applies each change of the LDIF file and hands it to the destination plug-in. */
    private void applyChanges() throws Exception {
        JsonNode src = config.path("source");
        List<String> include = new ArrayList<>();
        src.path("includeAttributes").forEach(n -> include.add(n.asText()));
        try (LDIFReader reader = new LDIFReader(src.path("changes").asText())) {
            for (LDIFChangeRecord change = reader.readChangeRecord(true); change != null; change = reader.readChangeRecord(true)) {
                handOn(change, include);
            }
        }
    }

    private void handOn(final LDIFChangeRecord change, final List<String> include) throws Exception {
        String dn = change.getDN();
        Entry before = connection.getEntry(dn);
        change.processChange(connection);
        Entry after = connection.getEntry(dn, "*", "+");
        out.println("directory: " + change.getChangeType() + " " + dn + " applied");
        UnboundIDChangeLogEntry logEntry = changeLogEntry(change, before, after, include);
        SyncOperation operation = new SyncOperation(null, logEntry, null);
        List<Modification> mods = new ArrayList<>();
        if (change instanceof LDIFModifyChangeRecord) {
            mods.addAll(Arrays.asList(((LDIFModifyChangeRecord) change).getModifications()));
        }
        for (String name : include) {
            if (after != null && after.hasAttribute(name) && mods.stream().noneMatch(m -> m.getAttributeName().equalsIgnoreCase(name))) {
                mods.add(new Modification(ModificationType.REPLACE, name, after.getAttributeValues(name)));
            }
        }
        Entry mapped = after != null ? after : before;
        attempt(change.getChangeType() + " " + dn, () -> {
            List<Entry> existing = destination.fetchEntry(mapped, operation);
            if (change.getChangeType() == ChangeType.DELETE) {
                if (existing.isEmpty()) {
                    return "not at the destination, nothing deleted";
                }
                destination.deleteEntry(existing.get(0), operation);
                return "deleteEntry done";
            }
            if (existing.isEmpty()) {
                destination.createEntry(mapped, operation);
                return "createEntry done";
            }
            destination.modifyEntry(existing.get(0), mods, operation);
            return "modifyEntry done";
        });
    }

    /** The change-log entry the directory writes for a change: the changed attributes before and after it. */
    private UnboundIDChangeLogEntry changeLogEntry(final LDIFChangeRecord change, final Entry before, final Entry after,
                                                   final List<String> include) throws Exception {
        Entry entry = ChangeLogEntry.constructChangeLogEntry(++changeNumber, change).duplicate();
        List<String> changed = new ArrayList<>();
        if (change instanceof LDIFModifyChangeRecord) {
            for (Modification mod : ((LDIFModifyChangeRecord) change).getModifications()) {
                changed.add(mod.getAttributeName());
            }
        }
        addValues(entry, UnboundIDChangeLogEntry.ATTR_BEFORE_VALUES, before, changed);
        addValues(entry, UnboundIDChangeLogEntry.ATTR_AFTER_VALUES, after, changed);
        addValues(entry, UnboundIDChangeLogEntry.ATTR_KEY_VALUES, after != null ? after : before, include);
        return new UnboundIDChangeLogEntry(entry);
    }

    private static void addValues(final Entry logEntry, final String attributeName, final Entry entry, final List<String> names) {
        StringBuilder values = new StringBuilder();
        for (String name : names) {
            if (entry != null && entry.hasAttribute(name)) {
                for (String value : entry.getAttributeValues(name)) {
                    values.append(name).append(": ").append(value).append('\n');
                }
            }
        }
        if (values.length() > 0) {
            logEntry.addAttribute(attributeName, values.toString());
        }
    }

    private interface Step {
        String run() throws Exception;
    }

    /** Runs an operation; ABORT_OPERATION gives it up, RETRY_OPERATION_LIMITED tries it again up to maxRetries times. */
    private void attempt(final String operation, final Step step) {
        for (int attempt = 0; ; attempt++) {
            try {
                outcome(operation, step.run());
                return;
            } catch (EndpointException e) {
                // Any other result, RETRY_OPERATION_UNLIMITED included, ends the operation here as
                // failed, unlike the UnboundID Server SDK's sync host, which tries an operation
                // that asks for RETRY_OPERATION_UNLIMITED again with no limit.
                if (e.getPostStepResult() == PostStepResult.RETRY_OPERATION_LIMITED && attempt < maxRetries) {
                    out.println(operation + ": retry " + (attempt + 1) + " of " + maxRetries + " after: " + e.getMessage());
                    continue;
                }
                outcome(operation, "failed (" + e.getPostStepResult() + (attempt > 0 ? " after " + attempt + " retries" : "")
                        + "): " + e.getMessage());
                return;
            } catch (Exception e) {
                outcome(operation, "failed: " + e);
                return;
            }
        }
    }

    private void outcome(final String operation, final String result) {
        String line = operation + ": " + result;
        outcomes.add(line);
        out.println(line);
    }

    @Override
    public void close() {
        connection.close();
        directory.shutDown(true);
    }

    public static void main(final String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: SyncServer <config.json>");
            System.exit(2);
        }
        try (SyncServer server = new SyncServer(new ObjectMapper().readTree(new File(args[0])), System.out)) {
            server.run();
        } catch (Exception e) { // a plug-in that refuses to start: end, rather than leave the directory listening
            e.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }
}
