/*
 * Feeds a sync pipeline with client registrations pulled from a remote registry over mutual TLS,
 * and turns each registered client into an LDAP ADD change. defineConfigArguments declares the
 * settings. setConfig reads them once during initializeSyncSource and fills the shared certificate
 * object, endpoint strings and pooled connection manager that every later HTTP call reuses. Each
 * getNextBatchOfChanges call runs the whole chain: it fetches the discovery document, gets a token
 * from the token endpoint by client credentials, reads every page of the clients endpoint, and
 * builds one change record per client that has a client_id. No startpoint is kept, so each batch
 * covers the full client list again from page 0.
 */
package com.teltatec.ps.connectid.pds;

import com.teltatec.ps.connectid.pds.utilities.CertificateObject;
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
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * ConnectIDRetrieveClientData sync source plugin
 * <p>
 * Retrieve clients from ConnectID and synchronize them as OAuth client entries
 * <p>
 */
public class ConnectIDRetrieveClientData extends SyncSource {
	/**
	 * These four paths serve only as placeholder text for the matching arguments, so setConfig
	 * never falls back to them when an argument is left unset.
	 */
	private static final String DEFAULT_MTLS_KEYSTORE_LOCATION = "/opt/out/instance/config/keystore";
	private static final String DEFAULT_MTLS_KEYSTORE_PASSWORD_FILE = "/opt/out/instance/config/keystore.pin";
    private static final String DEFAULT_TLS_TRUSTSTORE_LOCATION = "/opt/out/instance/config/truststore";
    private static final String DEFAULT_TLS_TRUSTSTORE_PASSWORD_FILE = "/opt/out/instance/config/truststore.pin";

	/**
	 * Each CONFIG_ constant is the long argument name used both when an argument is defined and
	 * when setConfig looks it up by name, so the two sides stay in step as long as both keep using
	 * the constant.
	 */
	private static final String CONFIG_MTLS_KEYSTORE_CA_LOCATION = "mtls-keystore-ca-location";
	private static final String CONFIG_MTLS_KEYSTORE_PASSWORD_FILE = "mtls-keystore-password-file";
	private static final String CONFIG_MTLS_KEYSTORE_LOCATION = "mtls-keystore-location";
	private static final String CONFIG_MTLS_KEYSTORE_ALIAS = "mtls-keystore-alias";
	private static final String CONFIG_TLS_TRUSTSTORE_PASSWORD_FILE = "tls-truststore-password-file";
	private static final String CONFIG_TLS_TRUSTSTORE_LOCATION = "tls-truststore-location";
    private static final String CONFIG_IGNORE_SSL_ERRORS = "ignore-ssl-errors";
	private static final String CONFIG_CONNECTID_CLIENTS_ENDPOINT = "connectid-clients-endpoint";
	private static final String DEFAULT_CONNECTID_CLIENTS_ENDPOINT = "https://matls-auth.directory.sandbox.connectid.com.au/clients";
    private static final String CONFIG_CONNECTID_AUTH_DISCOVERY_ENDPOINT = "connectid-auth-discovery-endpoint";
    private static final String DEFAULT_CONNECTID_AUTH_DISCOVERY_ENDPOINT = "https://auth.directory.sandbox.connectid.com.au/.well-known/openid-configuration";
	private static final String CONFIG_CONNECTID_AUTH_TOKEN_SCOPE = "connectid-auth-token-scope";
	private static final String DEFAULT_CONNECTID_AUTH_TOKEN_SCOPE = "directory:software";
	private static final String CONFIG_CONNECTID_AUTH_TOKEN_CLIENTID = "connectid-auth-token-clientid";
	private static final String CONFIG_CLIENT_STORAGE_BASEDN = "client-storage-basedn";
	private static final String DEFAULT_CLIENT_STORAGE_BASEDN = "ou=clients,o=appintegrations";

	public ConnectIDRetrieveClientData() {
		// Field initializers run before the constructor body, so the one-slot allowedProtocols
		// array already exists here. Filling it limits every HTTP call in this class to TLSv1.2,
		// because the discovery, token and clients calls all pass this same array.
		allowedProtocols[0] = "TLSv1.2";
	}

	@SuppressWarnings("unused")
	@Override
	public void defineConfigArguments(ArgumentParser parser) {
		try {
            {
                // Each argument is built from named locals and registered in turn. Only the
                // clients endpoint, discovery endpoint, token client id and storage base DN are
                // required; the rest are optional.
                final Character caCharName = 's';
                final String caLongName = CONFIG_MTLS_KEYSTORE_CA_LOCATION;
                final boolean caRequired = false;
                final int caMaxOccurrences = 1;
                final String caPlaceholder = "/opt/staging/cert/public.cer";
                final String caDescription = "CA root file location used for MTLS.";
                // Placeholders in UnboundID arguments are display text only, not default values.
                // An optional argument left unset yields null from getValue(), even where the
                // placeholder shows a default path; only the scope argument is given its default.
                final StringArgument caArg= new StringArgument(caCharName, caLongName
                        , caRequired, caMaxOccurrences, caPlaceholder, caDescription);
                parser.addArgument(caArg);

                final Character keyPassCharName = 'p';
                final String keyPassLongName = CONFIG_MTLS_KEYSTORE_PASSWORD_FILE;
                final boolean keyPassRequired = false;
                final int keyPassMaxOccurrences = 1;
                final String keyPassPlaceholder = DEFAULT_MTLS_KEYSTORE_PASSWORD_FILE;
                final String keyPassDescription = "JKS keystore password file used for MTLS.";
                // As FileArguments with the must-exist flags set, the password files and the
                // truststore path are checked to exist and to be regular files when the
                // configuration is parsed. The keystore and CA locations are plain strings that
                // nothing here checks.
                final Boolean keyPassFileMustExist = true;
                final Boolean keyPassParentMustExist = true;
                final Boolean keyPassMustBeFile = true;
                final Boolean keyPassMustBeDirectory = false;
                final FileArgument keyPassFile = new FileArgument(
                        keyPassCharName, keyPassLongName, keyPassRequired, keyPassMaxOccurrences
                        , keyPassPlaceholder, keyPassDescription, keyPassFileMustExist
                        , keyPassParentMustExist, keyPassMustBeFile, keyPassMustBeDirectory);
                parser.addArgument(keyPassFile);

                final Character keyLocCharName = 'k';
                final String keyLocLongName = CONFIG_MTLS_KEYSTORE_LOCATION;
                final boolean keyLocRequired = false;
                final int keyLocMaxOccurrences = 1;
                final String keyLocPlaceholder = DEFAULT_MTLS_KEYSTORE_LOCATION;
                final String keyLocDescription = "JKS keystore file location used for MTLS.";
                final StringArgument keyLocArg= new StringArgument(keyLocCharName, keyLocLongName
                        , keyLocRequired, keyLocMaxOccurrences, keyLocPlaceholder, keyLocDescription);
                parser.addArgument(keyLocArg);

                final Character aliasCharName = 'a';
                final String aliasLongName = CONFIG_MTLS_KEYSTORE_ALIAS;
                final boolean aliasRequired = false;
                final int aliasMaxOccurrences = 1;
                final String aliasPlaceholder = "<alias>";
                final String aliasDescription = "JKS keystore certificate alias.";
                final StringArgument aliasArg= new StringArgument(aliasCharName, aliasLongName
                        , aliasRequired, aliasMaxOccurrences, aliasPlaceholder, aliasDescription);
                parser.addArgument(aliasArg);

                final Character trustPassCharName = 'u';
                final String trustPassLongName = CONFIG_TLS_TRUSTSTORE_PASSWORD_FILE;
                final boolean trustPassRequired = false;
                final int trustPassMaxOccurrences = 1;
                final String trustPassPlaceholder = DEFAULT_TLS_TRUSTSTORE_PASSWORD_FILE;
                final String trustPassDescription = "JKS truststore password file used for MTLS.";
                final Boolean trustPassFileMustExist = true;
                final Boolean trustPassParentMustExist = true;
                final Boolean trustPassMustBeFile = true;
                final Boolean trustPassMustBeDirectory = false;
                final FileArgument trustPassFile = new FileArgument(
                        trustPassCharName, trustPassLongName, trustPassRequired, trustPassMaxOccurrences
                        , trustPassPlaceholder, trustPassDescription, trustPassFileMustExist
                        , trustPassParentMustExist, trustPassMustBeFile, trustPassMustBeDirectory);
                parser.addArgument(trustPassFile);

                final Character trustLocCharName = 't';
                final String trustLocLongName = CONFIG_TLS_TRUSTSTORE_LOCATION;
                final boolean trustLocRequired = false;
                final int trustLocMaxOccurrences = 1;
                final String trustLocPlaceholder = DEFAULT_TLS_TRUSTSTORE_LOCATION;
                final String trustLocDescription = "JKS truststore file location used for MTLS.";
                final Boolean trustLocFileMustExist = true;
                final Boolean trustLocParentMustExist = true;
                final Boolean trustLocMustBeFile = true;
                final Boolean trustLocMustBeDirectory = false;
                final FileArgument trustLocFile = new FileArgument(
                        trustLocCharName, trustLocLongName, trustLocRequired, trustLocMaxOccurrences
                        , trustLocPlaceholder, trustLocDescription, trustLocFileMustExist
                        , trustLocParentMustExist, trustLocMustBeFile, trustLocMustBeDirectory);
                parser.addArgument(trustLocFile);

                // Kept as a string rather than a boolean; setConfig turns it into the
                // isIgnoreSSLErrors flag.
                final Character ignoreCharName = 'i';
                final String ignoreLongName = CONFIG_IGNORE_SSL_ERRORS;
                final boolean ignoreRequired = false;
                final int ignoreMaxOccurrences = 1;
                final String ignorePlaceholder = "false";
                final String ignoreDescription = "Ignore SSL errors.";
                final StringArgument ignoreArg= new StringArgument(ignoreCharName, ignoreLongName
                        , ignoreRequired, ignoreMaxOccurrences, ignorePlaceholder, ignoreDescription);
                parser.addArgument(ignoreArg);

                final Character clientsCharName = 'm';
                final String clientsLongName = CONFIG_CONNECTID_CLIENTS_ENDPOINT;
                final boolean clientsRequired = true;
                final int clientsMaxOccurrences = 1;
                final String clientsPlaceholder = DEFAULT_CONNECTID_CLIENTS_ENDPOINT;
                final String clientsDescription = "ConnectID Clients Endpoint (MTLS)";
                final StringArgument clientsArg= new StringArgument(clientsCharName, clientsLongName
                        , clientsRequired, clientsMaxOccurrences, clientsPlaceholder, clientsDescription);
                parser.addArgument(clientsArg);

                final Character discoveryCharName = 'b';
                final String discoveryLongName = CONFIG_CONNECTID_AUTH_DISCOVERY_ENDPOINT;
                final boolean discoveryRequired = true;
                final int discoveryMaxOccurrences = 1;
                final String discoveryPlaceholder = DEFAULT_CONNECTID_AUTH_DISCOVERY_ENDPOINT;
                final String discoveryDescription = "ConnectID OIDC Discovery Endpoint (TLS endpoint)";
                final StringArgument discoveryArg= new StringArgument(discoveryCharName, discoveryLongName
                        , discoveryRequired, discoveryMaxOccurrences, discoveryPlaceholder, discoveryDescription);
                parser.addArgument(discoveryArg);

                final Character tokenIdCharName = 'c';
                final String tokenIdLongName = CONFIG_CONNECTID_AUTH_TOKEN_CLIENTID;
                final boolean tokenIdRequired = true;
                final int tokenIdMaxOccurrences = 1;
                final String tokenIdDescription = "ConnectID OIDC Token Client ID";
                final StringArgument tokenIdArg= new StringArgument(tokenIdCharName, tokenIdLongName
                        , tokenIdRequired, tokenIdMaxOccurrences, null, tokenIdDescription);
                parser.addArgument(tokenIdArg);

                final Character scopeCharName = 'o';
                final String scopeLongName = CONFIG_CONNECTID_AUTH_TOKEN_SCOPE;
                final boolean scopeRequired = false;
                final int scopeMaxOccurrences = 1;
                final String scopePlaceholder = DEFAULT_CONNECTID_AUTH_TOKEN_SCOPE;
                final String scopeDescription = "ConnectID OIDC Token Scope";
                // The trailing argument is a real default value, unlike the placeholders
                // elsewhere, so getValue returns directory:software when the scope is not
                // configured.
                final StringArgument scopeArg= new StringArgument(scopeCharName, scopeLongName
                        , scopeRequired, scopeMaxOccurrences, scopePlaceholder, scopeDescription
                        , DEFAULT_CONNECTID_AUTH_TOKEN_SCOPE);
                parser.addArgument(scopeArg);

                final Character baseDnCharName = 'd';
                final String baseDnLongName = CONFIG_CLIENT_STORAGE_BASEDN;
                final boolean baseDnRequired = true;
                final int baseDnMaxOccurrences = 1;
                final String baseDnPlaceholder = DEFAULT_CLIENT_STORAGE_BASEDN;
                final String baseDnDescription = "OAuth Client storage base DN";
                final StringArgument baseDnArg= new StringArgument(baseDnCharName, baseDnLongName
                        , baseDnRequired, baseDnMaxOccurrences, baseDnPlaceholder, baseDnDescription);
                parser.addArgument(baseDnArg);
            }
		} catch (final ArgumentException e) {
			serverContext.logMessage(LogSeverity.SEVERE_ERROR, "RevokeDataHolderConsentSyncDest: Error setting config arguments");
		}
	}

	@Override
	public void initializeSyncSource(final SyncServerContext serverContext, final SyncSourceConfig config
									 , final ArgumentParser parser) {
		// The context is stored first because every log call and getError in this class go through
		// this field.
		this.serverContext = serverContext;
		serverContext.logMessage(LogSeverity.DEBUG, "CONNECTID-GETCLIENTS: Plugin initialization started");

		super.initializeSyncSource(serverContext, config, parser);

		try {
			// setConfig must complete before any batch runs, since it fills every endpoint, the
			// certificate object and the pool limits.
			this.setConfig(parser);
		} catch (EndpointException e) {
            // A configuration failure is logged and fails initialization, which declares no
            // EndpointException, so the failure leaves wrapped in an unchecked exception.
            serverContext.debugError("Error configuring module" + e.getMessage());
            throw new IllegalArgumentException("Error configuring module" + e.getMessage(), e);
		}


		serverContext.logMessage(LogSeverity.INFO, "CONNECTID-GETCLIENTS: Plugin initialization complete");
	}

	/**
	 * Local private members
	 */
	private SyncServerContext serverContext;
	/**
	 * One pool for the plugin's lifetime, shared by the discovery, token and clients requests;
	 * setConfig sets its limits.
	 */
	private final PoolingHttpClientConnectionManager poolingConnManager = new PoolingHttpClientConnectionManager();
	/**
	 * Built once in setConfig from the keystore, CA, alias, truststore and both PIN files, then
	 * passed unchanged to every executeHTTP call.
	 */
	private CertificateObject certificateObj;
	private String clientStorageBaseDN;
	private boolean isIgnoreSSLErrors;
	private String oidcDiscoveryEndpoint;
	private String clientsEndpoint;
	/**
	 * Written by getAccessToken whenever discovery offers an mTLS token endpoint alias, and never
	 * cleared. A later discovery response without the alias therefore reuses the previous endpoint
	 * instead of failing.
	 */
	private String cachedTokenEndpoint;
	private String scope;
	/**
	 * The OAuth client id this plugin sends in its own token request, not the ids of synchronized
	 * clients, which getNextBatchOfChanges keeps in a local of the same name.
	 */
	private String clientId;
	private final static int MAX_CONNECTIONS = 20;
	/**
	 * Used in milliseconds as the pool's idle revalidation time, and also passed as the timeout
	 * argument of every executeHTTP call.
	 */
	private final static int CONNECTION_TIMEOUT = 10000;
	private final String[] allowedProtocols = new String[1];

	/**
	 * Reads the plugin configuration and prepares the certificates and HTTP connection pool
	 *
	 * @param parser The argument parser with the input arguments saved.
	 * @throws EndpointException
	 */
	private void setConfig(final ArgumentParser parser) throws EndpointException {
		final StringArgument oidcClientStorageArg = (StringArgument) parser.getNamedArgument(CONFIG_CLIENT_STORAGE_BASEDN);
		clientStorageBaseDN = oidcClientStorageArg.getValue();

		final StringArgument oidcClientIdArg = (StringArgument) parser.getNamedArgument(CONFIG_CONNECTID_AUTH_TOKEN_CLIENTID);
		clientId = oidcClientIdArg.getValue();

		final StringArgument oidcScopeArg = (StringArgument) parser.getNamedArgument(CONFIG_CONNECTID_AUTH_TOKEN_SCOPE);
		scope = oidcScopeArg.getValue();

		final StringArgument oidcDiscoveryArg = (StringArgument) parser.getNamedArgument(CONFIG_CONNECTID_AUTH_DISCOVERY_ENDPOINT);
		oidcDiscoveryEndpoint = oidcDiscoveryArg.getValue();

		final StringArgument clientsEndpointArg = (StringArgument) parser.getNamedArgument(CONFIG_CONNECTID_CLIENTS_ENDPOINT);
		clientsEndpoint = clientsEndpointArg.getValue();

		final StringArgument caLocationArg = (StringArgument) parser.getNamedArgument(CONFIG_MTLS_KEYSTORE_CA_LOCATION);
        final String keystoreRootCAFileLocation = caLocationArg.getValue();

        final StringArgument keyStoreLocationArg = (StringArgument) parser.getNamedArgument(CONFIG_MTLS_KEYSTORE_LOCATION);
        final String keystoreFileLocation = keyStoreLocationArg.getValue();
        final FileArgument keyStorePIN = parser.getFileArgument(CONFIG_MTLS_KEYSTORE_PASSWORD_FILE);
        final FileArgument trustStorePath = parser.getFileArgument(CONFIG_TLS_TRUSTSTORE_LOCATION);
        final FileArgument trustStorePIN = parser.getFileArgument(CONFIG_TLS_TRUSTSTORE_PASSWORD_FILE);
        // An unset truststore path becomes null rather than an absolute path, and
        // CertificateObject receives it that way.
        final String trustStorePathStr = (trustStorePath.isPresent() ? trustStorePath.getValue().getAbsolutePath() : null);
        final StringArgument keystoreAlias = (StringArgument) parser.getNamedArgument(CONFIG_MTLS_KEYSTORE_ALIAS);
        try {
            // Combines the keystore, CA, alias, truststore and both store PINs into one JKS
            // certificate object. A KeyStoreHelperException becomes an aborting EndpointException,
            // which initializeSyncSource then rethrows unchecked.
            certificateObj = new CertificateObject(keystoreFileLocation, keystoreRootCAFileLocation
                    ,  KeyStoreHelper.getStorePIN(keyStorePIN), keystoreAlias.getValue()
                    , trustStorePathStr, KeyStoreHelper.getStorePIN(trustStorePIN), "JKS");
        } catch (KeyStoreHelperException e) {
            throw getError(PostStepResult.ABORT_OPERATION, LogSeverity.SEVERE_ERROR
                    , "Error instantiating certificate config" + e.getMessage(),e );
        }

		final StringArgument ignoreSslArg = (StringArgument) parser.getNamedArgument(CONFIG_IGNORE_SSL_ERRORS);
		// Null-safe: an unset argument gives false, "True" or "TRUE" gives true, and any other
		// text such as "yes" or "1" gives false.
		isIgnoreSSLErrors = ignoreSslArg != null && ignoreSslArg.getValue() != null && ignoreSslArg.getValue().equalsIgnoreCase("true");

        // Bound the connection pool and revalidate connections that have been idle too long
        poolingConnManager.setValidateAfterInactivity(CONNECTION_TIMEOUT);
        poolingConnManager.setDefaultMaxPerRoute(5);
        poolingConnManager.setMaxTotal(MAX_CONNECTIONS);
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
		return "https://connectidretrieveclientdata/" + clientId;
	}


	@Override
	public void setStartpoint(final SetStartpointOptions options) throws EndpointException {
		// Only logs. No position in the registry is tracked, so the options are ignored and every
		// batch rereads all pages starting at 0.
		serverContext.logMessage(LogSeverity.DEBUG, "CONNECTID-GETCLIENTS: setStartpoint called");
	}


	@Override
	public Serializable getStartpoint() {
		serverContext.logMessage(LogSeverity.DEBUG, "CONNECTID-GETCLIENTS: getStartpoint called");
		// Null means no startpoint is saved, which matches setStartpoint ignoring its options.
		return null;
	}


	@Override
	public List<ChangeRecord> getNextBatchOfChanges(final int maxChanges, final AtomicLong numStillPending) throws EndpointException {
		serverContext.logMessage(LogSeverity.DEBUG, "CONNECTID-GETCLIENTS: getNextBatchOfChanges called");
		// A fresh discovery lookup and token request happen on every batch; the token is not kept
		// between calls.
		final String accessToken = getAccessToken();
		// Gathers the content arrays of all pages into one list before any record is built, so a
		// failure on any page aborts the whole batch.
		final List<JSONValue> clientArr = getClients(accessToken);

		final List<ChangeRecord> returnChangeRecords = new ArrayList<>();

		for (final JSONValue currentClient : clientArr) {
			// Each element is rendered as single-line JSON and parsed again as an object. An
			// element that is not a JSON object fails to parse and is skipped with a warning
			// rather than aborting the batch.
			final String clientString = currentClient.toSingleLineString();
			final JSONObject currentClientJSON;
			try {
				currentClientJSON = new JSONObject(clientString);
			} catch (JSONException e) {
				serverContext.logMessage(LogSeverity.SEVERE_WARNING, "Could not parse client JSON: " + clientString);
				continue;
			}

			// hasField only checks that the field is present. Clients without it are skipped
			// because the DN is built from this value.
			if (!currentClientJSON.hasField("client_id")) {
				serverContext.logMessage(LogSeverity.MILD_WARNING, "Could not determine client_id from: " + clientString);
				continue;
			}

			// This local shadows the clientId field, so from here to the end of the loop clientId
			// means the synchronized client, not the plugin's token client id.
			final String clientId = currentClientJSON.getFieldAsString("client_id");
			final String clientDN = getClientDN(clientId);
			final Map<String, String> attributes = new ConcurrentHashMap<>();
			attributes.put("pf-oauth-client-id", clientId);
			// The software statement attribute holds the same single-line text that was parsed
			// above, so it carries the client's full JSON.
			attributes.put("pf-oauth-client-software-statement", clientString);

			// Every client yields an ADD record, including clients already delivered by an earlier
			// batch.
			addChangeRecord(returnChangeRecords, clientDN, "pf-oauth-client", attributes);
		}

		// Empty when the registry reports no clients or when every client was skipped.
		return returnChangeRecords;
	}


	@Override
	public Entry fetchEntry(final SyncOperation operation) throws EndpointException {
		// Returns null whatever the operation is; each change record already carries the full
		// entry that addChangeRecord builds.
		serverContext.logMessage(LogSeverity.DEBUG, String.format("CONNECTID-GETCLIENTS: fetchEntry(): called with operation: %s", operation));
		return null;
	}


	/**
	 * Starts paging at page 0 and collects the clients of all pages
	 */
	private List<JSONValue> getClients(final String accessToken) throws EndpointException {
		final List<JSONValue> returnList = new ArrayList<>();
		// Starts at page 0 and passes in the list that every page appends to.
		getClients(accessToken, returnList, 0);
		return returnList;
	}


	/**
	 * This is retrieving the clients from ConnectID
	 */
	private List<JSONValue> getClients(final String accessToken, List<JSONValue> returnList, final Integer page) throws EndpointException {
		// Stays empty: the page number goes into the URL query rather than into this map.
		final Map<String, String> params = new ConcurrentHashMap<>();

		final Map<String, String> headers = new ConcurrentHashMap<>();
		headers.put("Accept", "application/json");
		headers.put("Authorization", "Bearer " + accessToken);

		final HttpResponseObj response;
		try {
            // The page is appended to the endpoint as a query parameter; page 2 gives <clients
            // endpoint>?page=2.
            response = MASSLClientUtils.executeHTTP(
                    poolingConnManager, clientsEndpoint + "?page=" + page, "GET", headers, params
                    , allowedProtocols, certificateObj, isIgnoreSSLErrors, CONNECTION_TIMEOUT);
		} catch (IOException | CertificateException | NoSuchAlgorithmException
                | UnrecoverableKeyException | KeyStoreException | KeyManagementException e) {
			// Transport, certificate and key-store failures all become one aborting
			// EndpointException, logged at MILD_ERROR with the cause attached.
			throw getError(PostStepResult.ABORT_OPERATION, LogSeverity.MILD_ERROR
					, "Unable to retrieve clients from clients endpoint - " + e.getMessage(), e);
		}

		final JSONObject clientResponseObject;
		try {
			// The body must be a JSON object. If it is not, the batch aborts and the log message
			// includes the raw body.
			clientResponseObject = new JSONObject(response.getResponseBody());
		} catch (final JSONException e) {
			throw getError(PostStepResult.ABORT_OPERATION, LogSeverity.MILD_ERROR,
					"Unable to parse JSONObject from: " + response.getResponseBody() + " - " + e.getMessage(), e);
		}

		if (!clientResponseObject.hasField("content")) {
			// A page without content aborts the whole batch, and any clients collected from
			// earlier pages are discarded with it.
			throw getError(PostStepResult.ABORT_OPERATION, LogSeverity.MILD_ERROR, "Clients endpoint missing content member");
		}

		// collect this page's clients and continue with the next page, if any
		final Integer totalPages = clientResponseObject.getFieldAsInteger("totalPages");
		returnList.addAll(clientResponseObject.getFieldAsArray("content"));

		// Example: with totalPages 3, pages 0, 1 and 2 are fetched; at page 2 the test 2 < 2 fails
		// and the list is returned. With totalPages 0 or 1, reading stops after page 0. Each
		// further page is a recursive call that fills the same list instance.
		if (page < totalPages - 1) {
			return getClients(accessToken, returnList, page + 1);
		}

		return returnList;
	}

	private void addChangeRecord(final List<ChangeRecord> returnChangeRecords, final String targetDN, final String targetClass
								 , Map<String, String> attributes) {
		// Every record is an ADD keyed by the client DN. objectClass is set both as a change
		// property and as an attribute of the full entry.
		final ChangeRecord.Builder bldr = new ChangeRecord.Builder(ChangeType.ADD, targetDN);
		bldr.addProperty("objectClass", targetClass);
		final Attribute objectClass = new Attribute("objectClass", targetClass);
		final Entry fullEntry = new Entry(targetDN, objectClass);

		for(String key : attributes.keySet())
		{
			// Each map entry becomes one single-valued attribute on the full entry.
			fullEntry.addAttribute(key, attributes.get(key));
		}

		// The change time is the moment the record is built, not any time taken from the registry.
		bldr.changeTime(System.currentTimeMillis());
		bldr.fullEntry(fullEntry);

		final ChangeRecord record = bldr.build();
		returnChangeRecords.add(record);
		// Logs the whole accumulated list, so the message for each later client repeats all
		// earlier records.
		serverContext.logMessage(LogSeverity.DEBUG, String.format("CONNECTID-GETCLIENTS: getNextBatchOfChanges(): addDeleteClientChangeRecord: %s", returnChangeRecords));
	}

	private String getClientDN(final String clientId) {
		// RDN.toString escapes special characters in the value, so an id that contains a comma
		// stays one RDN; the base DN is appended as configured. Example: id abc with the default
		// base gives pf-oauth-client-id=abc,ou=clients,o=appintegrations.
		return String.format("%s,%s", new RDN("pf-oauth-client-id", clientId), clientStorageBaseDN);
	}

	/**
	 * Calls the OIDC discovery service to find the MTLS token endpoint, then uses the client credentials grant to acquire an access token
	 */
	private String getAccessToken() throws EndpointException {
		// Discovery is fetched on every call, so a changed token endpoint is picked up at the next
		// batch.
		final JSONObject oidcDisco = getOIDCDiscoveryObject();

		if (oidcDisco.hasField("mtls_endpoint_aliases")) {
			final JSONObject mtlsEndpointAliases = oidcDisco.getFieldAsObject("mtls_endpoint_aliases");

			if (mtlsEndpointAliases.hasField("token_endpoint")) {
				// Only the mTLS alias is used; a plain token_endpoint at the top level of the
				// discovery document is never read.
				cachedTokenEndpoint = mtlsEndpointAliases.getFieldAsString("token_endpoint");
			}
		}

		// Null only when no call since startup has found the alias, because cachedTokenEndpoint
		// keeps its last value.
		if (cachedTokenEndpoint == null) {
			throw getError(PostStepResult.ABORT_OPERATION, LogSeverity.MILD_ERROR
					, "Unable to resolve mtls_endpoint_aliases.token_endpoint from discovery service");
		}

		final JSONObject tokenResponseObject = callTokenEndpoint();

		if (!tokenResponseObject.hasField("access_token")) {
			throw getError(PostStepResult.ABORT_OPERATION, LogSeverity.MILD_ERROR
					, "Token response does not contain access_token member");
		}

		// Returned as a bare string and used only as the Bearer header for the page requests of
		// this batch.
		return tokenResponseObject.getFieldAsString("access_token");
	}

	private JSONObject callTokenEndpoint() throws EndpointException {
		// ConcurrentHashMap rejects null values with a NullPointerException, so clientId and scope
		// must both be set here. The client id is required and the scope has a default.
		final Map<String, String> params = new ConcurrentHashMap<>();
		params.put("client_id", clientId);
		params.put("scope", scope);
		params.put("grant_type", "client_credentials");
		final Map<String, String> headers = new ConcurrentHashMap<>();
		headers.put("Accept", "application/json");
        headers.put("Content-Type","application/x-www-form-urlencoded");

        final HttpResponseObj response;
		try {
			// Uses the same pool, protocols and certificate object as the discovery and clients
			// calls, and sends the params map built above as the POST payload.
			response = MASSLClientUtils.executeHTTP(
                    poolingConnManager, cachedTokenEndpoint, "POST", headers, params
                    , allowedProtocols, certificateObj, isIgnoreSSLErrors, CONNECTION_TIMEOUT);
		} catch (IOException | CertificateException | NoSuchAlgorithmException
                | UnrecoverableKeyException | KeyStoreException | KeyManagementException e) {
			throw getError(PostStepResult.ABORT_OPERATION, LogSeverity.MILD_ERROR
					, "Unable to call the OIDC token endpoint - " + e.getMessage(), e);
		}

		try {
			// The parsed object is returned without checks; getAccessToken decides whether it
			// holds an access_token.
			return new JSONObject(response.getResponseBody());
		} catch (final JSONException e) {
			throw getError(PostStepResult.ABORT_OPERATION, LogSeverity.MILD_ERROR,
					"Unable to parse JSONObject from: " + response.getResponseBody() + " - " + e.getMessage(), e);
		}
	}

	private JSONObject getOIDCDiscoveryObject() throws EndpointException {
		// Discovery is a plain GET with no parameters and no Authorization header.
		final Map<String, String> params = new ConcurrentHashMap<>();
		final Map<String, String> headers = new ConcurrentHashMap<>();
		headers.put("Accept", "application/json");

		final HttpResponseObj response;
		try {
			response = MASSLClientUtils.executeHTTP(
                    poolingConnManager, oidcDiscoveryEndpoint, "GET", headers
                    , params, allowedProtocols, certificateObj, isIgnoreSSLErrors, CONNECTION_TIMEOUT);
		} catch (IOException | CertificateException | NoSuchAlgorithmException
                | UnrecoverableKeyException | KeyStoreException | KeyManagementException e) {
			throw getError(PostStepResult.ABORT_OPERATION, LogSeverity.MILD_ERROR
					, "Unable to call the OIDC discovery service - " + e.getMessage(), e);
		}

		try {
			// Returned whole; getAccessToken reads only the token endpoint alias from it.
			return new JSONObject(response.getResponseBody());
		} catch (final JSONException e) {
			throw getError(PostStepResult.ABORT_OPERATION, LogSeverity.MILD_ERROR,
					"Unable to parse JSONObject from: " + response.getResponseBody() + " - " + e.getMessage(), e);
		}
	}

	@Override
	public void acknowledgeCompletedOps(final LinkedList<SyncOperation> completedOps) throws EndpointException {
		// Only logs; with no startpoint kept there is nothing to advance.
		serverContext.logMessage(LogSeverity.DEBUG, "CONNECTID-GETCLIENTS: acknowledgeCompletedOps called");
	}

	/**
	 * Overload for failures that have no underlying exception.
	 */
	private EndpointException getError(PostStepResult result, LogSeverity severity, String message) {
		return getError(result, severity, message, null);
	}

	/**
	 * Logs the message at the given severity and returns the exception rather than throwing it, so
	 * callers write throw getError(...). Every caller in this class passes ABORT_OPERATION.
	 */
	private EndpointException getError(PostStepResult result, LogSeverity severity, String message, Throwable throwable) {
		serverContext.logMessage(severity, message);
		if (throwable == null) {
			return new EndpointException(result, message);
		} else {
			return new EndpointException(result, message, throwable);
		}
	}
}
