/*
 * Stand-in for the sync server SDK's sync source base class; not the real SDK. Written from what the plug-ins
 * override and call; standin.pds.SyncServer loads and calls it.
 */
package com.unboundid.directory.sdk.sync.api;

import com.unboundid.directory.sdk.sync.config.SyncSourceConfig;
import com.unboundid.directory.sdk.sync.types.ChangeRecord;
import com.unboundid.directory.sdk.sync.types.EndpointException;
import com.unboundid.directory.sdk.sync.types.SetStartpointOptions;
import com.unboundid.directory.sdk.sync.types.SyncOperation;
import com.unboundid.directory.sdk.sync.types.SyncServerContext;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.util.args.ArgumentException;
import com.unboundid.util.args.ArgumentParser;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/** A plug-in that the server polls for changes and whose entries it applies to the destination. */
public abstract class SyncSource {

    /** Adds the plug-in's own arguments to the parser that its configured arguments are parsed with. */
    public void defineConfigArguments(final ArgumentParser parser) throws ArgumentException {
    }

    /** Called once, after the arguments are parsed. */
    public void initializeSyncSource(final SyncServerContext serverContext, final SyncSourceConfig config,
                                     final ArgumentParser parser) {
    }

    public abstract String getExtensionName();

    public abstract String[] getExtensionDescription();

    public abstract String getCurrentEndpointURL();

    public abstract void setStartpoint(SetStartpointOptions options) throws EndpointException;

    public abstract Serializable getStartpoint();

    public abstract List<ChangeRecord> getNextBatchOfChanges(int maxChanges, AtomicLong numStillPending)
            throws EndpointException;

    /** The full source entry of a change, or null when there is none. */
    public abstract Entry fetchEntry(SyncOperation operation) throws EndpointException;

    public abstract void acknowledgeCompletedOps(LinkedList<SyncOperation> completedOps) throws EndpointException;
}
