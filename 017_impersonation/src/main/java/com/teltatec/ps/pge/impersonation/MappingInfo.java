/*
 * Mirrors the seven columns of an Application Mappings table row as plain strings: the application
 * name, then a datastore, base DN and search filter for the CSR search and another such set for
 * the user search. Each setter returns the same instance, so a full mapping can be built in one
 * chained expression.
 */
package com.teltatec.ps.pge.impersonation;

public class MappingInfo {

    /**
     * Every field stays null until its setter runs, and no getter substitutes a default.
     */
    private String applicationName;
    private String csrDataStore;
    private String csrBaseDn;
    private String csrSearchFilter;
    private String userDataStore;
    private String userBaseDn;
    private String userSearchFilter;

    public String getApplicationName() {
        return applicationName;
    }

    /**
     * Returning this allows chaining, e.g. new
     * MappingInfo().setApplicationName(a).setCsrDataStore(b) yields one object holding both
     * values.
     */
    public MappingInfo setApplicationName(String applicationName) {
        this.applicationName = applicationName;
        return this;
    }

    public String getCsrDataStore() {
        return csrDataStore;
    }

    public MappingInfo setCsrDataStore(String csrDataStore) {
        this.csrDataStore = csrDataStore;
        return this;
    }

    public String getCsrBaseDn() {
        return csrBaseDn;
    }

    public MappingInfo setCsrBaseDn(String csrBaseDn) {
        this.csrBaseDn = csrBaseDn;
        return this;
    }

    public String getCsrSearchFilter() {
        return csrSearchFilter;
    }

    public MappingInfo setCsrSearchFilter(String csrSearchFilter) {
        this.csrSearchFilter = csrSearchFilter;
        return this;
    }

    public String getUserDataStore() {
        return userDataStore;
    }

    /**
     * The user settings are separate from the CSR settings, so each search can use its own
     * datastore and base DN.
     */
    public MappingInfo setUserDataStore(String userDataStore) {
        this.userDataStore = userDataStore;
        return this;
    }

    public String getUserBaseDn() {
        return userBaseDn;
    }

    public MappingInfo setUserBaseDn(String userBaseDn) {
        this.userBaseDn = userBaseDn;
        return this;
    }

    public String getUserSearchFilter() {
        return userSearchFilter;
    }
    
    public MappingInfo setUserSearchFilter(String userSearchFilter) {
        this.userSearchFilter = userSearchFilter;
        return this;
    }
}
