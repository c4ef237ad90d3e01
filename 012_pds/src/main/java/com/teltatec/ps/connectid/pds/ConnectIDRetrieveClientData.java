/*
 * Lists the clients held by a remote OAuth registry and turns each one into an LDAP ADD change
 * record for the sync pipeline. The configuration is parsed once in initializeSyncSource and fills
 * the endpoint, certificate, TLS and proxy fields that every later HTTP call reads. Each
 * getNextBatchOfChanges call runs the whole chain in order: it fetches the discovery document,
 * takes the token endpoint from its mtls_endpoint_aliases, gets a client-credentials token and
 * then reads every page of the clients endpoint. All of these calls go through one shared pooled
 * connection manager. Startpoints are not kept, so every batch carries the full client list again.
 */
package com.teltatec.ps.connectid.pds;

import com.teltatec.ps.cdr.data.in.pds.utilities.CertificateObject;
import com.teltatec.ps.connectid.pds.utilities.ErrorHelper;
import com.teltatec.ps.connectid.pds.utilities.HttpResponseObj;
import com.teltatec.ps.connectid.pds.utilities.KeyStoreHelper;
import com.teltatec.ps.connectid.pds.utilities.KeyStoreHelperException;
import com.teltatec.ps.connectid.pds.utilities.MASSLClientUtils;
import com.unboundid.directory.sdk.common.types.LogSeverity;
import com.unboundid.directory.sdk.sync.api.SyncSource;
import com.unboundid.directory.sdk.sync.config.SyncSourceConfig;
import com.unboundid.directory.sdk.sync.types.ChangeRecord;
import com.unboundid.directory.sdk.sync.types.EndpointException;
import com.unboundid.directory.sdk.sync.types.PostStepResult;
import com.unboundid.directory.sdk.sync.types.SetStartpointOptions;
import com.unboundid.directory.sdk.sync.types.SyncOperation;
import com.unboundid.directory.sdk.sync.types.SyncServerContext;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.ChangeType;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.util.args.ArgumentException;
import com.unboundid.util.args.ArgumentParser;
import com.unboundid.util.args.FileArgument;
import com.unboundid.util.args.IntegerArgument;
import com.unboundid.util.args.StringArgument;
import com.unboundid.util.json.JSONException;
import com.unboundid.util.json.JSONObject;
import com.unboundid.util.json.JSONValue;

import java.io.IOException;
import java.io.Serializable;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * Sync source whose changes are built from a REST listing, not read from a change log. fetchEntry
 * returns null, and the startpoint and acknowledgement hooks only log.
 */
public class ConnectIDRetrieveClientData extends SyncSource {

    /**
     * Both limits are compared with Instant epoch seconds in getNextBatchOfChanges. Once this one
     * has passed, each batch logs a severe warning; once EXPIRE_TIME has passed, every batch
     * aborts.
     */
    private static final int EXPIRE_WARNING_TIME = 1693439999;
    private static final int EXPIRE_TIME = 1696118399;
    /**
     * setConfig sizes the pool from this value: 20 connections in total and 20 / 4 = 5 per route.
     */
    private static final int MAX_CONNECTIONS = 20;
    /**
     * Used both as the idle time in milliseconds after which a pooled connection is revalidated
     * before reuse and as the timeout passed to every executeHTTP call.
     */
    private static final int CONNECTION_TIMEOUT = 10000;
    private SyncServerContext serverContext;
    /**
     * One pool shared by the discovery, token and clients requests. It is created with library
     * defaults and resized in setConfig.
     */
    private final PoolingHttpClientConnectionManager poolingConnManager = new PoolingHttpClientConnectionManager();

    private ErrorHelper errorHelper;

    private CertificateObject certificateObj;
    private String clientStorageBaseDN;
    /**
     * Set from ignore-ssl-errors. Only the text true, in any letter case, turns it on; an absent
     * argument leaves it false. It is handed to each executeHTTP call.
     */
    private boolean isIgnoreSSLErrors;

    private String oidcDiscoveryEndpoint;

    private String clientsEndpoint;
    /**
     * Token URL taken from the discovery document. Each getAccessToken call overwrites it when the
     * document has the alias; otherwise it keeps the value from an earlier call.
     */
    private String cachedTokenEndpoint;
    private String scope;
    private String clientId;

    private String proxyHost;
    /**
     * -1 stands for no port. It stays -1 when no proxy host is set or when proxy-port is absent.
     */
    private int proxyPort = -1;
    private String proxyScheme;

    /**
     * Protocol list passed to every HTTP call. The constructor fills its single slot with TLSv1.2.
     */
    private final String[] allowedProtocols = new String[1];

    public ConnectIDRetrieveClientData() {
        allowedProtocols[0] = "TLSv1.2";
    }

    @Override
    public void defineConfigArguments(ArgumentParser parser) {
        try {
            //Client Backing stores Keystore etc
            parser.addArgument(new StringArgument('s', "mtls-keystore-ca-location", false, 1, "/opt/staging/cert/public.cer", "CA root file location used for MTLS."));
            parser.addArgument(new FileArgument('p', "mtls-keystore-password-file", false, 1, "/opt/out/instance/config/keystore.pin", "JKS keystore password file used for MTLS.", true, true, true, false));
            parser.addArgument(new StringArgument('k', "mtls-keystore-location", false, 1, "/opt/out/instance/config/keystore", "JKS keystore file location used for MTLS."));
            parser.addArgument(new StringArgument('a', "mtls-keystore-alias", false, 1, "<alias>", "JKS keystore certificate alias."));
            parser.addArgument(new FileArgument('u', "tls-truststore-password-file", false, 1, "/opt/out/instance/config/truststore.pin", "JKS truststore password file used for MTLS.", true, true, true, false));
            parser.addArgument(new FileArgument('t', "tls-truststore-location", false, 1, "/opt/out/instance/config/truststore", "JKS truststore file location used for MTLS.", true, true, true, false));
            parser.addArgument(new StringArgument('i', "ignore-ssl-errors", false, 1, "false", "Ignore SSL errors."));

            //Actual backing server
            parser.addArgument(new StringArgument('m', "connectid-clients-endpoint", true, 1, "https://matls-auth.directory.sandbox.connectid.com.au/clients", "ConnectID Clients Endpoint (MTLS)"));

            //Auth server
            parser.addArgument(new StringArgument('b', "connectid-auth-discovery-endpoint", true, 1, "https://auth.directory.sandbox.connectid.com.au/.well-known/openid-configuration", "ConnectID OIDC Discovery Endpoint (TLS endpoint)"));
            parser.addArgument(new StringArgument('c', "connectid-auth-token-clientid", true, 1, null, "ConnectID OIDC Token Client ID"));
            parser.addArgument(new StringArgument('o', "connectid-auth-token-scope", false, 1, "directory:software", "ConnectID OIDC Token Scope", "directory:software"));

            //Local PD Config
            parser.addArgument(new StringArgument('d', "client-storage-basedn", true, 1, "ou=clients,o=appintegrations", "OAuth Client storage base DN"));

            //HTTP Proxy Config
            parser.addArgument(new StringArgument('f', "proxy-host", false, 1, null, "Proxy host"));
            // Read only when proxy-host has a non-empty value; see configureProxy.
            parser.addArgument(new IntegerArgument('g', "proxy-port", false, 1, null, "Proxy port"));
            parser.addArgument(new StringArgument('h', "proxy-scheme", false, 1, null, "Proxy scheme"));
        } catch (ArgumentException e) {
            serverContext.logMessage(LogSeverity.SEVERE_ERROR, "RevokeDataHolderConsentSyncDest: Error setting config arguments");
        }
    }

    @Override
    public void initializeSyncSource(SyncServerContext serverContext, SyncSourceConfig config, ArgumentParser parser) {
        // The context is stored first because ErrorHelper and every logging call read it. The
        // parent initialization runs before setConfig parses the arguments.
        this.serverContext = serverContext;
        errorHelper = new ErrorHelper(this.serverContext);
        serverContext.logMessage(LogSeverity.DEBUG, "CONNECTID-CLIENTMGT:Plugin initialization started");
        super.initializeSyncSource(serverContext, config, parser);

        // A configuration failure is logged and fails initialization. initializeSyncSource declares
        // no EndpointException, so the failure leaves wrapped in an unchecked exception.
        try {
            setConfig(parser);
        } catch (EndpointException e) {
            serverContext.debugError("Error configuring module" + e.getMessage());
            throw new IllegalArgumentException("Error configuring module" + e.getMessage(), e);
        }

        serverContext.logMessage(LogSeverity.INFO, "CONNECTID-CLIENTMGT:Plugin initialization complete");
    }

    /**
     * Copies the plain arguments into fields, builds the certificate object, then sizes the
     * connection pool and sets the proxy fields last. A certificate failure becomes an abort
     * EndpointException, which initializeSyncSource rethrows as an unchecked exception.
     */
    private void setConfig(ArgumentParser parser) throws EndpointException {
        StringArgument oidcClientStorageArg = (StringArgument) parser.getNamedArgument("client-storage-basedn");
        clientStorageBaseDN = oidcClientStorageArg.getValue();

        StringArgument oidcClientIdArg = (StringArgument) parser.getNamedArgument("connectid-auth-token-clientid");
        clientId = oidcClientIdArg.getValue();

        StringArgument oidcScopeArg = (StringArgument) parser.getNamedArgument("connectid-auth-token-scope");
        scope = oidcScopeArg.getValue();

        StringArgument oidcDiscoveryArg = (StringArgument) parser.getNamedArgument("connectid-auth-discovery-endpoint");
        oidcDiscoveryEndpoint = oidcDiscoveryArg.getValue();

        StringArgument clientsEndpointArg = (StringArgument) parser.getNamedArgument("connectid-clients-endpoint");
        clientsEndpoint = clientsEndpointArg.getValue();

        // Certificate Config
        StringArgument caLocationArg = (StringArgument) parser.getNamedArgument("mtls-keystore-ca-location");
        String keystoreRootCAFileLocation = caLocationArg.getValue();

        StringArgument keyStoreLocationArg = (StringArgument) parser.getNamedArgument("mtls-keystore-location");
        String keystoreFileLocation = keyStoreLocationArg.getValue();

        FileArgument keyStorePIN = parser.getFileArgument("mtls-keystore-password-file");
        FileArgument trustStorePath = parser.getFileArgument("tls-truststore-location");
        FileArgument trustStorePIN = parser.getFileArgument("tls-truststore-password-file");

        // Stays null when the truststore argument is absent, and is passed to CertificateObject as
        // null.
        String trustStorePathStr = null;
        if (trustStorePath.isPresent()) {
            trustStorePathStr = trustStorePath.getValue().getAbsolutePath();
        }

        StringArgument keystoreAlias = (StringArgument) parser.getNamedArgument("mtls-keystore-alias");

        try {
            certificateObj = new CertificateObject(keystoreFileLocation, keystoreRootCAFileLocation,
                    KeyStoreHelper.getStorePIN(keyStorePIN),
                    keystoreAlias.getValue(),
                    trustStorePathStr,
                    KeyStoreHelper.getStorePIN(trustStorePIN),
                    "JKS");
        } catch (KeyStoreHelperException e) {
            throw errorHelper.getError(PostStepResult.ABORT_OPERATION, LogSeverity.SEVERE_ERROR, "Error instantiating certificate config" + e.getMessage(), e);
        }

        StringArgument ignoreSslArg = (StringArgument) parser.getNamedArgument("ignore-ssl-errors");
        // Each null check is needed because the argument has no default value.
        isIgnoreSSLErrors = ignoreSslArg != null && ignoreSslArg.getValue() != null && ignoreSslArg.getValue().equalsIgnoreCase("true");

        // Changes the shared pool, so it must happen before the first request.
        poolingConnManager.setValidateAfterInactivity(CONNECTION_TIMEOUT);
        poolingConnManager.setDefaultMaxPerRoute(MAX_CONNECTIONS / 4);
        poolingConnManager.setMaxTotal(MAX_CONNECTIONS);

        configureProxy(parser);
    }

    /**
     * The proxy fields are set only when proxy-host has a non-empty value; otherwise the host and
     * scheme stay null and the port stays -1, and executeHTTP receives those values. For example,
     * a host given without a port leaves the port at -1, and the scheme is whatever proxy-scheme
     * holds, which may be null.
     */
    private void configureProxy(ArgumentParser parser) {

        StringArgument proxyHostArg = (StringArgument) parser.getNamedArgument("proxy-host");
        if (proxyHostArg != null && proxyHostArg.getValue() != null &&
                !proxyHostArg.getValue().isEmpty()) {
            proxyHost = proxyHostArg.getValue();
            IntegerArgument proxyPortArg = (IntegerArgument) parser.getNamedArgument("proxy-port");
            if (proxyPortArg.getValue() != null) {
                proxyPort = proxyPortArg.getValue();
            }
            StringArgument proxySchemeArg = (StringArgument) parser.getNamedArgument("proxy-scheme");
            proxyScheme = proxySchemeArg.getValue();
        }
    }

    @Override
    public String getExtensionName() {
        return "ConnectID Get Clients";
    }

    @Override
    public String[] getExtensionDescription() {
        return new String[]{"ConnectID Get Clients Plugin", "Retrieves clients from the ConnectID Registry."};
    }

    @Override
    public String getCurrentEndpointURL() {
        // Builds an identifier from the configured client id; no request is made to this URL.
        return "https://connectidretrieveclientdata/" + clientId;
    }

    @Override
    public void setStartpoint(SetStartpointOptions options) throws EndpointException {
        serverContext.logMessage(LogSeverity.DEBUG, "CONNECTID-CLIENTMGT:setStartpoint called");
    }

    @Override
    public Serializable getStartpoint() {
        serverContext.logMessage(LogSeverity.DEBUG, "CONNECTID-CLIENTMGT:getStartpoint called");
        return null;
    }

    @Override
    public List<ChangeRecord> getNextBatchOfChanges(int maxChanges, AtomicLong numStillPending) throws EndpointException {
        serverContext.logMessage(LogSeverity.DEBUG, "CONNECTID-CLIENTMGT:getNextBatchOfChanges called");
        // Expiry is checked before any network call, so once EXPIRE_TIME has passed no request is
        // sent.
        Long now = Instant.now().getEpochSecond();
        if (now > EXPIRE_TIME) {
            serverContext.logMessage(LogSeverity.FATAL_ERROR, "CONNECTID-CLIENTMGT:This module will only allowed to be used prior to September 30, 2023. This process will stop here.");
            throw new EndpointException(PostStepResult.ABORT_OPERATION, "Module expired");
        } else if (now > EXPIRE_WARNING_TIME) {
            serverContext.logMessage(LogSeverity.SEVERE_WARNING, "CONNECTID-CLIENTMGT:This module will only allowed to be used prior to September 30, 2023. The date is approaching...");
        }
        //Create token

        final String accessToken = getAccessToken();

        //Get clients from endpoint
        final List<JSONValue> clientArr = getClients(accessToken);
        final List<ChangeRecord> returnChangeRecords = new ArrayList<>();

        for (final JSONValue currentClient : clientArr) {
            // Each array element is written out as a single line and parsed again. An element that
            // is not a JSON object fails the parse and is skipped with a warning; it does not
            // abort the batch.
            final String clientString = currentClient.toSingleLineString();
            final JSONObject currentClientJSON;
            try {
                currentClientJSON = new JSONObject(clientString);
            } catch (JSONException e) {
                serverContext.logMessage(LogSeverity.SEVERE_WARNING, "CONNECTID-CLIENTMGT:Could not parse client JSON: " + clientString);
                continue;
            }
            // A client without client_id cannot be given a DN, so it is skipped.
            if (!currentClientJSON.hasField("client_id")) {
                serverContext.logMessage(LogSeverity.MILD_WARNING, "CONNECTID-CLIENTMGT:Could not determine client_id from: " + clientString);
                continue;
            }
            // This local variable hides the configured clientId field; it holds the registry's id
            // for the listed client.
            final String clientId = currentClientJSON.getFieldAsString("client_id");
            final String clientDN = getClientDN(clientId);
            final Map<String, String> attributes = new ConcurrentHashMap<>();
            attributes.put("pf-oauth-client-id", clientId);
            // The whole client JSON, on one line, is stored as the software statement attribute.
            attributes.put("pf-oauth-client-software-statement", clientString);

            // Always an ADD record, whether or not the entry already exists at the destination.
            addChangeRecord(returnChangeRecords, clientDN, "pf-oauth-client", attributes);
        }

        return returnChangeRecords;
    }

    @Override
    public Entry fetchEntry(SyncOperation operation) throws EndpointException {
        serverContext.logMessage(LogSeverity.DEBUG, String.format("CONNECTID-CLIENTMGT:fetchEntry(): called with operation: %s", operation));
        return null;
    }

    /**
     * Starts at page 0 and collects every page into a single list.
     */
    private List<JSONValue> getClients(final String accessToken) throws EndpointException {

        final List<JSONValue> returnList = new ArrayList<>();
        getClients(accessToken, returnList, 0);
        return returnList;
    }

    /**
     * Fetches one page, appends its content array to returnList, and calls itself for the next
     * page until the last one. A transport, parse or missing-content failure on any page aborts
     * the whole batch.
     */
    private List<JSONValue> getClients(final String accessToken, final List<JSONValue> returnList, final Integer page) throws EndpointException {
        final Map<String, String> params = new ConcurrentHashMap<>();
        final Map<String, String> headers = new ConcurrentHashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Authorization", "Bearer " + accessToken);


        final HttpResponseObj response;
        try {
            // The page number is appended as a query parameter on the clients endpoint, together
            // with the bearer token from getAccessToken.
            response = MASSLClientUtils.executeHTTP(poolingConnManager, this.clientsEndpoint + "?page=" + page, "GET", headers, params, allowedProtocols, this.certificateObj, this.isIgnoreSSLErrors, CONNECTION_TIMEOUT, this.proxyHost, this.proxyPort, this.proxyScheme);
        } catch (IOException | CertificateException | NoSuchAlgorithmException | UnrecoverableKeyException | KeyStoreException | KeyManagementException e) {
            throw errorHelper.getError(PostStepResult.ABORT_OPERATION, LogSeverity.MILD_ERROR, "Unable to retrieve clients from clients endpoint - " + e.getMessage(), e);
        }

        final JSONObject clientResponseObject;
        try {
            clientResponseObject = new JSONObject(response.getResponseBody());
        } catch (JSONException e) {
            throw errorHelper.getError(PostStepResult.ABORT_OPERATION, LogSeverity.MILD_ERROR, "Unable to parse JSONObject from: " + response.getResponseBody() + " - " + e.getMessage(), e);
        }

        if (!clientResponseObject.hasField("content")) {
            throw errorHelper.getError(PostStepResult.ABORT_OPERATION, LogSeverity.MILD_ERROR, "Clients endpoint missing content member");
        }

        // Pages are numbered from zero. With totalPages 3 the method fetches pages 0, 1 and 2, and
        // stops because 2 is not below 3 - 1. With totalPages 0 or 1 it stops after page 0. Each
        // page adds one level of recursion.
        final Integer totalPages = clientResponseObject.getFieldAsInteger("totalPages");
        returnList.addAll(clientResponseObject.getFieldAsArray("content"));
        if (page < totalPages - 1) {
            return getClients(accessToken, returnList, page + 1);
        }
        return returnList;
    }

    /**
     * Builds one ADD record whose full entry holds the objectClass value plus one single-valued
     * attribute for each map entry. The record is appended to the caller's list.
     */
    private void addChangeRecord(final List<ChangeRecord> returnChangeRecords, final String targetDN, final String targetClass, final Map<String, String> attributes) {
        final ChangeRecord.Builder bldr = new ChangeRecord.Builder(ChangeType.ADD, targetDN);
        bldr.addProperty("objectClass", targetClass);
        final Attribute objectClass = new Attribute("objectClass", targetClass);

        // The entry starts with objectClass only; the loop then adds the client id and the
        // software statement.
        final Entry fullEntry = new Entry(targetDN, new Attribute[]{objectClass});
        for (final String key : attributes.keySet()) {
            fullEntry.addAttribute(key, attributes.get(key));
        }
        // The change time is the build time in milliseconds, not a time supplied by the registry.
        bldr.changeTime(System.currentTimeMillis());
        bldr.fullEntry(fullEntry);
        final ChangeRecord record = bldr.build();
        returnChangeRecords.add(record);
        serverContext.logMessage(LogSeverity.DEBUG, String.format("CONNECTID-CLIENTMGT:getNextBatchOfChanges(): addDeleteClientChangeRecord: %s", returnChangeRecords));
    }

    /**
     * Example: client id a,b under base ou=clients,o=appintegrations gives
     * pf-oauth-client-id=a\,b,ou=clients,o=appintegrations.
     */
    private String getClientDN(final String clientId) {
        // The RDN escapes special characters in the remotely supplied client id
        return String.format("%s,%s", new RDN("pf-oauth-client-id", clientId), this.clientStorageBaseDN);
    }

    /**
     * Runs discovery and then the token request on every call; no token is kept between batches.
     */
    private String getAccessToken() throws EndpointException {
        final JSONObject oidcDisco = getOIDCDiscoveryObject();

        // Only the token_endpoint found in mtls_endpoint_aliases is used; a plain token_endpoint
        // field is ignored.
        if (oidcDisco.hasField("mtls_endpoint_aliases")) {
            final JSONObject mtlsEndpointAliases = oidcDisco.getFieldAsObject("mtls_endpoint_aliases");
            if (mtlsEndpointAliases.hasField("token_endpoint")) {
                this.cachedTokenEndpoint = mtlsEndpointAliases.getFieldAsString("token_endpoint");
            }
        }

        // Reached as null only when no discovery response so far has supplied the alias.
        if (this.cachedTokenEndpoint == null) {
            throw errorHelper.getError(PostStepResult.ABORT_OPERATION, LogSeverity.MILD_ERROR, "Unable to resolve mtls_endpoint_aliases.token_endpoint from discovery service");
        }

        // A token response without access_token aborts the batch, even when the HTTP call itself
        // succeeded.
        final JSONObject tokenResponseObject = callTokenEndpoint();
        if (!tokenResponseObject.hasField("access_token")) {
            throw errorHelper.getError(PostStepResult.ABORT_OPERATION, LogSeverity.MILD_ERROR, "Token response does not contain access_token member");
        }
        return tokenResponseObject.getFieldAsString("access_token");
    }

    private JSONObject callTokenEndpoint() throws EndpointException {
        // The body fields are only the client id, scope and grant_type client_credentials. The
        // headers declare a form-encoded body and ask for JSON back.
        final Map<String, String> params = new ConcurrentHashMap<>();
        params.put("client_id", this.clientId);
        params.put("scope", this.scope);
        params.put("grant_type", "client_credentials");
        final Map<String, String> headers = new ConcurrentHashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        final HttpResponseObj response;
        try {
            response = MASSLClientUtils.executeHTTP(poolingConnManager, this.cachedTokenEndpoint, "POST", headers, params, allowedProtocols, this.certificateObj, this.isIgnoreSSLErrors, CONNECTION_TIMEOUT, this.proxyHost, this.proxyPort, this.proxyScheme);
        } catch (IOException | CertificateException | NoSuchAlgorithmException | UnrecoverableKeyException | KeyStoreException | KeyManagementException e) {
            throw errorHelper.getError(PostStepResult.ABORT_OPERATION, LogSeverity.MILD_ERROR, "Unable to call the OIDC token endpoint - " + e.getMessage(), e);
        }

        try {
            // The whole response body must parse as a JSON object; getAccessToken then looks for
            // access_token in it.
            return new JSONObject(response.getResponseBody());
        } catch (JSONException e) {
            throw errorHelper.getError(PostStepResult.ABORT_OPERATION, LogSeverity.MILD_ERROR, "Unable to parse JSONObject from: " + response.getResponseBody() + " - " + e.getMessage(), e);
        }
    }

    /**
     * GETs the discovery document with the same TLS, certificate and proxy settings as the other
     * calls. A failure to call it or to parse it aborts the batch.
     */
    private JSONObject getOIDCDiscoveryObject() throws EndpointException {
        final Map<String, String> params = new ConcurrentHashMap<>();
        final Map<String, String> headers = new ConcurrentHashMap<>();
        headers.put("Accept", "application/json");

        final HttpResponseObj response;
        try {
            response = MASSLClientUtils.executeHTTP(poolingConnManager, this.oidcDiscoveryEndpoint, "GET", headers, params, allowedProtocols, this.certificateObj, this.isIgnoreSSLErrors, CONNECTION_TIMEOUT, this.proxyHost, this.proxyPort, this.proxyScheme);
        } catch (IOException | CertificateException | NoSuchAlgorithmException | UnrecoverableKeyException | KeyStoreException | KeyManagementException e) {
            throw errorHelper.getError(PostStepResult.ABORT_OPERATION, LogSeverity.MILD_ERROR, "Unable to call the OIDC discovery service - " + e.getMessage(), e);
        }

        try {
            return new JSONObject(response.getResponseBody());
        } catch (JSONException e) {
            throw errorHelper.getError(PostStepResult.ABORT_OPERATION, LogSeverity.MILD_ERROR, "Unable to parse JSONObject from: " + response.getResponseBody() + " - " + e.getMessage(), e);
        }
    }

    @Override
    public void acknowledgeCompletedOps(LinkedList<SyncOperation> completedOps) throws EndpointException {
        //Intentional noop
        serverContext.logMessage(LogSeverity.DEBUG, "CONNECTID-CLIENTMGT:acknowledgeCompletedOps called");
    }
}
