/*
 * Polls a register URL over mutual TLS, reads the `softwareProducts` array from the JSON reply,
 * and turns each product marked REMOVED into LDAP DELETE change records. The records cover the
 * matching OAuth client entry and every consent entry whose audience is that client. The client id
 * is derived, not read: the configured prefix plus a name-based UUID of the product id. Each
 * candidate is checked against the directory first, so only clients still present are queued.
 * `initializeSyncSource` must run first, because it reads the settings and opens the shared LDAP
 * connection pool that the lookups, searches and client checks all use. With no startpoint kept,
 * every poll with nothing pending re-reads the whole product list.
 */
package com.teltatec.ps.cdr.data.in.pds;

import com.teltatec.ps.connectid.pds.utilities.HttpResponseObj;
import com.teltatec.ps.connectid.pds.utilities.MASSLClientUtils;
import com.unboundid.directory.sdk.common.types.LogSeverity;
import com.unboundid.directory.sdk.sync.api.SyncSource;
import com.unboundid.directory.sdk.sync.config.SyncSourceConfig;
import com.unboundid.directory.sdk.sync.types.ChangeRecord;
import com.unboundid.directory.sdk.sync.types.EndpointException;
import com.unboundid.directory.sdk.sync.types.SetStartpointOptions;
import com.unboundid.directory.sdk.sync.types.SyncOperation;
import com.unboundid.directory.sdk.sync.types.SyncServerContext;
import com.unboundid.ldap.sdk.ChangeType;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPConnectionPool;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPRuntimeException;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.util.args.ArgumentException;
import com.unboundid.util.args.ArgumentParser;
import com.unboundid.util.args.StringArgument;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This pipe sync source removes oauth-clients from the datastore from CDR that are marked removed
 */
public final class MetaDataCacheCleanupSyncSource extends SyncSource {

    /**
     * Used for logging and for the external server connection pool.
     */
    private SyncServerContext serverContext;

    /**
     * CA certificate file passed to the HTTPS GET for validating the register's certificate.
     */
    private String keystoreRootCAFileLocation;
    private static final String CONFIG_MTLS_KEYSTORE_CA_LOCATION = "mtls-keystore-ca-location";

    private String keystoreFileLocation;
    private static final String CONFIG_MTLS_KEYSTORE_LOCATION = "mtls-keystore-location";

    /**
     * Keystore password handed to the HTTPS GET along with the keystore file.
     */
    private String keystorePassword;
    private static final String CONFIG_MTLS_KEYSTORE_PASSWORD = "mtls-keystore-password";

    /**
     * Config key with no string field of its own; its value is parsed into the boolean
     * `ignoreSSLErrors`.
     */
    private static final String CONFIG_IGNORE_SSL_ERRORS = "ignore-ssl-errors";

    /**
     * Read from config but used only in the log line written before each fetch.
     */
    private String endpointObjectName;
    private static final String CONFIG_ENDPOINT_NAME = "endpoint-name";

    /**
     * Set as the objectClass property on every DELETE change record built by
     * `addDeleteChangeRecord`.
     */
    private String endpointClass;
    private static final String CONFIG_ENDPOINT_CLASS = "endpoint-class";

    private String registerURL;
    private static final String CONFIG_REGISTER_URL = "register-endpoint-url";

    /**
     * Name of the external server whose connection pool `setConfig` requests from the server
     * context.
     */
    private String ldapServer;
    private static final String CONFIG_LDAP_SERVER = "ldap-server";

    /**
     * Base DN that `getClientDN` appends to each derived client id.
     */
    private String clientStorageBaseDN;
    private static final String CONFIG_CLIENT_STORAGE_BASEDN = "client-storage-basedn";

    /**
     * Base DN below which consent entries are searched by audience.
     */
    private String consentStorageBaseDN;
    private static final String CONFIG_CONSENT_STORAGE_BASEDN = "consent-storage-basedn";

    /**
     * Prepended to the derived UUID to form the client id, so it must match the prefix used when
     * clients were created.
     */
    private String clientIdPrefix;
    private static final String CONFIG_CLIENTID_PREFIX = "clientid-prefix";

    //connection pool settings.
    private int initialConnections = 5;
    /**
     * Pool starts with `initialConnections` and grows to at most 20; `connectionTimeout` (10000
     * ms) bounds LDAP connect and response waits and the HTTP call.
     */
    private int maxConnections = 20;
    private int connectionTimeout = 10000;

    /**
     * Stays null until `setConfig` obtains the pool; every LDAP step in a poll depends on it.
     */
    private LDAPConnectionPool ldapConnection = null;

    private boolean ignoreSSLErrors = false;

    /**
     * Static, so all instances share one array, and each construction replaces it with a
     * one-element array.
     */
    private static String[] allowedProtocols = null;

    /**
     * Runs before initialization, so the protocol array is set before any config is read.
     */
    public MetaDataCacheCleanupSyncSource() {
        allowedProtocols = new String[1];
        allowedProtocols[0] = "TLSv1.2";
    }

    /**
     * Declares the plugin's arguments: client-storage-basedn, consent-storage-basedn and
     * clientid-prefix are marked required, and the rest are optional with defaults.
     */
    @Override
    public void defineConfigArguments(ArgumentParser parser) throws ArgumentException {
        parser.addArgument(new StringArgument('s', CONFIG_MTLS_KEYSTORE_CA_LOCATION, false, 1, "/opt/staging/cert/public.cer",
                "CA root file location used for MTLS."));
        parser.addArgument(new StringArgument('p', CONFIG_MTLS_KEYSTORE_PASSWORD, false, 1, "",
                "PKCS12 keystore password used for MTLS."));
        parser.addArgument(new StringArgument('k', CONFIG_MTLS_KEYSTORE_LOCATION, false, 1, "/opt/staging/cert/network.p12",
                "PKCS12 keystore file location used for MTLS."));
        parser.addArgument(new StringArgument('i', CONFIG_IGNORE_SSL_ERRORS, false, 1, "false",
                "Ignore SSL errors."));
        parser.addArgument(new StringArgument('e', CONFIG_ENDPOINT_NAME, false, 1, "cn=GetDataRecipients",
                "Object name to store CDR endpoint cache"));
        parser.addArgument(new StringArgument('c', CONFIG_ENDPOINT_CLASS, false, 1, "cachedEndpoint",
                "LDAP classname associated with the endpoint CN"));
        parser.addArgument(new StringArgument('u', CONFIG_REGISTER_URL, false, 1, "http://stub-host.example:6084/cdr-register/v2/banking/data-recipients",
                "URL of the CDR Register endpoint that will be cached"));
        parser.addArgument(new StringArgument('d', CONFIG_LDAP_SERVER, false, 1, "pingdirectory",
                "Name of the PingDirectory External Server as stored in this DataSync instance"));
        // Required with no default, so the configuration must supply a value or argument parsing
        // fails.
        parser.addArgument(new StringArgument('a', CONFIG_CLIENT_STORAGE_BASEDN, true, 1, null,
                "OAuth Client storage base DN"));
        parser.addArgument(new StringArgument('f', CONFIG_CONSENT_STORAGE_BASEDN, true, 1, null,
                "Consent storage base DN"));
        // Marked required yet given a default of "dcr-".
        parser.addArgument(new StringArgument('g', CONFIG_CLIENTID_PREFIX, true, 1, "dcr-",
                "Client ID Prefix"));
     }

    /**
     * Initializes new instance
     */
    @Override
    public void initializeSyncSource(SyncServerContext serverContext, SyncSourceConfig config, ArgumentParser parser) {
        // Logs through the parameter, because the `serverContext` field is not assigned until
        // after the superclass call.
        serverContext.logMessage(LogSeverity.DEBUG, 
            "METADATACACHECLEANUP: Plugin initialization started");
        super.initializeSyncSource(serverContext, config, parser);
        // Must be assigned before `setConfig`, which logs through this field and uses it to obtain
        // the LDAP pool.
        this.serverContext = serverContext;
        setConfig(parser);
        
        serverContext.logMessage(LogSeverity.INFO, 
            "METADATACACHECLEANUP: Plugin initialization complete");
    }

    /**
     * Copies each named argument into its field; `getValue` falls back to the declared default
     * when the argument was not given.
     */
    private void setConfig(final ArgumentParser parser) {
        serverContext.logMessage(LogSeverity.DEBUG,
            "METADATACACHECLEANUP: Set configuration started");

        {
            final StringArgument arg = (StringArgument) parser.getNamedArgument(CONFIG_MTLS_KEYSTORE_CA_LOCATION);
            this.keystoreRootCAFileLocation = arg.getValue();
        }

        {
            final StringArgument arg = (StringArgument) parser.getNamedArgument(CONFIG_MTLS_KEYSTORE_LOCATION);
            this.keystoreFileLocation = arg.getValue();
        }

        {
            final StringArgument arg = (StringArgument) parser.getNamedArgument(CONFIG_MTLS_KEYSTORE_PASSWORD);
            this.keystorePassword = arg.getValue();
        }

        {
            final StringArgument arg = (StringArgument) parser.getNamedArgument(CONFIG_IGNORE_SSL_ERRORS);
            // Only a case-insensitive "true" turns this on; "TRUE" enables it, while "yes", "1" or
            // a missing value leave it false.
            this.ignoreSSLErrors = arg != null && arg.getValue() != null && arg.getValue().equalsIgnoreCase("true");
        }

        {
            final StringArgument arg = (StringArgument) parser.getNamedArgument(CONFIG_CLIENTID_PREFIX);
            this.clientIdPrefix = arg.getValue();
        }

        {
            final StringArgument arg = (StringArgument) parser.getNamedArgument(CONFIG_ENDPOINT_NAME);
            this.endpointObjectName = arg.getValue();
        }

        {
            final StringArgument arg = (StringArgument) parser.getNamedArgument(CONFIG_CLIENT_STORAGE_BASEDN);
            this.clientStorageBaseDN = arg.getValue();
        }
        
        {
            final StringArgument arg = (StringArgument) parser.getNamedArgument(CONFIG_ENDPOINT_CLASS);
            this.endpointClass = arg.getValue();
        }

        {
            final StringArgument arg = (StringArgument) parser.getNamedArgument(CONFIG_REGISTER_URL);
            this.registerURL = arg.getValue();
        }

        {
            final StringArgument arg = (StringArgument) parser.getNamedArgument(CONFIG_LDAP_SERVER);
            this.ldapServer = arg.getValue();
        }
        
        {
            final StringArgument arg = (StringArgument) parser.getNamedArgument(CONFIG_CONSENT_STORAGE_BASEDN);
            this.consentStorageBaseDN = arg.getValue();
        }
        

        // Options for every pooled connection: timed-out requests are abandoned, keep-alive is on,
        // and both connect and response waits use 10000 ms.
        final LDAPConnectionOptions connectionOptions = new LDAPConnectionOptions();
        connectionOptions.setAbandonOnTimeout(true);
        connectionOptions.setConnectTimeoutMillis(this.connectionTimeout);
        connectionOptions.setResponseTimeoutMillis(this.connectionTimeout);
        connectionOptions.setUseKeepAlive(true);

        try
        {
            // Obtains the pool with 5 initial and up to 20 connections to the configured external
            // server.
            this.ldapConnection = serverContext.getLDAPExternalServerConnectionPool(this.ldapServer, connectionOptions,
                    this.initialConnections, this.maxConnections, true);
        }
        catch (final LDAPException e)
        {
            serverContext.logMessage(LogSeverity.FATAL_ERROR,
                    String.format("METADATACACHECLEANUP: Unable to connect to external server %s", this.ldapServer));
            // Without the pool no client can be looked up, so initialization fails.
            throw new LDAPRuntimeException(e);
        }

        serverContext.logMessage(LogSeverity.INFO, 
            "METADATACACHECLEANUP: Set configuration complete");
    }

    @Override
    public String getExtensionName() {
        return "CDR Register API Plugin";
    }

    @Override
    public String[] getExtensionDescription() {
        return new String[] {"CDR Register API Plugin", "Retrieves data from the CDR register, and caches it in PingDirectory."};
    }

    /**
     * Reports the register URL as this source's endpoint.
     */
    @Override
    public String getCurrentEndpointURL() {
        return this.registerURL;
    }

    /**
     * Fetches the register data and returns DELETE changes for the clients of
     * removed software products that still exist, together with their consent records.
     */
    @Override
    public List<ChangeRecord> getNextBatchOfChanges(final int maxChanges, final AtomicLong numStillPending)
            throws EndpointException {
        // `maxChanges` only sets the list's starting capacity; the list grows past it when more
        // removed products match.
        this.serverContext.logMessage(LogSeverity.DEBUG,
                "METADATACACHECLEANUP: getNextBatchOfChanges called");
        final List<ChangeRecord> returnChangeRecords = new ArrayList<>(maxChanges);

        // While earlier changes are still pending, an empty batch is returned, so a new register
        // fetch starts only after the previous batch has drained.
        if (numStillPending.intValue() > 0)
        {
            serverContext.logMessage(LogSeverity.DEBUG,
                    String.format("METADATACACHECLEANUP getNextBatchOfChanges(): There are still pending tasks=%d",
                            numStillPending.intValue()));
            return returnChangeRecords;
        }
        serverContext.logMessage(LogSeverity.MILD_WARNING,
            "METADATACACHECLEANUP getNextBatchOfChanges(): Cache expired or update forced; initiating update");

        // Null on any HTTP failure, non-200 status, missing body or exception.
        final String cachedJSON = fetchFromCDRRegister();

        if (cachedJSON == null || cachedJSON.trim().equals(""))
        {
           // not much point in doing anything
           return returnChangeRecords;
        }

        // Null when the body is not a JSON object or lacks a `softwareProducts` array; the failure
        // is logged inside the helper.
        final JSONArray softwareProducts = getSoftwareProductsFromJSON(cachedJSON);

        if (softwareProducts == null)
        {
            return returnChangeRecords;
        }

        // Each product is handled on its own, so one bad item does not stop the rest of the array.
        for (int count = 0; count < softwareProducts.length(); count++)
        {
           JSONObject currentObject = null;
           try
           {
              // Items that are not JSON objects are logged and skipped.
              currentObject = softwareProducts.getJSONObject(count);
           }
           catch (final JSONException e)
           {
              serverContext.logMessage(LogSeverity.SEVERE_ERROR, String.format(
                    "METADATACACHECLEANUP getNextBatchOfChanges(): expecting JSONObject type for softwareProducts item", cachedJSON));
              continue;
           }

           String removedClientIdFromSoftwareObject = getRemovedClientIdFromSoftwareObject(currentObject);

           // The existence check keeps deletes from being queued again on later polls, since the
           // register keeps returning the same REMOVED products.
           if (removedClientIdFromSoftwareObject != null && isClientExist(removedClientIdFromSoftwareObject)) {
            // The client delete must go in first: `addDeleteConsentChangeRecords` removes the last
            // record when its search fails, and that record is this client delete.
            addDeleteClientChangeRecord(returnChangeRecords, removedClientIdFromSoftwareObject);
            addDeleteConsentChangeRecords(returnChangeRecords, removedClientIdFromSoftwareObject);
           }
        }
        
        return returnChangeRecords;
    }

    private void addDeleteConsentChangeRecords(List<ChangeRecord> returnChangeRecords,
        String clientIdFromSoftwareObject) {
        // Matches consent entries whose audience equals the derived client id, for example
        // `(ping-consent-audience=dcr-<uuid>)`.
        final String filter = String.format("(ping-consent-audience=%s)", clientIdFromSoftwareObject);

        SearchResult results;
        
        try {
            // SUBORDINATE_SUBTREE searches below the consent base DN but not the base entry
            // itself; only each entry's DN is used afterwards.
            results = ldapConnection.search(this.consentStorageBaseDN, SearchScope.SUBORDINATE_SUBTREE, filter, new String[0]);
        } catch (LDAPSearchException e) {
            serverContext.logMessage(LogSeverity.SEVERE_ERROR,
            "METADATACACHECLEANUP getNextBatchOfChanges(): unable to query for consent records");
            // If the search fails, the client delete just added is taken out of the list too, so
            // a later poll still finds the client and queues it with its consent deletes.
            returnChangeRecords.remove(returnChangeRecords.size() - 1);
            return;
        }

        // Zero matches just add no records, so the client is still deleted even when it has no
        // consents.
        if (results != null) {
            for (SearchResultEntry entry : results.getSearchEntries()) {
                addDeleteChangeRecord(returnChangeRecords, entry.getDN());
            }
            
        } else {
            serverContext.logMessage(LogSeverity.MILD_ERROR,
            "METADATACACHECLEANUP getNextBatchOfChanges(): query for consent records resulted in null");
        }
    }

    private void addDeleteClientChangeRecord(List<ChangeRecord> returnChangeRecords,
    String clientIdFromSoftwareObject) {
        final String targetDN = getClientDN(clientIdFromSoftwareObject);

        addDeleteChangeRecord(returnChangeRecords, targetDN);
    }

    private void addDeleteChangeRecord(List<ChangeRecord> returnChangeRecords, String targetDN) {
        // Each record is a DELETE for the given DN, tagged with the configured objectClass and
        // stamped with the current time.
        final ChangeRecord.Builder bldr = new ChangeRecord.Builder(ChangeType.DELETE,
                targetDN);

        bldr.addProperty("objectClass", this.endpointClass);
        bldr.changeTime(System.currentTimeMillis());
        final ChangeRecord record = bldr.build();
        returnChangeRecords.add(record);
        // Logs the whole list, not just the new record, so the debug output grows with each
        // addition.
        this.serverContext.logMessage(LogSeverity.DEBUG,
        String.format("METADATACACHECLEANUP getNextBatchOfChanges(): addDeleteClientChangeRecord: %s", returnChangeRecords));
    }

    /**
     * `getEntry` returns null for a missing entry; any LDAP error also yields false, so that
     * product is skipped in this poll and reconsidered in the next.
     */
    private boolean isClientExist(String clientIdFromSoftwareObject) {
        final String targetDN = getClientDN(clientIdFromSoftwareObject);
        try {
            final SearchResultEntry endpointEntry = this.ldapConnection.getEntry(targetDN);
            return (endpointEntry != null);
         } catch (LDAPException e) {
            return false;
         }  
    }

    /**
     * For example, client id "dcr-abc" with base "ou=clients,o=x" gives
     * "pf-oauth-client-id=dcr-abc,ou=clients,o=x"; the id is inserted as given.
     */
    private String getClientDN(String clientId) {
        return String.format("pf-oauth-client-id=%s,%s", clientId, this.clientStorageBaseDN);
    }

    /**
     * Returns the client id derived from the software product id when the product
     * is marked REMOVED, otherwise null.
     */
    private String getRemovedClientIdFromSoftwareObject(JSONObject currentObject) {
        // A missing or non-string status makes `getJSONString` return null, which never equals
        // "REMOVED".
        final String softwareProductStatus = getJSONString(currentObject, "softwareProductStatus");

        if ("REMOVED".equalsIgnoreCase(softwareProductStatus))
        {
           final String softwareId = getJSONString(currentObject, "softwareProductId");
           if (softwareId != null)
           {
            // `nameUUIDFromBytes` is deterministic, so the same product id always yields the same
            // client id; `getBytes` uses the platform default charset.
            return this.clientIdPrefix + UUID.nameUUIDFromBytes(softwareId.getBytes());
           }
        }
        return null;
    }

    /**
     * Turns the `JSONException` from `getString` into null, for example when the key is missing.
     */
    private String getJSONString(final JSONObject jsonObj, final String claim) {
        String claimValue = null;

        try
        {
           claimValue = jsonObj.getString(claim);
        }
        catch (final JSONException e)
        {
           return null;
        }

        return claimValue;
    }

    /**
     * Returns null in three cases: the text is not a JSON object, it has no `softwareProducts`
     * key, or that key is not an array.
     */
    private JSONArray getSoftwareProductsFromJSON(final String cachedJSON) {
        JSONObject cachedJSONObj = null;
        try {
            cachedJSONObj = new JSONObject(cachedJSON);
         } catch (JSONException e) {
            serverContext.logMessage(LogSeverity.SEVERE_ERROR, String.format(
                  "METADATACACHECLEANUP getNextBatchOfChanges(): Failed to parse cachedJSON: %s, %s", 
                        cachedJSON, e.getMessage()));
            return null;
         }

         // Checked separately so a missing member gets its own log message rather than a type
         // error.
         if (!cachedJSONObj.has("softwareProducts"))
         {
            serverContext.logMessage(LogSeverity.SEVERE_ERROR, String.format(
                    "METADATACACHECLEANUP getNextBatchOfChanges(): cachedJSON missing softwareProducts member: %s", cachedJSON));
            return null;
         }

        JSONArray softwareProducts = null;
        try {
           softwareProducts = cachedJSONObj.getJSONArray("softwareProducts");
        } catch (JSONException e) {
            serverContext.logMessage(LogSeverity.SEVERE_ERROR, String.format(
                "METADATACACHECLEANUP getNextBatchOfChanges(): expecting JSONArray type for softwareProducts", cachedJSON));
            return null;
        }
        return softwareProducts;
    }

    /**
     * Returns operation.getDestinationEntryBeforeChange()
     */
    @Override
    public Entry fetchEntry(final SyncOperation operation) throws EndpointException {
    this.serverContext.logMessage(LogSeverity.DEBUG,
        String.format("METADATACACHECLEANUP fetchEntry(): called with operation: %s", operation));
        
        // No fetch from the register happens here; the destination's pre-change entry is returned
        // as the source entry.
        return operation.getDestinationEntryBeforeChange();
    }

    /**
     * Nothing is recorded on completion, which is why the pending count and the client existence
     * checks are what stop work from being repeated.
     */
    @Override
    public void acknowledgeCompletedOps(final LinkedList<SyncOperation> completedOps) throws EndpointException {
        this.serverContext.logMessage(LogSeverity.DEBUG,
            "METADATACACHECLEANUP: acknowledgeCompletedOps called");
    }

    @Override
    public void setStartpoint(final SetStartpointOptions options) throws EndpointException {
        this.serverContext.logMessage(LogSeverity.DEBUG,
            "METADATACACHECLEANUP: setStartpoint called");
    }

    @Override
    public Serializable getStartpoint() {
        this.serverContext.logMessage(LogSeverity.DEBUG,
            "METADATACACHECLEANUP: getStartpoint called");
        return null;
    }

    /**
     * Fetches JSON from the register endpoint
     */
    private String fetchFromCDRRegister() {
        this.serverContext.logMessage(LogSeverity.INFO, String.format(
            "METADATACACHECLEANUP fetchFromCDRRegister(): Updating %s from %s", 
            this.endpointObjectName, this.registerURL));

        // Sent as the request's Content-Type header on the GET.
        final Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");

        try {
           // GET using the configured keystore and password with store type "JKS", the CA file,
           // the SSL-error flag and the 10000 ms timeout.
           final HttpResponseObj response = MASSLClientUtils.executeGETHTTP(this.registerURL,
                 headers, null, this.keystoreFileLocation, this.keystoreRootCAFileLocation,
                 this.keystorePassword, "JKS", this.ignoreSSLErrors, this.connectionTimeout);
           final int responseCode = response.getStatusCode();
           final String responseText = response.getResponseBody();

           // Only status 200 counts as success; any other code, including other 2xx codes, is
           // logged and ends in null.
           if (responseCode == HttpStatus.SC_OK) {
              // everything went fine
              this.serverContext.logMessage(LogSeverity.INFO, String.format(
                 "METADATACACHECLEANUP fetchFromCDRRegister(): %s returned status code: %d",
                    this.registerURL, responseCode));

              // A 200 reply with a null body is logged at fatal level and falls through to return
              // null.
              if (responseText != null) {
                 this.serverContext.logMessage(LogSeverity.DEBUG, String.format(
                    "METADATACACHECLEANUP fetchFromCDRRegister(): %s returned value: %s",
                       this.registerURL, responseText));
                 return responseText;
              }
                this.serverContext.logMessage(LogSeverity.FATAL_ERROR, String.format(
                    "METADATACACHECLEANUP fetchFromCDRRegister(): %s returned no response body", this.registerURL));
           } else {
              this.serverContext.logMessage(LogSeverity.FATAL_ERROR, String.format(
                        "METADATACACHECLEANUP fetchFromCDRRegister(): %s returned status code: %d", this.registerURL, responseCode));
           }
        } catch (final Exception e) {
           this.serverContext.logMessage(LogSeverity.FATAL_ERROR, String.format(
                    "METADATACACHECLEANUP fetchFromCDRRegister(): Could not retrieve data from %s: %s", this.registerURL, e.getMessage()));
        }

        return null;
    }
}
