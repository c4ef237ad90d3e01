/*
 * Stand-in for the sync server SDK's server context; not the real SDK. Written from what the plug-ins call:
 * it prints their log messages and connects every external server id to the stand-in's directory.
 */
package com.unboundid.directory.sdk.sync.types;

import com.unboundid.directory.sdk.common.types.LogSeverity;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPConnectionPool;
import com.unboundid.ldap.sdk.LDAPException;

import java.io.PrintStream;

/** What the server offers a plug-in: its log and connections to the external servers it knows. */
public class SyncServerContext {
    private final String directoryHost;
    private final int directoryPort;
    private final PrintStream out;

    public SyncServerContext(final String directoryHost, final int directoryPort, final PrintStream out) {
        this.directoryHost = directoryHost;
        this.directoryPort = directoryPort;
        this.out = out;
    }

    public void logMessage(final LogSeverity severity, final String message) {
        out.println("  [" + severity + "] " + message);
    }

    public void debugError(final String message) {
        out.println("  [DEBUG] error: " + message);
    }

    public void debugCaught(final Throwable throwable) {
        out.println("  [DEBUG] caught: " + throwable);
    }

    /** A pool of connections to the external server of that id: every id names the stand-in's directory. */
    public LDAPConnectionPool getLDAPExternalServerConnectionPool(final String serverId,
                                                                  final LDAPConnectionOptions options,
                                                                  final int initialConnections,
                                                                  final int maxConnections,
                                                                  final boolean throwOnConnectionFailure)
            throws LDAPException {
        LDAPConnection connection = new LDAPConnection(options, directoryHost, directoryPort);
        return new LDAPConnectionPool(connection, Math.min(initialConnections, maxConnections), maxConnections);
    }
}
