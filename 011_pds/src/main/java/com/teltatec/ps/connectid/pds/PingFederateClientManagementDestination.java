/*
 * Provisions OAuth clients at a remote HTTP clients endpoint from entries synchronized into this
 * destination, using a JSON software statement carried on each created or modified entry.
 * initializeSyncDestination must run before any entry is handled, because it loads the JSON client
 * template, the endpoint, the Basic credential, the truststore settings, an LDAP connection pool
 * to a named external server and the limits of the shared HTTP connection pool. For each entry,
 * processEntry parses the statement, looks up the same DN over LDAP to choose POST for a new
 * client or PUT for an existing one, and skips the call when a stored timestamp shows no change.
 * getMappedPingFederatePayload then fills a fresh copy of the template from the statement's
 * claims, and callPingFederateClientEndpoint sends it. Fetches return nothing and deletes are
 * ignored.
 */
package com.teltatec.ps.connectid.pds;

import com.teltatec.ps.connectid.pds.utilities.CertificateObject;
import com.teltatec.ps.connectid.pds.utilities.HttpResponseObj;
import com.teltatec.ps.connectid.pds.utilities.KeyStoreHelper;
import com.teltatec.ps.connectid.pds.utilities.KeyStoreHelperException;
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
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.util.args.ArgumentException;
import com.unboundid.util.args.ArgumentParser;
import com.unboundid.util.args.FileArgument;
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

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;
import net.minidev.json.parser.ParseException;

import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * Synchronization destination that registers or updates PingFederate OAuth
 * clients based on the software statement carried by the synchronized entry.
 */
public class PingFederateClientManagementDestination
       extends SyncDestination
{

	//Argument: Client template config file
  private static final String CONFIG_PINGFEDERATE_DEFAULT_CLIENT_CONFIG_FILE = "pingfederate-default-client-config-json-file";
  /**
   * Only shown as placeholder text in the argument usage; the argument is required, so a path must
   * always be configured.
   */
  private static final String DEFAULT_PINGFEDERATE_DEFAULT_CLIENT_CONFIG_FILE = "/opt/staging/configitems/config.json";
	
	//Argument: PingDirectory external server ID
  private static final String CONFIG_PINGDIRECTORY_EXTERNALSERVER_NAME = "pingdirectory-external-server-id";
  /**
   * Its value is compared case-insensitively with "true" in initializeSyncDestination; any other
   * value, or no value, keeps certificate checking on.
   */
  private static final String CONFIG_IGNORE_SSL_ERRORS = "ignore-ssl-errors";
  private static final String DEFAULT_PINGDIRECTORY_EXTERNALSERVER = "pingdirectory";

  //Argument: (Optional) MTLS truststore password file.
  private static final String CONFIG_TLS_TRUSTSTORE_PASSWORD_FILE = "tls-truststore-password-file";

  //Argument: (Optional) MTLS truststore.
  private static final String CONFIG_TLS_TRUSTSTORE_LOCATION = "tls-truststore-location";
  /**
   * Like the password-file default below, this is placeholder text only; when the location
   * argument is absent the truststore path passed on is null, not this path.
   */
  private static final String DEFAULT_TLS_TRUSTSTORE_LOCATION = "/opt/out/instance/config/truststore";
  private static final String DEFAULT_TLS_TRUSTSTORE_PASSWORD_FILE = "/opt/out/instance/config/truststore.pin";

  //Argument: The PingFederate client endpoint
  private static final String CONFIG_PINGFEDERATE_CLIENTS_ENDPOINT = "pingfederate-clients-endpoint";
  /**
   * Starting value only; initializeSyncDestination always overwrites it from the required endpoint
   * argument.
   */
  private static final String DEFAULT_PINGFEDERATE_CLIENTS_ENDPOINT = "https://pingfederate/pf-ws/rest/oauth/clients";

  //Argument: The PingFederate client endpoint authorization basic header value
  private static final String CONFIG_PINGFEDERATE_CLIENTS_ENDPOINT_AUTHZ_B64 = "pingfederate-clients-endpoint-authz-b64";

  //HTTP Connection Pool
  // One HTTP connection pool per destination instance, reused across all entries.
  private final PoolingHttpClientConnectionManager poolingConnManager = new PoolingHttpClientConnectionManager();

  //Certificate Config
  private CertificateObject certificateObj;

  //Server Context
  private SyncServerContext serverContext;

  // The number of connections to establish and maintain in the pool.
  private static final int INITIAL_CONNECTIONS = 5;

  // The maximum number of connections to allow in the pool.
  private static final int MAX_CONNECTIONS = 20;

  // The timeout for connecting to the directory server.
  private static final int CONNECTION_TIMEOUT = 10_000;
  
  /**
   * Pool to the configured external directory server. processEntry reads the entry's DN through it
   * to decide between creating (POST) and updating (PUT) the client.
   */
  private LDAPConnectionPool ldapConnection;
  
  /**
   * Set once during initialization and passed to every HTTP call.
   */
  private boolean isIgnoreSSLErrors;

  //PingFederate Client Endpoint
  private String pingfederateClientEndpoint = DEFAULT_PINGFEDERATE_CLIENTS_ENDPOINT;

  //PingFederate Client Endpoint Authz B64
  private String pingfederateClientEndpointAuthzB64;

  //Config String
  private String configString;

  //Allowed Protocols
  // Only TLSv1.2 is offered to the PingFederate endpoint.
  private final String[] allowedProtocols = new String[] { "TLSv1.2" };
  
  /**
   * Creates a new instance of this destination server extension.
   */
  public PingFederateClientManagementDestination()
  {
    // No initialization is needed for this server extension.
  }

  /**
   * Registers seven arguments, each allowed at most once. The template file, external server ID,
   * endpoint and Basic credential are required; the SSL flag, truststore and truststore password
   * file are optional.
   */
  @Override
  public void defineConfigArguments(final ArgumentParser parser) throws
          ArgumentException
  {
	  //configure client template config file
	  {
		  // The template file must hold a JSON object with "client-template" and
		  // "software-statement-mapping" members; that is checked per entry, not here.
		  final char shortIdentifier = 'c';
		  final String longIdentifier = CONFIG_PINGFEDERATE_DEFAULT_CLIENT_CONFIG_FILE;
		  final boolean required = true;
		  final int maxOccurrences = 1;
		  final String placeholder = DEFAULT_PINGFEDERATE_DEFAULT_CLIENT_CONFIG_FILE;
		  final String description = "Configuration template for registering PingFederate clients.";
		  // These flags make the parser reject a missing path, a missing parent directory or a
		  // directory before initialization sees the value.
		  final Boolean fileMustExist = true;
		  final Boolean parentMustExist = true;
		  final Boolean mustBeFile = true;
		  final Boolean mustBeDirectory = false;
		  parser.addArgument(
				  new FileArgument(shortIdentifier, longIdentifier, true,
		            maxOccurrences, placeholder, description,
		            fileMustExist, parentMustExist, mustBeFile, mustBeDirectory));
	  }
	  
	  //configure external server
	  {
		  final char shortIdentifier = 'd';
		  final String longIdentifier = CONFIG_PINGDIRECTORY_EXTERNALSERVER_NAME;
		  final boolean required = true;
		  final int maxOccurrences = 1;
		  final String placeholder = DEFAULT_PINGDIRECTORY_EXTERNALSERVER;
		  final String description = "PingDirectory external server ID.";
		  parser.addArgument(new StringArgument(shortIdentifier, longIdentifier,
			      required, maxOccurrences, placeholder, description));
	  }
	  
	  //configure ignore ssl errors argument
	  {
	      // Kept as a free string rather than a boolean argument, so "yes" or "1" are accepted by
	      // the parser but read as false.
	      final Character shortIdentifier = 'i';
	      final String longIdentifier = CONFIG_IGNORE_SSL_ERRORS;
	      final boolean required = false;
	      final int maxOccurrences = 1;
	      final String placeholder = "false";
	      final String description = "Ignore SSL errors.";
	      parser.addArgument(
	              new StringArgument(shortIdentifier, longIdentifier,
	              required, maxOccurrences, placeholder, description));
	  }
	  
	  //Configure truststore pin file
	  {
		  // The password file is read by KeyStoreHelper.getStorePIN during initialization,
		  // together with the truststore location.
		  final char shortIdentifier = 'u';
		  final String longIdentifier = CONFIG_TLS_TRUSTSTORE_PASSWORD_FILE;
		  final boolean required = false;
		  final int maxOccurrences = 1;
		  final String placeholder = DEFAULT_TLS_TRUSTSTORE_PASSWORD_FILE;
		  final String description = "JKS truststore password file used for MTLS.";
		  final Boolean fileMustExist = true;
		  final Boolean parentMustExist = true;
		  final Boolean mustBeFile = true;
		  final Boolean mustBeDirectory = false;
		  parser.addArgument(
				  new FileArgument(shortIdentifier, longIdentifier, required,
		            maxOccurrences, placeholder, description,
		            fileMustExist, parentMustExist, mustBeFile, mustBeDirectory));
	  }
	  
	  //Configure truststore file
	  {
		  final char shortIdentifier = 't';
		  final String longIdentifier = CONFIG_TLS_TRUSTSTORE_LOCATION;
		  final boolean required = false;
		  final int maxOccurrences = 1;
		  final String placeholder = DEFAULT_TLS_TRUSTSTORE_LOCATION;
		  final String description = "JKS truststore file location used for MTLS.";
		  final Boolean fileMustExist = true;
		  final Boolean parentMustExist = true;
		  final Boolean mustBeFile = true;
		  final Boolean mustBeDirectory = false;
		  parser.addArgument(
				  new FileArgument(shortIdentifier, longIdentifier, required,
		            maxOccurrences, placeholder, description,
		            fileMustExist, parentMustExist, mustBeFile, mustBeDirectory));
	  }
	  
	  //configure PingFederate client endpoint
	  {
		  // Because the argument is required, the placeholder here is only usage text and the
		  // field default is never used.
		  final char shortIdentifier = 'm';
		  final String longIdentifier = CONFIG_PINGFEDERATE_CLIENTS_ENDPOINT;
		  final boolean required = true;
		  final int maxOccurrences = 1;
		  final String placeholder = String.valueOf(DEFAULT_PINGFEDERATE_CLIENTS_ENDPOINT);
		  final String description = "PingFederate client management endpoint";
		  parser.addArgument(new StringArgument(shortIdentifier, longIdentifier,
			      required, maxOccurrences, placeholder, description));
		  
	  }
	  
	//configure PingFederate client endpoint authz b64
	  {
		  final char shortIdentifier = 'p';
		  final String longIdentifier = CONFIG_PINGFEDERATE_CLIENTS_ENDPOINT_AUTHZ_B64;
		  final boolean required = true;
		  final int maxOccurrences = 1;
		  // No placeholder, so the usage shows no sample value for the credential; the value is
		  // sent after "Basic " unchanged.
		  final String placeholder = null;
		  final String description = "PingFederate client management endpoint basic auth value: base64(username:password)";
		  parser.addArgument(new StringArgument(shortIdentifier, longIdentifier,
			      required, maxOccurrences, placeholder, description));
		  
	  }
  }

  /**
   * Order matters: the base class is initialized and the context stored before any step below,
   * since getError logs through serverContext and the later failures use it.
   */
  @Override()
  public void initializeSyncDestination(final SyncServerContext serverContext,
         final SyncDestinationConfig config, final ArgumentParser parser)
         throws EndpointException
  {
    super.initializeSyncDestination(serverContext, config, parser);
    this.serverContext = serverContext;

  	//set default config
    {
	    final FileArgument defaultClientStringFile = (FileArgument) parser.getNamedArgument(CONFIG_PINGFEDERATE_DEFAULT_CLIENT_CONFIG_FILE);
	    try {
			// The template is kept as raw text and reparsed for every entry, so each payload
			// starts from an untouched copy and edits made for one entry never carry into the
			// next.
			configString = new String(defaultClientStringFile.getFileBytes());
		} catch (IOException e) {
			throw getError(PostStepResult.ABORT_OPERATION, LogSeverity.FATAL_ERROR,
					  String.format("Unable to read client template for config: %s, %s",
					  CONFIG_PINGFEDERATE_DEFAULT_CLIENT_CONFIG_FILE, e.getMessage()), e);
		}
    }
    
  	//set ignore ssl errors
    {
    	final StringArgument ignoreSslArg = (StringArgument) parser.getNamedArgument(CONFIG_IGNORE_SSL_ERRORS);
    	// Null checks cover an argument that was never supplied; only a case-insensitive "true"
    	// turns the flag on.
    	isIgnoreSSLErrors = ignoreSslArg != null && ignoreSslArg.getValue() != null && ignoreSslArg.getValue().equalsIgnoreCase("true");
    }

    //set PingFederate endpoint
    {
    	final StringArgument pingfederateClientEndpointArg = (StringArgument) parser.getNamedArgument(CONFIG_PINGFEDERATE_CLIENTS_ENDPOINT);
    	pingfederateClientEndpoint  = pingfederateClientEndpointArg.getValue();
    }
    
    //set PingFederate endpoint auth b64
    {
    	final StringArgument pingfederateClientEndpointAuthz = (StringArgument) parser.getNamedArgument(CONFIG_PINGFEDERATE_CLIENTS_ENDPOINT_AUTHZ_B64);
    	pingfederateClientEndpointAuthzB64  = pingfederateClientEndpointAuthz.getValue();
    }

	final FileArgument trustStorePath = parser.getFileArgument(CONFIG_TLS_TRUSTSTORE_LOCATION);
	final FileArgument trustStorePIN = parser.getFileArgument(CONFIG_TLS_TRUSTSTORE_PASSWORD_FILE);

	//Truststore path
	String trustStorePathStr = trustStorePath.isPresent() ? trustStorePath.getValue().getAbsolutePath() : null;
	try {
		// Only the trust side is configured: the four leading nulls leave key-store fields unset,
		// and the store type is fixed to JKS.
		certificateObj = new CertificateObject(null,null,null,null, trustStorePathStr, KeyStoreHelper.getStorePIN(trustStorePIN),
				"JKS");//trustStoreType
	} catch (KeyStoreHelperException e) {
		throw getError(PostStepResult.ABORT_OPERATION, LogSeverity.SEVERE_ERROR, "Error instantiating certificate config" + e.getMessage() , e);
	}
    
    //Configure Ldap Connection Pool
	final StringArgument externalServerArg = (StringArgument) parser.getNamedArgument(CONFIG_PINGDIRECTORY_EXTERNALSERVER_NAME);
	final String ldapExternalServerCfgObjectName = externalServerArg.getValue();
	//Connection Options
	final LDAPConnectionOptions connectionOptions = new LDAPConnectionOptions();
	// Abandoning timed-out requests means a slow server cannot hold a pooled connection past the
	// response timeout.
	connectionOptions.setAbandonOnTimeout(true);
	// CONNECTION_TIMEOUT is 10_000 milliseconds, so connecting and each response are each limited
	// to 10 seconds.
	connectionOptions.setConnectTimeoutMillis(CONNECTION_TIMEOUT);
	connectionOptions.setResponseTimeoutMillis(CONNECTION_TIMEOUT);
	connectionOptions.setUseKeepAlive(true);
	try {
		// The pool opens 5 connections and grows to at most 20; failure to obtain it aborts
		// initialization with a fatal error naming the server ID.
		this.ldapConnection = serverContext.getLDAPExternalServerConnectionPool(ldapExternalServerCfgObjectName, connectionOptions, INITIAL_CONNECTIONS, MAX_CONNECTIONS, true);
	} catch (LDAPException e) {
		throw getError(PostStepResult.ABORT_OPERATION, LogSeverity.FATAL_ERROR,
				  String.format("Unable to connect to external server: %s",
				  ldapExternalServerCfgObjectName), e);
	}
	
    //Configure the Pool Connection Manager
    poolingConnManager.setValidateAfterInactivity(CONNECTION_TIMEOUT);
    // Every call goes to the one configured endpoint, so the per-route limit of 5 is the effective
    // concurrency, below the total of 20; idle connections are revalidated after 10 seconds.
    poolingConnManager.setDefaultMaxPerRoute(INITIAL_CONNECTIONS);
    poolingConnManager.setMaxTotal(MAX_CONNECTIONS);
  }

  @Override()
  public String getExtensionName()
  {
    return "PingFederate Client Management Destination";
  }

  @Override()
  public String[] getExtensionDescription()
  {
    return new String[] { "PingFederate Client Management Destination Plugin", "Provision PingFederate Clients." };
  }

  /**
   * For now, returning null.
   */
  @Override
  public String getCurrentEndpointURL()
  {
	  // Returns null; no endpoint URL is reported to the sync engine.
	  return null;
  }

  /**
   * Always returns an empty list regardless of input; the create-or-update decision is instead
   * made in processEntry by its own LDAP lookup.
   */
  @Override
  public List<Entry> fetchEntry(final Entry destEntryMappedFromSrc, SyncOperation operation)
  {
    //TODO implement to match source?
    return new ArrayList<>(1);
  }

  @Override
  public void createEntry(final Entry entry, final SyncOperation operation) throws EndpointException
  {
    // Create and modify both go to processEntry; modsToApply is not used, and the HTTP verb comes
    // from the lookup, not from which callback ran.
    serverContext.logMessage(LogSeverity.INFO, "PingFederateClientManagementDestination:createEntry for DN: " + entry.getDN());
    processEntry(entry);
  }

  @Override
  public void modifyEntry(final Entry entry, final List<Modification> modsToApply, final SyncOperation operation) throws EndpointException
  {
    serverContext.logMessage(LogSeverity.INFO, "PingFederateClientManagementDestination:modifyEntry for DN: " + entry.getDN());
    processEntry(entry);
  }

  
  /**
   * Register client with PingFederate if new, update it if already available in PingDirectory.
   * @param entry
   * @throws EndpointException 
   */
  private void processEntry(final Entry entry) throws EndpointException {
	  // Stays POST unless the DN is found on the external server.
	  String method = "POST";//New client, default POST
	  //Check current entry
	  {
		  //Get existing entry
		  final String objectDn = entry.getDN();
		  SearchResultEntry searchEntry = null;
		  try {
			// The LDAP SDK's getEntry returns null when no entry exists at the DN, which keeps the
			// method as POST; a search failure aborts this entry.
			searchEntry = ldapConnection.getEntry(objectDn);
		  } catch (LDAPException e) {
				throw getError(PostStepResult.ABORT_OPERATION, LogSeverity.MILD_ERROR, String.format("Unable to read entry dn %s. Root cause: %s",
						objectDn,e.getExceptionMessage()), e);
		  }
		  //Existing entry, set method to PUT.
		  final JSONObject softwareStatementJSON = getSoftwareStatement(entry);
		  if (searchEntry != null) {
			  // An existing entry means the client was provisioned before, so it is updated with
			  // PUT.
			  method = "PUT";
			  //Check for modifications
			  if (!hasModified(softwareStatementJSON, searchEntry)) {
				  // Unchanged clients end here without any HTTP call.
				  return;
			  }
		  }
		  //Register client with PingFederate
		  this.callPingFederateClientEndpoint(softwareStatementJSON, method);
	  }
  }
  
  /**
   * Call PingFederate clients endpoint.
   * @param softwareStatementJSON
   * @param method
   * @throws EndpointException 
   */
  private void callPingFederateClientEndpoint(final JSONObject softwareStatementJSON, final String method) throws EndpointException {
	  //PingFederate PayLoad
	  final JSONObject pingfederatePayload = getMappedPingFederatePayload(softwareStatementJSON);
	  // Serialized once so the same text is sent and, on failure, echoed in the error message.
	  final String pingfederatePayloadString = pingfederatePayload.toJSONString();
	  // The full payload, including every mapped claim, is written to the log at DEBUG severity.
	  serverContext.logMessage(LogSeverity.DEBUG, "PingFederate Payload: " + pingfederatePayloadString);
	  
	  //PingFederate Headers
	  final Map<String,String> headers = new ConcurrentHashMap<String,String>();
	  headers.put("Accept", "application/json");
	  headers.put("Content-Type", "application/json");
	  //Authorization
	  headers.put("Authorization", "Basic " + this.pingfederateClientEndpointAuthzB64);
	  
	  //Response Object
	  HttpResponseObj response;
	  try {
		// All requests share the destination's pooled connection manager, offer TLSv1.2 only,
		// trust the configured truststore, and apply the 10-second timeout.
		response = MASSLClientUtils.executeHTTP(this.poolingConnManager, pingfederateClientEndpoint, 
				method, headers, pingfederatePayloadString, this.allowedProtocols, this.certificateObj,
				  isIgnoreSSLErrors, CONNECTION_TIMEOUT);
	  } catch (IOException | CertificateException | NoSuchAlgorithmException
			| UnrecoverableKeyException | KeyStoreException | KeyManagementException e) {
			// Any transport, certificate or key-store failure becomes a MILD_ERROR abort for this
			// entry; the message text says "retrieve" for both POST and PUT.
			throw getError(PostStepResult.ABORT_OPERATION, LogSeverity.MILD_ERROR, "Unable to retrieve clients from clients endpoint - " + e.getMessage(), e);
	  }
	  //Validate response
	  if (response.getStatusCode() < 200 || response.getStatusCode() > 299) {
		  // Any status outside 200–299 aborts the entry, e.g. 409 or a 301 redirect; the log
		  // includes both the response body and the request payload.
		  throw getError(PostStepResult.ABORT_OPERATION, LogSeverity.MILD_ERROR, String.format(
				  "Error calling PingFederate clients endpoint. httpstatus=%s, httpresponsebody: %s, httprequestbody: %s", 
				  response.getStatusCode(), response.getResponseBody(), pingfederatePayloadString), null);
	  }
  	}

  /**
   * Check if registration timestamp modified.
   * @param softwareStatementJSON
   * @param searchEntry
   * @return
   */
  private boolean hasModified(final JSONObject softwareStatementJSON, final SearchResultEntry searchEntry) {
	  //Get timestamps
	  final String registerLastUpdated = softwareStatementJSON.getAsString("last_updated");
	  // Stored values of this attribute carry a marker and a timestamp; a missing attribute or a
	  // statement without last_updated counts as modified.
	  final Attribute suppInfo = searchEntry.getAttribute("pf-oauth-client-supplemental-info");
	  if (suppInfo == null || registerLastUpdated == null) {
		  return true;
	  }
	  for (final String value : suppInfo.getValues()) {
		  // Only the first value holding the marker is examined; break stops the loop so later
		  // marker values are ignored.
		  if (value.contains("pf_ecm_register_last_updated_00")) {
			// Example: last_updated "42" and a stored marker value ending in "42" return false and
			// skip the update; ending in "41" falls to return true.
			if (value.endsWith(registerLastUpdated)) {
				serverContext.logMessage(LogSeverity.DEBUG, "Client not updated at register. Ignoring modify.");
				return false;
			} else {
				break;
			}
		}
	  }
	  // Also reached when no value holds the marker, so an entry without it, like one without the
	  // attribute or a statement without last_updated, is always sent as an update.
	  return true;
}

/**
   * Get the software statement that MUST be supplied by the PingDirectory sync plugin.
   * @param entry
   * @return
   * @throws EndpointException
   */
  private JSONObject getSoftwareStatement(final Entry entry) throws EndpointException {
	  // The attribute is expected to be filled by the sync class or mappings; its first value
	  // holds the statement as JSON text.
	  final Attribute softwareStatementAttribute = entry.getAttribute("pf-oauth-client-software-statement");
	  if (softwareStatementAttribute != null && softwareStatementAttribute.hasValue()) {
		  final String softwareStatementValue = softwareStatementAttribute.getValue();
		  // The raw statement is logged at DEBUG severity before parsing.
		  serverContext.logMessage(LogSeverity.DEBUG, "Software Statement: " + softwareStatementValue);
		  //parse to JSON
		  try {
			  // Permissive mode lets the parser accept JSON that strict parsing would reject; the
			  // result is cast to an object, so the statement must be a JSON object.
			  final JSONParser jsonParser = new JSONParser(JSONParser.DEFAULT_PERMISSIVE_MODE);
			  return (JSONObject) jsonParser.parse(softwareStatementValue);
		  } catch (ParseException e) {
				throw getError(PostStepResult.ABORT_OPERATION, LogSeverity.MILD_ERROR, "Unable to decode JSON value for software statement: " + 
							  softwareStatementValue, e);
		  }
	  }
	  // Reached when the attribute is absent or has no value, aborting the entry.
	  throw getError(PostStepResult.ABORT_OPERATION, LogSeverity.MILD_ERROR, "Expected pf-oauth-client-software-statement value, but it was missing. Please check pipe and class configuration.");
  }
  
  private JSONObject getMappedPingFederatePayload(final JSONObject softwareStatement) throws EndpointException {
	  final JSONParser jsonParser = new JSONParser(JSONParser.DEFAULT_PERMISSIVE_MODE);
	  JSONObject configObjectClone;
	  try {
		  // A fresh parse per call acts as a deep copy of the template, since the client-template
		  // object below is edited in place.
		  configObjectClone = (JSONObject) jsonParser.parse(configString);
	  } catch (ParseException e) {
		  throw getError(PostStepResult.ABORT_OPERATION, LogSeverity.MILD_ERROR, "Unable to parse config string", e);
	  }

	  // This nested object is both the mapping target and the body sent; keys already in the
	  // template act as defaults that mappings may overwrite.
	  final JSONObject pingfederateMappedObject = (JSONObject) configObjectClone.get("client-template");
	  if (pingfederateMappedObject == null) {
		  throw getError(PostStepResult.ABORT_OPERATION, LogSeverity.MILD_ERROR, 
				  "Configuration does not contain client-template member: " + 
						  CONFIG_PINGFEDERATE_DEFAULT_CLIENT_CONFIG_FILE);
	  } else if(!configObjectClone.containsKey("software-statement-mapping")) {
		  throw getError(PostStepResult.ABORT_OPERATION, LogSeverity.MILD_ERROR, 
				  "Configuration does not contain software-statement-mapping member: " + 
						  CONFIG_PINGFEDERATE_DEFAULT_CLIENT_CONFIG_FILE);
	  }

	  //This loads the Entry array for processing extended parameters
	  final JSONArray extendedPropertiesEntryArray = this.getExtendedPropertiesEntryArray(pingfederateMappedObject);
	  //Extract software statement Mapping array and process
	  final JSONArray softwareStatementMappings = (JSONArray) configObjectClone.get("software-statement-mapping");
	  // Mappings run in file order; when two target the same top-level claim, the later one wins.
	  for (Object currentMapping : softwareStatementMappings){
		  final JSONObject currentMappingJSON = (JSONObject) currentMapping;
		  final String type = currentMappingJSON.getAsString("type");
		  final String pingfederateClientClaim = currentMappingJSON.getAsString("pingfederate-client-claim");
		  final String softwareStatementClaim = currentMappingJSON.getAsString("software-statement-claim");
		  // A missing "is-required" means optional, so an absent claim is skipped silently.
		  final boolean isRequired = currentMappingJSON.containsKey("is-required") && (boolean) currentMappingJSON.get("is-required");
          //Extended Properties processing
		  if ("extendedproperty".equalsIgnoreCase(type)) {
			  this.mapValuesExtendedProperties(softwareStatementClaim, pingfederateClientClaim, softwareStatement, 
					  isRequired, extendedPropertiesEntryArray);
		  } else {//Main processing
			this.mapValues(softwareStatementClaim, pingfederateClientClaim, 
					softwareStatement, pingfederateMappedObject, isRequired);
		  }
	  }
	  //Create the client array with the mapping template
	  final JSONObject returnObject = new JSONObject();
	  final ArrayList<JSONObject> returnObjectClients = new ArrayList<JSONObject>();
	  returnObjectClients.add(pingfederateMappedObject);
	  returnObject.put("client", returnObjectClients);
	  return returnObject;
  }

  @SuppressWarnings("unchecked")
private void mapValuesExtendedProperties(final String sourceClaim, 
		  final String targetClaim, final JSONObject softwareStatement, final boolean isRequired, final JSONArray entryArray) throws EndpointException {
	  //HasClaim
	  if (softwareStatement.containsKey(sourceClaim)) {
		  //Create New Extended Parameters Sub-Entry
		  JSONObject newEntry = new JSONObject();
		  // Each extended property becomes {"key": target, "value": {"elements": claimValue}};
		  // e.g. claim "org_id" valued "x" mapped to "orgId" yields
		  // {"key":"orgId","value":{"elements":"x"}}.
		  newEntry.put("key",targetClaim);
		  
		  //Create Value as JSONObject as its required
		  Object inValueObj = softwareStatement.get(sourceClaim);
		  JSONObject valueObj = new JSONObject();
		  // The claim value is nested unchanged, whether it is a string, number, array or object.
		  valueObj.put("elements", inValueObj);
		  newEntry.put("value", valueObj);

	  	  //Append new Entry
		  entryArray.add(newEntry);
	  } else if (isRequired) {
			// Only a required claim that is absent aborts; an optional one adds no entry.
			throw getError(PostStepResult.ABORT_OPERATION, LogSeverity.MILD_ERROR,
					String.format("Software statement missing required claim %s, %s", sourceClaim, 
							softwareStatement.toJSONString()));
	  }
}

/**
 * Ensures the path extendedParams.entry exists in the template, creating empty parts as needed,
 * and returns the live array so appended entries appear in the sent payload.
 */
private JSONArray getExtendedPropertiesEntryArray(final JSONObject pingfederateMappedObject) {
	// A template that already has extendedParams keeps its other members; only missing parts are
	// created.
	if (!pingfederateMappedObject.containsKey("extendedParams")) {
		final JSONObject extendedParams = new JSONObject();
		pingfederateMappedObject.put("extendedParams", extendedParams);
	} 
	final JSONObject extendedParams = (JSONObject) pingfederateMappedObject.get("extendedParams");
	if (!extendedParams.containsKey("entry")) {
		final JSONArray entryArray = new JSONArray();
		extendedParams.put("entry", entryArray);
	}
	return (JSONArray) extendedParams.get("entry");
}
//Copy the value into the client.
private void mapValues(final String sourceClaim, final String targetClaim, 
		  final JSONObject sourceObject, final JSONObject targetObject, final boolean isRequired)
		  throws EndpointException {
	  // containsKey means a claim present with a JSON null is still copied, as null, overwriting
	  // any template default.
	  if (sourceObject.containsKey(sourceClaim)) {
		  targetObject.put(targetClaim, sourceObject.get(sourceClaim));
	  } else if (isRequired) {
		// A required claim absent from the statement aborts the entry, and the message includes
		// the whole statement text.
		throw getError(PostStepResult.ABORT_OPERATION, LogSeverity.MILD_ERROR,
				String.format("Software statement missing required claim %s, %s", sourceClaim, 
						sourceObject.toJSONString()));
	}
}
  
  /**
   * Deletes are accepted and do nothing, so removing a source entry leaves the client in place.
   */
  @Override
  public void deleteEntry(final Entry entryToDelete, final SyncOperation operation) throws EndpointException {
	  //We're not going to support deletes in this use case.
  }
  
  
  // Utils
  
  private EndpointException getError(final PostStepResult result, final LogSeverity severity, final String message) {
    // Shortcut for errors without an underlying cause.
    return getError(result, severity, message, null);
  }
  
  /**
   * Logs the message at the given severity, then returns the exception for the caller to throw, so
   * each failure is logged once when it is raised.
   */
  private EndpointException getError(final PostStepResult result, final LogSeverity severity, final String message, final Throwable throwable) {
    serverContext.logMessage(severity, message);
    if (throwable == null)
    	return new EndpointException(result, message);
    return new EndpointException(result, message, throwable);
  }
}
