/*
 * Stand-in for the sync server SDK's change record; not the real SDK. Written from what the plug-ins build.
 */
package com.unboundid.directory.sdk.sync.types;

import com.unboundid.ldap.sdk.ChangeType;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/** One change that a sync source reports: its type, the entry it names and what it carries. */
public final class ChangeRecord {
    private final ChangeType changeType;
    private final DN identifiableInfo;
    private final Map<String, Object> properties;
    private final long changeTime;
    private final String[] changedAttributes;
    private final Entry fullEntry;

    private ChangeRecord(final Builder builder) {
        this.changeType = builder.changeType;
        this.identifiableInfo = builder.identifiableInfo;
        this.properties = builder.properties;
        this.changeTime = builder.changeTime;
        this.changedAttributes = builder.changedAttributes;
        this.fullEntry = builder.fullEntry;
    }

    /**
     * In this stub only the change type and DN can be read back; the sync server SDK's
     * ChangeRecord also returns its properties, change time, changed attributes and full entry
     * through getters, which here reach only toString.
     */
    public ChangeType getChangeType() {
        return changeType;
    }

    /** The DN of the changed entry. */
    public DN getIdentifiableInfo() {
        return identifiableInfo;
    }

    @Override
    public String toString() {
        return "ChangeRecord(" + changeType + " " + identifiableInfo + ", properties=" + properties
                + ", changedAttributes=" + Arrays.toString(changedAttributes) + ", changeTime=" + changeTime
                + (fullEntry != null ? ", fullEntry=" + fullEntry : "") + ")";
    }

    public static final class Builder {
        private final ChangeType changeType;
        private final DN identifiableInfo;
        private final Map<String, Object> properties = new LinkedHashMap<>();
        private long changeTime;
        private String[] changedAttributes;
        private Entry fullEntry;

        public Builder(final ChangeType changeType, final String dn) {
            this.changeType = changeType;
            try {
                this.identifiableInfo = new DN(dn);
            } catch (LDAPException e) {
                throw new IllegalArgumentException("not a DN: " + dn, e);
            }
        }

        public Builder addProperty(final String name, final Object value) {
            properties.put(name, value);
            return this;
        }

        public Builder changeTime(final long time) {
            this.changeTime = time;
            return this;
        }

        public Builder changedAttributes(final String... names) {
            this.changedAttributes = names;
            return this;
        }

        public Builder fullEntry(final Entry entry) {
            this.fullEntry = entry;
            return this;
        }

        public ChangeRecord build() {
            return new ChangeRecord(this);
        }
    }
}
