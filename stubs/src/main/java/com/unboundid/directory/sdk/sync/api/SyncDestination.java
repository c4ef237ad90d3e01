/*
 * Stand-in for the sync server SDK's sync destination base class; not the real SDK. Written from what the
 * plug-ins override and call; standin.pds.SyncServer loads and calls it.
 */
package com.unboundid.directory.sdk.sync.api;

import com.unboundid.directory.sdk.sync.config.SyncDestinationConfig;
import com.unboundid.directory.sdk.sync.types.EndpointException;
import com.unboundid.directory.sdk.sync.types.SyncOperation;
import com.unboundid.directory.sdk.sync.types.SyncServerContext;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.util.args.ArgumentException;
import com.unboundid.util.args.ArgumentParser;

import java.util.List;

/** A plug-in that the server hands each synchronized change to. */
public abstract class SyncDestination {

    /** Adds the plug-in's own arguments to the parser that its configured arguments are parsed with. */
    public void defineConfigArguments(final ArgumentParser parser) throws ArgumentException {
    }

    /** Called once, after the arguments are parsed. */
    public void initializeSyncDestination(final SyncServerContext serverContext, final SyncDestinationConfig config,
                                          final ArgumentParser parser) throws EndpointException {
    }

    public abstract String getExtensionName();

    public abstract String[] getExtensionDescription();

    public abstract String getCurrentEndpointURL();

    /** The destination's entries matching the mapped source entry; empty when it has none. */
    public abstract List<Entry> fetchEntry(Entry destEntryMappedFromSrc, SyncOperation operation)
            throws EndpointException;

    public abstract void createEntry(Entry entryToCreate, SyncOperation operation) throws EndpointException;

    public abstract void modifyEntry(Entry entryToModify, List<Modification> modsToApply, SyncOperation operation)
            throws EndpointException;

    public abstract void deleteEntry(Entry entryToDelete, SyncOperation operation) throws EndpointException;
}
