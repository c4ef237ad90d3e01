/*
 * Stand-in for the sync server SDK's sync operation; not the real SDK. Written from what the plug-ins read.
 */
package com.unboundid.directory.sdk.sync.types;

import com.unboundid.ldap.sdk.ChangeLogEntry;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.unboundidds.UnboundIDChangeLogEntry;

/**
 * One change on its way from the source to the destination: the source's change record, or the directory's
 * change-log entry (with the values before and after the change), and the destination entry before it.
 */
public final class SyncOperation {
    private final ChangeRecord changeRecord;
    private final UnboundIDChangeLogEntry changeLogEntry;
    private final Entry destinationEntryBeforeChange;

    public SyncOperation(final ChangeRecord changeRecord, final UnboundIDChangeLogEntry changeLogEntry,
                         final Entry destinationEntryBeforeChange) {
        this.changeRecord = changeRecord;
        this.changeLogEntry = changeLogEntry;
        this.destinationEntryBeforeChange = destinationEntryBeforeChange;
    }

    public ChangeRecord getChangeRecord() {
        return changeRecord;
    }

    public ChangeLogEntry getChangeLogEntry() {
        return changeLogEntry;
    }

    public UnboundIDChangeLogEntry getUnboundIDChangeLogEntry() {
        return changeLogEntry;
    }

    public Entry getDestinationEntryBeforeChange() {
        return destinationEntryBeforeChange;
    }

    @Override
    public String toString() {
        return changeRecord != null ? changeRecord.toString()
                : "ChangeLogEntry(" + changeLogEntry.getChangeType() + " " + changeLogEntry.getTargetDN() + ")";
    }
}
