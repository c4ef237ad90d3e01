/*
 * Watches consent records as the sync pipeline replays changes to them, and when a consent's state
 * changes to revoked it asks the data recipient to revoke the arrangement.
 * initializeSyncDestination reads the configuration once, opens an LDAP connection pool to the
 * OAuth client store and sizes the HTTP connection pool. Every later modifyEntry call shares that
 * state. modifyEntry checks the consent state before and after the change, takes the audience and
 * entryUUID from the modifications, finds the recipient's base URI with getADRBaseUrl, gets a
 * token from generateAccessToken and posts it to the recipient's revoke endpoint. Creates, deletes
 * and fetches make no outbound calls.
 */
package com.teltatec.ps.cdr.pds;

import com.teltatec.ps.connectid.pds.utilities.HttpResponseObj;
import com.teltatec.ps.connectid.pds.utilities.MASSLClientUtils;
import com.unboundid.directory.sdk.common.types.LogSeverity;
import com.unboundid.directory.sdk.sync.api.SyncDestination;
import com.unboundid.directory.sdk.sync.config.SyncDestinationConfig;
import com.unboundid.directory.sdk.sync.types.EndpointException;
import com.unboundid.directory.sdk.sync.types.PostStepResult;
import com.unboundid.directory.sdk.sync.types.SyncOperation;
import com.unboundid.directory.sdk.sync.types.SyncServerContext;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPConnectionPool;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.unboundidds.ChangeLogEntryAttributeExceededMaxValuesException;
import com.unboundid.util.args.ArgumentException;
import com.unboundid.util.args.ArgumentParser;
import com.unboundid.util.args.StringArgument;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpStatus;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sync destination does its only outbound work in modifyEntry. The fields below are written
 * during initialization and only read after that, so each synced change sees the same
 * configuration and pools.
 */
public final class RevokeDataRecipientConsentSyncDest extends SyncDestination {

    // config command line
    private final static String CONFIG_MTLS_KEYSTORE_CA_LOCATION = "mtls-keystore-ca-location";
    /**
     * Each CONFIG_ constant is the long name under which an argument is registered in
     * defineConfigArguments. The same name is used to look the argument up again in
     * initializeSyncDestination, so the two places must stay in step.
     */
    private final static String CONFIG_MTLS_KEYSTORE_PASSWORD = "mtls-keystore-password";
    private final static String CONFIG_MTLS_KEYSTORE_LOCATION =  "mtls-keystore-location";
    private final static String CONFIG_IGNORE_SSL_ERRORS = "ignore-ssl-errors";
    private final static String CONFIG_PINGDIRECTORY_EXTERNALSERVER_NAME = "client-storage-pingdirectory-external-server-id";
    private final static String CONFIG_PINGFEDERATE_TOKEN_ENDPOINT = "pingfederate-token-endpoint";
    private final static String CONFIG_PINGFEDERATE_CLIENT_ID = "pingfederate-client-id";
    private final static String CONFIG_PINGFEDERATE_CLIENT_SECRET = "pingfederate-client-secret";
    private final static String CONFIG_BASE_DN = "client-storage-base-dn";
    private final static String CONFIG_DATAHOLDER_ID = "data-holder-id";

    // constants
    private final static String DEFAULT_PINGFEDERATE_TOKEN_ENDPOINT = "https://localhost:9031/as/token.oauth2";
    /**
     * These defaults are only the values given to the argument parser; the fields take whatever
     * the parser returns.
     */
    private final static String DEFAULT_BASE_DN = "ou=oauthClients,dc=example,dc=com";
    private final static String DEFAULT_PINGDIRECTORY_EXTERNALSERVER = "pingdirectory";
    /**
     * This one HTTP connection pool is used both for the token request and for the revocation
     * request. Its limits are set at the end of initializeSyncDestination.
     */
    private final PoolingHttpClientConnectionManager poolingConnManager = new PoolingHttpClientConnectionManager();

    // configuration data used across outbounds
    private SyncServerContext serverContext;
    /**
     * This holds the name of the external server configuration entry that the LDAP pool is opened
     * from. The parsed argument overwrites it during initialization.
     */
    private String ldapExternalServerCfgObjectName = DEFAULT_PINGDIRECTORY_EXTERNALSERVER;
    private String keystoreFileLocation;
    private String keystoreRootCAFileLocation;
    private String keystorePassword;
    /**
     * The LDAP pool opens with 5 connections and can grow to 20. maxConnections also caps the HTTP
     * pool.
     */
    private int initialConnections = 5;
    private int maxConnections = 20;
    /**
     * The value is in milliseconds: 10000 ms is 10 seconds. The same value is used for the LDAP
     * connect and response timeouts, the HTTP idle validation and the HTTP call timeout.
     */
    private int connectionTimeout = 10000;

    // connection to search pingfederate ldap
    private LDAPConnectionPool ldapConnection;
    private String clientId;
    private String clientSecret;
    private String clientStorageBaseDN;
    private String dataHolderId;
    private String pingfederateTokenEndpoint;
    /**
     * The array holds one slot, which the constructor fills. Only the revocation call passes it;
     * the token request passes null instead.
     */
    private String[] allowedProtocols = new String[1];
    private boolean isIgnoreSSLErrors;

    public RevokeDataRecipientConsentSyncDest(){
        allowedProtocols[0] = "TLSv1.2";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void defineConfigArguments(final ArgumentParser parser) throws ArgumentException {
        // Both client credentials, the external server ID, the base DN, the data holder ID and the
        // token endpoint are registered as required. The data holder ID has no default, so it must
        // always be configured. Each argument takes at most one value.
        try {

            // pingfederate client secret
            parser.addArgument(new StringArgument(
                    'e',
                    CONFIG_PINGFEDERATE_CLIENT_SECRET,
                    true,
                    1,
                    "",
                    "Client Secret to issue JWT access token."));

            // pingfederate client id
            parser.addArgument(new StringArgument(
                    'c',
                    CONFIG_PINGFEDERATE_CLIENT_ID,
                    true,
                    1,
                    "",
                    "Client ID to issue JWT access token."));

            // mtls keystore password
            parser.addArgument(new StringArgument(
                    'p',
                    CONFIG_MTLS_KEYSTORE_PASSWORD,
                    false,
                    1,
                    "",
                    "PKCS12 keystore password used for MTLS."));

            // mtls keystore ca root location
            parser.addArgument(new StringArgument(
                    's',
                    CONFIG_MTLS_KEYSTORE_CA_LOCATION,
                    false,
                    1,
                    "/opt/staging/cert/public.cer",
                    "CA root file location used for MTLS."));

            // mtls keystore file location
            parser.addArgument(new StringArgument(
                    'k',
                    CONFIG_MTLS_KEYSTORE_LOCATION,
                    false,
                    1,
                    "/opt/staging/cert/network.p12",
                    "PKCS12 keystore file location used for MTLS."));

            // ignore non-trusted ssl certificate
            parser.addArgument(new StringArgument(
                    'i',
                    CONFIG_IGNORE_SSL_ERRORS,
                    false,
                    1,
                    "false",
                    "Ignore SSL errors."));

            // pingdirectory external ldap server ID
            parser.addArgument(new StringArgument(
                    'd',
                    CONFIG_PINGDIRECTORY_EXTERNALSERVER_NAME,
                    true,
                    1,
                    DEFAULT_PINGDIRECTORY_EXTERNALSERVER,
                    "PingDirectory external server ID."));

            // oauth base dn
            parser.addArgument(new StringArgument(
                    'b',
                    CONFIG_BASE_DN,
                    true,
                    1,
                    DEFAULT_BASE_DN,
                    "Attribute name to store the cache"));

            // data holder id
            parser.addArgument(new StringArgument(
                    'h',
                    CONFIG_DATAHOLDER_ID,
                    true,
                    1,
                    null,
                    "Data holder ID"));

            // pingfederate token endpoint
            parser.addArgument(new StringArgument(
                    't',
                    CONFIG_PINGFEDERATE_TOKEN_ENDPOINT,
                    true,
                    1,
                    DEFAULT_PINGFEDERATE_TOKEN_ENDPOINT,
                    "PingFederate token endpoint"));

        } catch (ArgumentException ae) {
            // serverContext is not set before initializeSyncDestination: the server reports the failure.
            throw ae;
        }
    }

    @Override
    public void initializeSyncDestination(SyncServerContext serverContext,
                                          SyncDestinationConfig config, ArgumentParser parser)
            throws EndpointException {
        // The superclass initialization runs first, before any configuration is read here.
        super.initializeSyncDestination(serverContext, config, parser);
        // The context is kept so that modifyEntry and the helper methods can log and report
        // through it.
        this.serverContext = serverContext;

        StringArgument arg =
                (StringArgument) parser.getNamedArgument(CONFIG_MTLS_KEYSTORE_CA_LOCATION);
        keystoreRootCAFileLocation = arg.getValue();

        arg =
                (StringArgument) parser.getNamedArgument(CONFIG_MTLS_KEYSTORE_LOCATION);
        keystoreFileLocation = arg.getValue();

        arg =
                (StringArgument) parser.getNamedArgument(CONFIG_MTLS_KEYSTORE_PASSWORD);
        keystorePassword = arg.getValue();

        arg =
                (StringArgument) parser.getNamedArgument(CONFIG_IGNORE_SSL_ERRORS);
        // The value is a string argument, so it counts as true only when it equals "true" ignoring
        // case. For example, "TRUE" enables the flag, while "yes", a missing value or the default
        // "false" leave it off.
        isIgnoreSSLErrors = (arg != null && arg.getValue() != null
                && arg.getValue().equalsIgnoreCase("true"));

        arg =
                (StringArgument) parser.getNamedArgument(CONFIG_BASE_DN);
        clientStorageBaseDN = arg.getValue();

        arg =
                (StringArgument) parser.getNamedArgument(CONFIG_PINGDIRECTORY_EXTERNALSERVER_NAME);
        ldapExternalServerCfgObjectName = arg.getValue();

        // If a request times out it is abandoned, and keep-alive holds pooled connections open
        // between syncs.
        LDAPConnectionOptions options = new LDAPConnectionOptions();
        options.setAbandonOnTimeout(true);
        options.setConnectTimeoutMillis(connectionTimeout);
        options.setResponseTimeoutMillis(connectionTimeout);
        options.setUseKeepAlive(true);

        // The last argument of the pool call is true.
        try {
            // The pool starts with 5 connections and grows to 20. If it cannot be obtained, a fatal
            // error is logged and initialization fails.
            ldapConnection = this.serverContext.getLDAPExternalServerConnectionPool(
                    ldapExternalServerCfgObjectName, options, initialConnections,
                    maxConnections, true);
        } catch (LDAPException e) {
            this.serverContext.logMessage(LogSeverity.FATAL_ERROR, String.format(
                    "Unable to connect to external server: %s", ldapExternalServerCfgObjectName));
            // The pool is required for every revocation, so a failure here aborts initialization
            // instead of leaving a null pool for modifyEntry.
            throw new EndpointException(PostStepResult.ABORT_OPERATION, String.format(
                    "Unable to connect to external server: %s", ldapExternalServerCfgObjectName), e);
        }

        // pingfederate client id
        arg =
                (StringArgument) parser.getNamedArgument(CONFIG_PINGFEDERATE_CLIENT_ID);
        clientId = arg.getValue();

        // client secret
        arg =
                (StringArgument) parser.getNamedArgument(CONFIG_PINGFEDERATE_CLIENT_SECRET);
        clientSecret = arg.getValue();

        // pingfederate token endpoint
        arg =
                (StringArgument) parser.getNamedArgument(CONFIG_PINGFEDERATE_TOKEN_ENDPOINT);
        pingfederateTokenEndpoint = arg.getValue();

        // data holder id
        arg =
                (StringArgument) parser.getNamedArgument(CONFIG_DATAHOLDER_ID);
        dataHolderId = arg.getValue();

        // Pooled HTTP connections idle for more than 10 seconds are checked before reuse. Each
        // route may use up to 5 connections, and the whole pool up to 20.
        poolingConnManager.setValidateAfterInactivity(connectionTimeout);
        poolingConnManager.setDefaultMaxPerRoute(5);
        poolingConnManager.setMaxTotal(maxConnections);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCurrentEndpointURL() {
        // The name returned is a fixed label, not a real URL, because requests go to endpoints
        // chosen for each change.
        return "Sync:RevokeDataRecipientConsentSyncDest";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Entry> fetchEntry(Entry mappedEntry, SyncOperation operation) {

        // No lookup is made: the mapped entry is returned unchanged as the only match.
        List<Entry> returnList = new ArrayList<>();
        returnList.add(mappedEntry);

        return returnList;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void createEntry(Entry entry, SyncOperation operation)
            throws EndpointException {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void modifyEntry(Entry entry, List<Modification> mods,
                            SyncOperation operation) throws EndpointException {

        String oldStatus, newStatus;

        try {
            // The before and after values of ping-consent-state come from the change log entry,
            // not from the mods list. An attribute with too many values raises the exception
            // caught below, which aborts the operation.
            Attribute oldAttribute = operation.getUnboundIDChangeLogEntry()
                    .getAttributeBeforeChange("ping-consent-state");
            Attribute newAttribute = operation.getUnboundIDChangeLogEntry()
                    .getAttributeAfterChange("ping-consent-state");
            oldStatus = oldAttribute == null ? null : oldAttribute.getValue();
            newStatus = newAttribute == null ? null : newAttribute.getValue();

            serverContext.logMessage(LogSeverity.DEBUG, String.format(
                    "RevokeDataRecipientConsentSyncDest: Status: dn:%s oldStatus=%s, newStatus=%s",
                    entry.getDN(), oldStatus, newStatus));

            // Revocation goes ahead only when the old state is non-empty, the new state is exactly
            // "revoked", and the two differ. For example, old "granted" and new "revoked"
            // proceeds. Old "revoked" and new "revoked" is skipped, and so is a first-time set
            // from an empty or missing value.
            if (oldStatus == null || newStatus == null || oldStatus.equals("") ||
                    !newStatus.equals("revoked") || oldStatus.equals(newStatus)) {
                serverContext.logMessage(LogSeverity.DEBUG, String.format(
                        "RevokeDataRecipientConsentSyncDest: Revoking skipped: dn:%s oldStatus=%s, newStatus=%s",
                        entry.getDN(), oldStatus, newStatus));
                return;
            }
        } catch (ChangeLogEntryAttributeExceededMaxValuesException e) {
            throw new EndpointException(PostStepResult.ABORT_OPERATION,
                    "Unable to receive old and new consent state", e);
        }

        // Convert modifications to JSON Object
        // grab ping-consent-audience
        // grab entryUUID

        JSONObject responseObject = new JSONObject();
        // Only the first value of each modification is kept. If two modifications name the same
        // attribute, the later one overwrites the earlier. Modifications with no values, such as
        // whole-attribute deletes, are ignored.
        for(Modification mod : mods) {
            String attrName = mod.getAttributeName();
            String[] values = mod.getValues();

            if(values == null || values.length == 0) {
                continue;
            }

            try {
                // A failed put is only logged. A missing key shows up below, when getString cannot
                // find it.
                responseObject.put(attrName, values[0]);
            } catch(JSONException e) {
                serverContext.logMessage(LogSeverity.DEBUG,
                        "RevokeDataRecipientConsentSyncDest: Unable to add modification to JSON Object");
            }
        }

        String audience;
        try {
            // The audience must be among the changed attributes, not merely present on the entry.
            // If it is absent the operation is aborted, not retried.
            audience = responseObject.getString("ping-consent-audience");
        } catch(JSONException e) {
            throw new EndpointException(PostStepResult.ABORT_OPERATION,
                    "Could not obtain ping-consent-audience from consent record", e);
        }

        String cdrArrangementId;
        try {
            // The entry's entryUUID serves as the arrangement ID, and it too must appear among the
            // modifications.
            cdrArrangementId = responseObject.getString("entryUUID");
        } catch(JSONException e) {
            throw new EndpointException(PostStepResult.ABORT_OPERATION,
                    "Could not obtain cdr_arrangement_id/entryUUID from consent record", e);
        }

        serverContext.logMessage(LogSeverity.DEBUG, String.format(
                "RevokeDataRecipientConsentSyncDest: Revoking: audience=%s, cdr_arrangement_id=%s",
                audience, cdrArrangementId));

        // get base url
        String adrBaseUrl = getADRBaseUrl(audience);
        // The base URI found in the client record is joined to the fixed revoke path with no
        // separator handling. A base URI ending in "/" therefore produces a double slash.
        String adrRevocationEndpoint = adrBaseUrl + "/arrangements/revoke";
        // The token request carries the full revoke URL and the arrangement ID, so the token is
        // issued for this single revocation.
        String accessToken = generateAccessToken(adrRevocationEndpoint, cdrArrangementId);

        // The token is sent twice: once as a Bearer authorization header and once as the
        // cdr_arrangement_jwt form field.
        Map<String, String> headers = new ConcurrentHashMap<String, String>();
        headers.put("Content-Type","application/x-www-form-urlencoded");
        headers.put("Authorization", "Bearer " + accessToken);

        Map<String, String> params = new ConcurrentHashMap<>();
        params.put("cdr_arrangement_jwt", accessToken);

        HttpResponseObj response;
        try {
            // This call is restricted to the single protocol set in the constructor, and the
            // keystore type is given as "JKS".
            response = MASSLClientUtils.executeHTTP(poolingConnManager, adrRevocationEndpoint,
                    "POST", headers, params, allowedProtocols, keystoreFileLocation,
                    keystoreRootCAFileLocation, keystorePassword, "JKS",
                    isIgnoreSSLErrors, connectionTimeout);
        } catch(NoSuchAlgorithmException | KeyManagementException | CertificateException
                | KeyStoreException | UnrecoverableKeyException | IOException e) {
            // TLS, keystore and I/O failures are returned as limited retries, so a recipient that
            // is briefly unreachable can be tried again.
            throw new EndpointException(PostStepResult.RETRY_OPERATION_LIMITED,
                    "Unable to revoke arrangement: " + cdrArrangementId, e);
        }

        // Only 204 No Content counts as success. A 200, for example, is still raised as an error
        // with a limited retry.
        if(response.getStatusCode() != HttpStatus.SC_NO_CONTENT) {
            throw new EndpointException(PostStepResult.RETRY_OPERATION_LIMITED,
                    "Unexpected status: " + response.getStatusCode());
        }

        serverContext.logMessage(LogSeverity.DEBUG, String.format(
                "RevokeDataRecipientConsentSyncDest: Revoked: audience=%s, cdr_arrangement_id=%s",
                audience, cdrArrangementId));
    }

    /**
     * Makes a client credentials token request. The extra form fields adr, iss and
     * cdr_arrangement_id carry the revoke URL, the data holder ID and the arrangement.
     */
    private String generateAccessToken(String adrRevocationEndpoint, String cdrArrangementId)
            throws EndpointException {

        // Both maps are ConcurrentHashMap, which does not accept null values. A null client ID,
        // client secret or data holder ID would therefore throw NullPointerException here and not
        // an EndpointException.
        Map<String, String> headers = new ConcurrentHashMap<>();
        headers.put("Content-Type","application/x-www-form-urlencoded");

        Map<String, String> params = new ConcurrentHashMap<>();
        params.put("client_id", clientId);
        params.put("client_secret", clientSecret);
        params.put("grant_type", "client_credentials");
        params.put("adr", adrRevocationEndpoint);
        params.put("iss", dataHolderId);
        params.put("cdr_arrangement_id", cdrArrangementId);

        HttpResponseObj response;
        JSONObject responseObj;
        try {
            // The status code is logged but not checked. Any response whose body has no
            // access_token field fails at the parse below.
            response = MASSLClientUtils.executeHTTP(poolingConnManager, pingfederateTokenEndpoint,
                    "POST", headers, params, null, keystoreFileLocation,
                    keystoreRootCAFileLocation, keystorePassword, "JKS",
                    isIgnoreSSLErrors, connectionTimeout);
            // the response body carries the access token, so only the status is logged
            serverContext.logMessage(LogSeverity.DEBUG, String.format(
                    "RevokeDataRecipientConsentSyncDest: Access Token Response status: %s",
                    response.getStatusCode()));
            // A body that is not JSON, or JSON without a string access_token, raises
            // JSONException. That exception ends in the same limited retry as a transport failure.
            responseObj = new JSONObject(response.getResponseBody());
            return responseObj.getString("access_token");
        } catch(JSONException | NoSuchAlgorithmException | KeyManagementException | CertificateException
                | KeyStoreException | UnrecoverableKeyException | IOException e) {
            throw new EndpointException(PostStepResult.RETRY_OPERATION_LIMITED,
                    "Unable to retrieve new access token", e);
        }
    }

    /**
     * Finds the recipient's base URI in the supplemental info of the OAuth client record whose
     * client ID equals the consent audience.
     */
    private String getADRBaseUrl(String recipientClientId)
            throws EndpointException {
        SearchResult result;

        // The DN is built by plain string formatting. With audience "abc" and the default base DN
        // it becomes pf-oauth-client-id=abc,ou=oauthClients,dc=example,dc=com.
        String clientDn = String.format("pf-oauth-client-id=%s,%s", recipientClientId, clientStorageBaseDN);

        try {
            // This base-scope search reads exactly that one entry and asks only for the
            // supplemental info attribute, filtered to the client object class.
            result = ldapConnection.search(clientDn, SearchScope.BASE,
                    "(objectClass=pf-oauth-client)",
                    "pf-oauth-client-supplemental-info");

            SearchResultEntry searchEntry = result.getSearchEntry(clientDn);

            // A missing record ends in an abort. This EndpointException is thrown inside the try,
            // but the catch below handles only LDAPException, so it passes through unchanged.
            if(searchEntry == null) {
                throw new EndpointException(PostStepResult.ABORT_OPERATION,
                        "Could not locate client record: " + clientDn);
            }

            Attribute supplementalInfo = searchEntry.getAttribute("pf-oauth-client-supplemental-info");
            if(supplementalInfo == null) {
                throw new EndpointException(PostStepResult.ABORT_OPERATION,
                        "Client record does not have recipient_base_uri metadata");
            }

            String[] supplementalInfoValues = supplementalInfo.getValues();

            // The first value containing the marker wins. The result is everything after the first
            // colon that follows the marker. For example, "x=pf_ecm_recipient_base_uri_a:B" gives
            // "B", and any text after B in the same value is kept as part of the URI.
            for(String value : supplementalInfoValues) {
                if(value.contains("pf_ecm_recipient_base_uri_")) {
                    String recipientBaseUriItem = value.substring(value.indexOf("pf_ecm_recipient_base_uri_"));
                    return recipientBaseUriItem.substring(recipientBaseUriItem.indexOf(':') + 1);
                }
            }
            // If no value contains the marker, the operation is aborted the same way as when the
            // attribute is missing.
            throw new EndpointException(PostStepResult.ABORT_OPERATION,
                    "Client record does not have recipient_base_uri metadata");
        } catch(LDAPException e) {
            // LDAP errors such as timeouts or lost connections are returned as limited retries,
            // not as aborts.
            throw new EndpointException(PostStepResult.RETRY_OPERATION_LIMITED,
                    "Issue searching for client record. Retrying...",e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteEntry(Entry entry, SyncOperation operation)
            throws EndpointException {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getExtensionName() {
        // The extension name and the two description lines are fixed strings.
        return "Revoke Data Recipient Consent";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getExtensionDescription() {
        return new String[]{"CDR Register API Plugin", "Makes revocation requests to Data Recipients"};
    }
}
