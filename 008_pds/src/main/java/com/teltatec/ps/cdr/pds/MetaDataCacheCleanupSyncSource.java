/*
 * Polls a register endpoint, finds software products marked REMOVED, and turns each into directory
 * delete records for a matching OAuth client entry and its consent entries. initializeSyncSource
 * must run first: setConfig reads the arguments, opens the LDAP connection pool and tunes the HTTP
 * connection manager that every fetch shares. Each getNextBatchOfChanges call fetches and parses
 * the register JSON, derives a client ID per configured prefix, confirms that client entry exists,
 * then appends a client delete followed by one delete per consent entry. No startpoint is kept, so
 * every poll rescans the whole register response.
 */
package com.teltatec.ps.cdr.pds;

import com.teltatec.ps.cdr.pds.utils.CDRMetaDataCacheUtils;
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
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sync source that finds OAuth clients whose software product has been
 * removed from the CDR register and emits delete records for the client
 * and its consent records.
 */
public final class    MetaDataCacheCleanupSyncSource
	extends SyncSource
{
	/*
	 * ~ Instance data -----------------------------------------------------
	 */
	private SyncServerContext m_ctx;
	/**
	 * CA file path for the register fetch, passed unchanged to
	 * CDRMetaDataCacheUtils.fetchFromCDRRegister along with the keystore file and password below.
	 */
	private String mKeyStoreCAFile;
	private static final String CDR_REGISTER_MTLS_KEYSTORE_CA_CFG = "mtls-keystore-ca-location";
	
	private String keyStoreFile;
	private static final String CDR_REGISTER_MTLS_KEYSTORE_CFG = "mtls-keystore-location";
	
	private String keyStorePassword;
	private static final String CDR_REGISTER_MTLS_KEYSTORE_PWD_CFG = "mtls-keystore-password";
	
	private static final String CDR_REGISTER_IGNORE_SSL_ERRORS_CFG = "ignore-ssl-errors";

	private String registerURL;
	private static final String CDR_REGISTER_ENDPOINT_CFG = "register-endpoint-url";

	private String ldapServer;
	private static final String PF_PD_EXT_SERVER_CFG = "ldap-server";

	private String clientStorageBaseDN;
	private static final String PF_CLIENT_STORAGE_CFG = "client-storage-basedn";

	private String consentStorageBaseDN;
	private static final String PF_CONSENT_STORAGE_CFG = "consent-storage-basedn";

	/**
	 * Comma-separated list of prefixes; each one yields its own candidate client ID per removed
	 * product.
	 */
	private String clientIdPrefix;
	private static final String DCR_CLIENTID_PREFIX_CFG = "clientid-prefix";

	/**
	 * Shared by every register fetch for the life of this instance; its limits are set at the end
	 * of setConfig.
	 */
	private final PoolingHttpClientConnectionManager connectionPoolManager = new PoolingHttpClientConnectionManager();
	private int connectionsInitial = 5;
	private int connectionsMax = 20;
	/**
	 * Milliseconds, used as the LDAP connect and response timeout, the HTTP fetch timeout and the
	 * HTTP validate-after-inactivity interval.
	 */
	private int connectionTimeout = 10000;
	
	/**
	 * Opened once in setConfig and used for the client existence check and the consent search on
	 * every poll.
	 */
	private LDAPConnectionPool ldapConnection;
	
	/**
	 * True only when ignore-ssl-errors reads "true" in any letter case; any other value, or no
	 * value, leaves it false.
	 */
	private boolean ignoreSSLErrors;
	private String[] allowedProtocols = new String[1];
	
	public MetaDataCacheCleanupSyncSource()
	{
		super();
		this.allowedProtocols[0] = "TLSv1.2";
	}

	public void defineConfigArguments(final ArgumentParser parser)
		throws ArgumentException
	{
		// The fifth StringArgument argument is the value placeholder shown in usage text, so an
		// optional argument that is not configured reads back as null in setConfig.
		parser.addArgument(new StringArgument('s', CDR_REGISTER_MTLS_KEYSTORE_CA_CFG, false, 1, "/opt/staging/cert/public.cer",
				"CA root file location used for MTLS."));
		parser.addArgument(new StringArgument('p', CDR_REGISTER_MTLS_KEYSTORE_PWD_CFG, false, 1, "",
	            "PKCS12 keystore password used for MTLS."));
		parser.addArgument(new StringArgument('k', CDR_REGISTER_MTLS_KEYSTORE_CFG, false, 1, "/opt/staging/cert/network.p12",
	            "PKCS12 keystore file location used for MTLS."));
		parser.addArgument(new StringArgument('i', CDR_REGISTER_IGNORE_SSL_ERRORS_CFG, false, 1, "false",
				"Ignore SSL errors."));
		parser.addArgument(new StringArgument('u', CDR_REGISTER_ENDPOINT_CFG, false, 1, String.valueOf(
	            "http://mockregister.data-holder.local:6084/cdr-register/v2/banking/data-recipients"),
	            "URL of the CDR Register endpoint that will be cached"));
		parser.addArgument(new StringArgument('d', PF_PD_EXT_SERVER_CFG, false, 1, "pingdirectory",
				"Name of the PingDirectory External Server as stored in this DataSync instance"));
		// Client storage, consent storage and client ID prefix are the only required arguments;
		// the rest may be absent.
		parser.addArgument(new StringArgument('a', PF_CLIENT_STORAGE_CFG, true, 1, null,
				"OAuth Client storage base DN"));
		parser.addArgument(new StringArgument('f', PF_CONSENT_STORAGE_CFG, true, 1, null,
				"Consent storage base DN"));
		parser.addArgument(new StringArgument('g', DCR_CLIENTID_PREFIX_CFG, true, 1, "dcr-",
				"Client ID Prefix"));
	}

	public void initializeSyncSource(final SyncServerContext serverContext,
                                     final SyncSourceConfig config,
                                     final ArgumentParser parser)
    {
		serverContext.logMessage(LogSeverity.DEBUG, "METADATACACHECLEANUP: Plugin initialization started");
		// The superclass is initialized before setConfig, which logs through m_ctx, so m_ctx must
		// be assigned before that call.
		super.initializeSyncSource(serverContext, config, parser);
		m_ctx = serverContext;
		setConfig(parser);
		serverContext.logMessage(LogSeverity.INFO, "METADATACACHECLEANUP: Plugin initialization complete");
    }

	private void setConfig(ArgumentParser parser) {
		m_ctx.logMessage(LogSeverity.DEBUG, "METADATACACHECLEANUP: Set configuration started");
		StringArgument arg = (StringArgument) parser
				.getNamedArgument(CDR_REGISTER_MTLS_KEYSTORE_CA_CFG);
		mKeyStoreCAFile = arg.getValue();
		arg = (StringArgument) parser
				.getNamedArgument(CDR_REGISTER_MTLS_KEYSTORE_CFG);
		keyStoreFile = arg.getValue();
		arg = (StringArgument) parser.getNamedArgument(CDR_REGISTER_MTLS_KEYSTORE_PWD_CFG);
        keyStorePassword = arg.getValue();
        arg = (StringArgument) parser.getNamedArgument(CDR_REGISTER_IGNORE_SSL_ERRORS_CFG);
        // Examples: "TRUE" gives true, "yes" gives false, and an unset argument gives false
        // through the null checks.
        ignoreSSLErrors = (arg != null && arg.getValue() != null && arg.getValue().equalsIgnoreCase("true"));
        arg = (StringArgument) parser
        		.getNamedArgument(DCR_CLIENTID_PREFIX_CFG);
		clientIdPrefix = arg.getValue();
		arg = (StringArgument) parser
				.getNamedArgument(PF_CLIENT_STORAGE_CFG);
		clientStorageBaseDN = arg.getValue();
		arg = (StringArgument) parser
				.getNamedArgument(PF_CONSENT_STORAGE_CFG);
		consentStorageBaseDN = arg.getValue();
        arg = (StringArgument) parser.getNamedArgument(CDR_REGISTER_ENDPOINT_CFG);
		registerURL = arg.getValue();
		arg = (StringArgument) parser
				.getNamedArgument(PF_PD_EXT_SERVER_CFG);
		ldapServer = arg.getValue();
		// Abandon-on-timeout and keep-alive apply to every connection the pool opens, with
		// connectionTimeout as both connect and response limit.
		LDAPConnectionOptions options = new LDAPConnectionOptions();
        options.setAbandonOnTimeout(true);
        options.setConnectTimeoutMillis(connectionTimeout);
        options.setResponseTimeoutMillis(connectionTimeout);
        options.setUseKeepAlive(true);
		try {
			// The pool opens 5 connections and can grow to 20. A failure is logged and fails
			// initialization.
			ldapConnection = m_ctx.getLDAPExternalServerConnectionPool(ldapServer, options, connectionsInitial, connectionsMax, true);
		} catch (LDAPException e) {
			m_ctx.logMessage(LogSeverity.FATAL_ERROR,
					String.format("METADATACACHECLEANUP: Unable to connect to external server %s", ldapServer));
			// Critical error if we can't connect to the local PD directory
			throw new LDAPRuntimeException(e);
		}
		m_ctx.logMessage(LogSeverity.INFO, "METADATACACHECLEANUP: Set configuration complete");
        // With the fields above, each route gets at most 5 HTTP connections and the whole manager
        // at most 20, and idle connections older than 10000 ms are revalidated before reuse.
        connectionPoolManager.setValidateAfterInactivity(connectionTimeout);
        connectionPoolManager.setDefaultMaxPerRoute(5);
        connectionPoolManager.setMaxTotal(connectionsMax);
	}

	public String getExtensionName()
    {
    	return "CDR MetaDataCache Cleanup";
    }

	public String[] getExtensionDescription()
    {
    	return new String[]{
    		"CDR Register API Plugin",
    		"Retrieves data from the CDR register, and caches it in PingDirectory.",
		};
    }

	/**
	 * Reports the configured register URL, the one endpoint this source reads from.
	 */
	public String getCurrentEndpointURL()
    {
    	return registerURL;
    }

	public List<ChangeRecord> getNextBatchOfChanges(final int maxChanges,
                                                    final AtomicLong numStillPending)
		throws EndpointException
	{
		m_ctx.logMessage(LogSeverity.DEBUG, "METADATACACHECLEANUP: getNextBatchOfChanges called");
    	
		// The list is sized to maxChanges only as an initial capacity; its length depends on how
		// many removed clients and consent entries are found.
		List<ChangeRecord> returnChangeRecords = new ArrayList<ChangeRecord>(maxChanges);
    	
		// A positive count means the sync server still holds operations from an earlier batch, so
		// the register is polled again only once those have drained.
		if (numStillPending.intValue() > 0) {
    		m_ctx.logMessage(LogSeverity.DEBUG,
    				String.format("METADATACACHECLEANUP: getNextBatchOfChanges(): There are still pending tasks=%d", numStillPending.intValue()));
    		return returnChangeRecords;		// This only queries once per sync iteration, when the queue is empty
    	}
    	
    	m_ctx.logMessage(LogSeverity.MILD_WARNING, "METADATACACHECLEANUP: getNextBatchOfChanges(): Cache expired or update forced; initiating update");
    	
		// Call the register endpoint to retrieve the software products
		String cachedJSON = CDRMetaDataCacheUtils.fetchFromCDRRegister(connectionPoolManager, m_ctx, registerURL, keyStoreFile,
				mKeyStoreCAFile, keyStorePassword, ignoreSSLErrors, connectionTimeout);

		// An empty or blank response and an unparseable response both become an EndpointException
		// with RETRY_OPERATION_LIMITED rather than an empty batch.
		if ((cachedJSON == null) || cachedJSON.trim().equals("")) {
			throw new EndpointException(PostStepResult.RETRY_OPERATION_LIMITED, "Unable to retrieve software product metadata");
		}

		// Now parse the JSON
		JSONArray softwareProducts = getSoftwareProductsFromJSON(cachedJSON);
		if (softwareProducts == null) {
			throw new EndpointException(PostStepResult.RETRY_OPERATION_LIMITED, "Software product response is null");
		}
		
		// An item that is not a JSON object is logged and skipped; the remaining items are still
		// processed.
		for (int count = 0; count < softwareProducts.length(); count++) {
			// Retrieve a single item from the JSONArray
			JSONObject currentObject = null;
			try {
				currentObject = softwareProducts.getJSONObject(count);
			} catch (JSONException e) {
				m_ctx.logMessage(LogSeverity.SEVERE_ERROR, String.format("METADATACACHECLEANUP: getNextBatchOfChanges(): expecting JSONObject type for softwareProducts item", cachedJSON));
				continue;
			}
			
			// Example: a prefix setting of "dcr-,abc-" checks two candidate client IDs for the
			// same product, and each one found yields its own set of deletes.
			for (String clientPrefix : clientIdPrefix.split(",")) {
				
				String removedClientIdFromSoftwareObject = getRemovedClientIdFromSoftwareObject(clientPrefix, currentObject);
				
				if (removedClientIdFromSoftwareObject != null) {
					
					m_ctx.logMessage(LogSeverity.DEBUG,
							String.format("METADATACACHECLEANUP: getNextBatchOfChanges(): found client to remove: %s", removedClientIdFromSoftwareObject));
					
					// The client delete must be appended before its consent deletes, because a
					// failed consent search removes the list's last element to take this client
					// delete back out.
					addDeleteClientChangeRecord(returnChangeRecords, removedClientIdFromSoftwareObject);

					addDeleteConsentChangeRecords(returnChangeRecords, removedClientIdFromSoftwareObject);
				}
			}
		}
		
		return returnChangeRecords;
    }

	/**
	 * Returns null for every operation; each delete record built here already carries its own full
	 * entry.
	 */
	public Entry fetchEntry(final SyncOperation operation) throws EndpointException {
    	m_ctx.logMessage(LogSeverity.DEBUG, String.format("METADATACACHECLEANUP: fetchEntry(): called with operation: %s", operation));
    	return null;
    }

	/**
	 * Nothing is recorded on acknowledgement, because no startpoint or progress marker is kept.
	 */
	public void acknowledgeCompletedOps(final LinkedList<SyncOperation> completedOps)
		throws EndpointException
	{
		m_ctx.logMessage(LogSeverity.DEBUG, "METADATACACHECLEANUP: acknowledgeCompletedOps called");
		return;
	}

	public void setStartpoint(final SetStartpointOptions options) throws EndpointException
	{
		m_ctx.logMessage(LogSeverity.DEBUG, "METADATACACHECLEANUP: setStartpoint called");
	}

	/**
	 * Always null, so there is no resume position and each poll starts from the full register
	 * response.
	 */
	public Serializable getStartpoint()
	{
		m_ctx.logMessage(LogSeverity.DEBUG, "METADATACACHECLEANUP: getStartpoint called");
		return null;
	}
	
	private void addDeleteConsentChangeRecords(List<ChangeRecord> returnChangeRecords, String clientIdFromSoftwareObject) {
		
		// Matches every consent entry whose audience equals the client ID, e.g.
		// "(ping-consent-audience=dcr-1234)".
		String filter = String.format("(ping-consent-audience=%s)", clientIdFromSoftwareObject);
		
		SearchResult results;
		try {
			// SUBORDINATE_SUBTREE searches below the consent base DN but not the base entry
			// itself, and only entryUUID is requested.
			results = ldapConnection.search(consentStorageBaseDN, SearchScope.SUBORDINATE_SUBTREE, filter, new String[] { "entryUUID" });
		} catch (LDAPSearchException e) {
			m_ctx.logMessage(LogSeverity.SEVERE_ERROR,
					String.format("METADATACACHECLEANUP: getNextBatchOfChanges(): unable to query for consent records"));
			// If the search fails, the client delete just added is taken out of the batch too, so
			// a later poll still finds the client and queues it with its consent records.
			returnChangeRecords.remove(returnChangeRecords.size() - 1);
			return;
		}
		
		// A null result is logged but leaves the client delete in the batch, unlike a failed
		// search.
		if (results == null) {
			m_ctx.logMessage(LogSeverity.MILD_ERROR,
					String.format("METADATACACHECLEANUP: getNextBatchOfChanges(): query for consent records resulted in null"));
		} else {
			for (SearchResultEntry entry : results.getSearchEntries()) {
				// Each consent entry's entryUUID is copied into the delete record's full entry
				// beside its objectClass.
				String entryUUID = entry.getAttribute("entryUUID").getValue();
				Map<String, String> attributes = new ConcurrentHashMap<String, String>();
				attributes.put("entryUUID", entryUUID);
				
		    	addDeleteChangeRecord(returnChangeRecords, entry.getDN(), "ping-consent-record", attributes);
			}
		}
	}

	private void addDeleteClientChangeRecord(List<ChangeRecord> returnChangeRecords,
			String clientIdFromSoftwareObject) {
		
		String targetDN = getClientDN(clientIdFromSoftwareObject);
		
		Map<String, String> attributes = new ConcurrentHashMap<String, String>();
		attributes.put("pf-oauth-client-id", clientIdFromSoftwareObject);
		addDeleteChangeRecord(returnChangeRecords, targetDN, "pf-oauth-client", attributes);
	}

    /**
     * Builds one DELETE record for targetDN whose full entry holds the given object class plus one
     * single-valued attribute per map key, stamped with the current time, and appends it to the
     * batch.
     */
    private void addDeleteChangeRecord(List<ChangeRecord> returnChangeRecords, String targetDN,
			String targetClass, Map<String, String> attributes) {
    	
		ChangeRecord.Builder bldr = new ChangeRecord.Builder(ChangeType.DELETE, targetDN);
		// The object class is set both as a record property and as an attribute of the full entry.
		bldr.addProperty("objectClass", targetClass);
		
		Attribute objectClass = new Attribute("objectClass", targetClass);
		Entry fullEntry = new Entry(targetDN, new Attribute[] { objectClass });
		for (String key : attributes.keySet()) {
			fullEntry.addAttribute(key, attributes.get(key));
		}
		
		bldr.changeTime(System.currentTimeMillis());
		bldr.fullEntry(fullEntry);
		
		ChangeRecord record = bldr.build();
		returnChangeRecords.add(record);
		// Logs the whole batch so far, not only the record just added.
		m_ctx.logMessage(LogSeverity.DEBUG,
				String.format("METADATACACHECLEANUP: getNextBatchOfChanges(): addDeleteClientChangeRecord: %s", returnChangeRecords));
		
	}

	/**
	 * Looks up the client entry directly by DN; a blank ID, a missing entry or any LDAP error all
	 * give false, so such a product produces no deletes.
	 */
	private boolean isClientRegistered(String clientIdFromSoftwareObject) {
		// Only return true if a PD client already exists.  Return false if it does not.
		if ((clientIdFromSoftwareObject == null) || clientIdFromSoftwareObject.trim().equals(""))
			return false;
		
		String targetDN = getClientDN(clientIdFromSoftwareObject);
		try {
			SearchResultEntry endpointEntry = ldapConnection.getEntry(targetDN);
			boolean isClientExist = endpointEntry != null;
			m_ctx.logMessage(LogSeverity.DEBUG,
					String.format("METADATACACHECLEANUP: getNextBatchOfChanges(): isClientExist: %s, %s", targetDN, isClientExist));
			return isClientExist;
		} catch (LDAPException e) {
			m_ctx.logMessage(LogSeverity.DEBUG,
					String.format("METADATACACHECLEANUP: getNextBatchOfChanges(): isClientExist error: %s", e.getMessage()));
			return false;
		}
	}

	/**
	 * Example: client ID "dcr-1234" with base "ou=clients,o=example" gives
	 * "pf-oauth-client-id=dcr-1234,ou=clients,o=example".
	 */
	private String getClientDN(String clientId) {
		return String.format("pf-oauth-client-id=%s,%s", clientId, clientStorageBaseDN);
	}

	/**
	 * Returns a client ID only when the product's status equals "REMOVED" ignoring case, it has a
	 * softwareProductId, and the derived client entry exists; otherwise null.
	 */
	private String getRemovedClientIdFromSoftwareObject(String prefix, JSONObject currentObject) {
		String softwareProductStatus = getJSONString(currentObject, "softwareProductStatus");

		if (!"REMOVED".equalsIgnoreCase(softwareProductStatus)) {
			return null;
		}
		
		String softwareId = getJSONString(currentObject, "softwareProductId");
		// The ID is the prefix followed by the name-based (MD5, version 3) UUID of the product
		// ID's bytes in the platform default charset, so the same product ID and prefix always
		// give the same client ID.
		String clientId =
				(softwareId == null) ? null : prefix + UUID.nameUUIDFromBytes(softwareId.getBytes());

		return (isClientRegistered(clientId) ? clientId : null);
	}
	
	/*
	 * Retrieve a String value from a JSONObject.
	 * Return null if that value does not exist.
	 */
	private String getJSONString(JSONObject jsonObj, String claim) {
		// Any JSONException from getString, such as a missing key, is swallowed and turned into
		// null.
		try {
			return jsonObj.getString(claim);
		} catch (JSONException e) { }
		return null;
	}
	
	/*
	 * Parse a JSON document and extract the Software Products from it.  
	 * The softwareProducts are provided in the form of a JSONArray.
	 */
	private JSONArray getSoftwareProductsFromJSON(String cachedJSON) {
		// Expects a top-level object of the form {"softwareProducts":[...]}; a parse failure, a
		// missing member and a non-array member each log an error and return null.
		JSONObject cachedJSONObj;
		try {
			// Attempt to parse the JSON.  If parse fails, return here.
			cachedJSONObj = new JSONObject(cachedJSON);
		} catch (JSONException e) {
			m_ctx.logMessage(LogSeverity.SEVERE_ERROR, String.format("METADATACACHECLEANUP: getNextBatchOfChanges(): Failed to parse cachedJSON: %s, %s"
					, cachedJSON, e.getMessage()));
			return null;
		}
		
		if (!cachedJSONObj.has("softwareProducts")) {
			m_ctx.logMessage(LogSeverity.SEVERE_ERROR, String.format("METADATACACHECLEANUP: getNextBatchOfChanges(): cachedJSON missing softwareProducts member: %s", cachedJSON));
			return null;
		}

		// Retrieve an array of software products.
		JSONArray softwareProducts;
		try {
			softwareProducts = cachedJSONObj.getJSONArray("softwareProducts");
		} catch (JSONException e) {
			m_ctx.logMessage(LogSeverity.SEVERE_ERROR, String.format("METADATACACHECLEANUP: getNextBatchOfChanges(): expecting JSONArray type for softwareProducts", cachedJSON));
			return null;
		}
		return softwareProducts;
	}

 }
