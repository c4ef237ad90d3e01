/*
 * Pushes directory entries to a PingFederate OAuth client management REST endpoint as a sync
 * destination. initializeSyncDestination reads the arguments declared in defineConfigArguments
 * once and builds the shared state: certificate settings, the pooled connection manager, the
 * payload mapper and the optional proxy values that the HTTP calls reuse. For each create or
 * modify, processEntry first checks two time limits and reads the client id and the JSON software
 * statement from the entry. It then GETs the client by id and either POSTs a new client or PUTs
 * the existing one, skipping the PUT when the stored last-updated marker already matches. Fetch
 * returns no entries and delete sends no request.
 */
package com.teltatec.ps.connectid.pds;

import com.teltatec.ps.cdr.data.in.pds.utilities.CertificateObject;
import com.teltatec.ps.connectid.pds.utilities.ConnectIDPingFederateMapper;
import com.teltatec.ps.connectid.pds.utilities.ErrorHelper;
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
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.util.args.ArgumentException;
import com.unboundid.util.args.ArgumentParser;
import com.unboundid.util.args.FileArgument;
import com.unboundid.util.args.IntegerArgument;
import com.unboundid.util.args.StringArgument;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;
import net.minidev.json.parser.ParseException;

import org.apache.http.HttpStatus;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * The sync server calls defineConfigArguments, then initializeSyncDestination once, then
 * createEntry or modifyEntry per change. Every field below except the pool and constants is null
 * until initialization runs, so no entry can be processed before it.
 */
public class PingFederateClientManagementDestination extends SyncDestination {

    /**
     * Prefix put in front of log and error text so messages from this destination can be picked
     * out of the server log.
     */
    private static final String CONNECTID_CLIENTMGT = "CONNECTID-CLIENTMGT:";

    /**
     * Both limits are epoch seconds compared with Instant.now() in processEntry. The warning limit
     * is the smaller value, so entries first log a warning and, once past EXPIRE_TIME, abort.
     */
    private static final int EXPIRE_WARNING_TIME = 1693439999;
    private static final int EXPIRE_TIME = 1696118399;
    /**
     * Created with the instance and tuned in initializeSyncDestination. It is passed into every
     * executeHTTP call so the lookup GET and the later POST or PUT draw from the same pooled
     * connections.
     */
    private final PoolingHttpClientConnectionManager poolingConnManager = new PoolingHttpClientConnectionManager();

    /**
     * Built from the server context; the EndpointExceptions its getError returns are thrown to
     * abort the current sync operation.
     */
    private ErrorHelper errorHelper;
    /**
     * Keystore and truststore settings handed to each request for mutual TLS.
     */
    private CertificateObject certificateObj;
    private SyncServerContext serverContext;

    private static final int MAX_CONNECTIONS =20;
    /**
     * Used both as the idle time in milliseconds after which a pooled connection is revalidated
     * and as the timeout argument to executeHTTP.
     */
    private static final int CONNECTION_TIMEOUT = 10000;

    /**
     * True only when ignore-ssl-errors equals "true" ignoring case; any other value, or none,
     * leaves it false.
     */
    private boolean isIgnoreSSLErrors;
    /**
     * The initial value is replaced by the required pingfederate-clients-endpoint argument during
     * initialization. The GET appends "/" and the encoded client id, while POST and PUT use it
     * unchanged.
     */
    private String  pingfederateClientEndpoint ="https://pingfederate/pf-ws/rest/oauth/clients";
    /**
     * Placed after "Basic " in the Authorization header as given; it must already be the base64
     * form, because nothing here encodes it.
     */
    private String pingfederateClientEndpointAuthzB64;
    /**
     * Protocol list passed to each request, limiting connections to TLS 1.2.
     */
    private final String allowedProtocols[] = new String[] { "TLSv1.2" };


    /**
     * Null unless a non-empty proxy-host argument is configured.
     */
    private String proxyHost;
    /**
     * Stays -1 and proxyScheme stays null when no proxy host is configured. With a host but no
     * port it also stays -1, the scheme's default port.
     */
    private int proxyPort = -1;
    /**
     * Null when no host is set; it can also be null with a host, in which case executeHTTP
     * receives null.
     */
    private String proxyScheme;

    /**
     * Built from the client template, validation items and blocked ids; it turns a software
     * statement into the PingFederate request payload.
     */
    private ConnectIDPingFederateMapper pingfedMapper;

    /**
     * Three arguments are required: the client template file, the endpoint and the basic-auth
     * value. The file arguments must name an existing regular file, which the parser checks. The
     * keystore and CA locations are plain strings and are not checked here. blocked-clientid-list
     * accepts up to 10000 values and validation-item up to 1000, each repetition adding one list
     * entry.
     */
    @Override
    public void defineConfigArguments(final ArgumentParser parser) throws ArgumentException {

        // The same locals are reassigned for each argument, and each block sets every one it
        // passes. A new block must do the same, or values from the previous argument carry over.
        Character shortIdentifier = 's';
        String longIdentifier = "mtls-keystore-ca-location";
        boolean required = false;
        int maxOccurrences = 1;
        String placeholder = "/opt/staging/cert/public.cer";
        String description = "CA root file location used for MTLS.";
        parser.addArgument(new StringArgument(shortIdentifier, longIdentifier, required, maxOccurrences, placeholder, description));

        shortIdentifier = 'p';
        longIdentifier = "mtls-keystore-password-file";
        required = false;
        maxOccurrences = 1;
        placeholder = "/opt/out/instance/config/keystore.pin";
        description = "JKS keystore password file used for MTLS.";
        Boolean fileMustExist = true;
        Boolean parentMustExist = true;
        Boolean mustBeFile = true;
        Boolean mustBeDirectory = false;
        parser.addArgument(new FileArgument(shortIdentifier, longIdentifier, required, maxOccurrences, placeholder, description, fileMustExist, parentMustExist, mustBeFile, mustBeDirectory));

        shortIdentifier = 'k';
        longIdentifier = "mtls-keystore-location";
        required = false;
        maxOccurrences = 1;
        placeholder = "/opt/out/instance/config/keystore";
        description = "JKS keystore file location used for MTLS.";
        parser.addArgument(new StringArgument(shortIdentifier, longIdentifier, required, maxOccurrences, placeholder, description));
        shortIdentifier = 'a';
        longIdentifier = "mtls-keystore-alias";
        required = false;
        maxOccurrences = 1;
        placeholder = "<alias>";
        description = "JKS keystore certificate alias.";
        parser.addArgument(new StringArgument(shortIdentifier, longIdentifier, required, maxOccurrences, placeholder, description));



        shortIdentifier = 'c';
        longIdentifier = "pingfederate-default-client-config-json-file";
        required = true;
        maxOccurrences = 1;
        placeholder = "/opt/staging/configitems/config.json";
        description = "Configuration template for registering PingFederate clients.";
        fileMustExist = true;
        parentMustExist = true;
        mustBeFile = true;
        mustBeDirectory = false;
        parser.addArgument(new FileArgument(shortIdentifier, longIdentifier, required, maxOccurrences, placeholder,description, fileMustExist, parentMustExist, mustBeFile, mustBeDirectory));

        shortIdentifier = 'i';
        longIdentifier = "ignore-ssl-errors";
        required = false;
        maxOccurrences = 1;
        // A string rather than a boolean argument. Only "true" in any case turns it on, so "yes"
        // or "1" leave SSL checks in place.
        placeholder = "false";
        description = "Ignore SSL errors.";
        parser.addArgument(new StringArgument(shortIdentifier, longIdentifier, required, maxOccurrences, placeholder, description));

        shortIdentifier = 'u';
        longIdentifier = "tls-truststore-password-file";
        required = false;
        maxOccurrences = 1;
        placeholder = "/opt/out/instance/config/truststore.pin";
        description = "JKS truststore password file used for MTLS.";
        fileMustExist = true;
        parentMustExist = true;
        mustBeFile = true;
        mustBeDirectory = false;
        parser.addArgument(new FileArgument(shortIdentifier, longIdentifier, required, maxOccurrences, placeholder, description, fileMustExist, parentMustExist, mustBeFile, mustBeDirectory));

        shortIdentifier = 't';
        longIdentifier = "tls-truststore-location";
        required = false;
        maxOccurrences = 1;
        placeholder = "/opt/out/instance/config/truststore";
        description = "JKS truststore file location used for MTLS.";
        fileMustExist = true;
        parentMustExist = true;
        mustBeFile = true;
        mustBeDirectory = false;
        parser.addArgument(new FileArgument(shortIdentifier, longIdentifier, required, maxOccurrences, placeholder, description, fileMustExist, parentMustExist, mustBeFile, mustBeDirectory));

        shortIdentifier = 'm';
        longIdentifier = "pingfederate-clients-endpoint";
        required = true;
        maxOccurrences = 1;
        placeholder = "https://pingfederate/pf-ws/rest/oauth/clients";
        description = "PingFederate client management endpoint";
        parser.addArgument(new StringArgument(shortIdentifier, longIdentifier, required, maxOccurrences, placeholder, description));

        shortIdentifier = 'b';
        longIdentifier = "blocked-clientid-list";
        required = false;
        // Repeatable so each blocked client id can be given as its own value; the list goes to the
        // mapper unchanged.
        maxOccurrences = 10000;
        placeholder = null;
        description = "Block client-id list";
        parser.addArgument(new StringArgument(shortIdentifier, longIdentifier, required, maxOccurrences, placeholder, description));

        shortIdentifier = 'v';
        longIdentifier = "validation-item";
        required = false;
        maxOccurrences = 1000;
        placeholder = null;
        description = "Required values to determine active clients";
        parser.addArgument(new StringArgument(shortIdentifier, longIdentifier, required, maxOccurrences, placeholder, description));

        shortIdentifier = 'f';
        longIdentifier = "proxy-host";
        required = false;
        maxOccurrences = 1;
        placeholder = null;
        description = "Proxy host";
        parser.addArgument(new StringArgument(shortIdentifier, longIdentifier, required, maxOccurrences, placeholder, description));

        shortIdentifier = 'g';
        longIdentifier = "proxy-port";
        required = false;
        maxOccurrences = 1;
        placeholder = null;
        description = "Proxy port";
        // Read only when proxy-host is present; otherwise proxyPort stays -1.
        parser.addArgument(new IntegerArgument(shortIdentifier, longIdentifier, required, maxOccurrences, placeholder, description));

        shortIdentifier = 'h';
        longIdentifier = "proxy-scheme";
        required = false;
        maxOccurrences = 1;
        placeholder = null;
        description = "Proxy scheme";
        parser.addArgument(new StringArgument(shortIdentifier, longIdentifier, required, maxOccurrences, placeholder, description));

        shortIdentifier = 'z';
        longIdentifier = "pingfederate-clients-endpoint-authz-b64";
        // Required, so initialization can read its value without a presence check.
        required = true;
        maxOccurrences = 1;
        placeholder = null;
        description = "PingFederate client management endpoint basic auth value: base64(username:password)";
        parser.addArgument(new StringArgument(shortIdentifier, longIdentifier, required, maxOccurrences, placeholder, description));

    }

    /**
     * Order matters: errorHelper must exist before the certificate step, because a failure there
     * is reported through it. The mapper needs the template text and both lists, and the proxy is
     * configured last.
     */
    @Override
    public void initializeSyncDestination(final SyncServerContext serverContext, final SyncDestinationConfig config,
                                          final ArgumentParser parser) throws EndpointException {

        // Lets the base class keep the context and config before this class reads its own
        // arguments.
        super.initializeSyncDestination(serverContext, config, parser);
        this.serverContext = serverContext;

        this.errorHelper = new ErrorHelper(this.serverContext);

        StringArgument ignoreSslErrorsArg = (StringArgument) parser.getNamedArgument("ignore-ssl-errors");

        // Null checks cover the argument being unregistered or given no value; both mean SSL
        // errors are not ignored.
        isIgnoreSSLErrors = ignoreSslErrorsArg != null && ignoreSslErrorsArg.getValue() != null &&
                ignoreSslErrorsArg.getValue().equalsIgnoreCase("true");
        StringArgument pingfederateClientEndpointArg = (StringArgument) parser.getNamedArgument("pingfederate-clients-endpoint");
        // pingfederate-clients-endpoint is required in defineConfigArguments, so getValue is read
        // directly with no presence check.
        this.pingfederateClientEndpoint = pingfederateClientEndpointArg.getValue();

        StringArgument pingfederateClientEndpointAuthz = (StringArgument) parser.getNamedArgument("pingfederate-clients-endpoint-authz-b64");
        this.pingfederateClientEndpointAuthzB64 = pingfederateClientEndpointAuthz.getValue();

        FileArgument trustStorePath = parser.getFileArgument("tls-truststore-location");
        FileArgument trustStorePIN = parser.getFileArgument("tls-truststore-password-file");
        // Null when no truststore is configured; the null is passed on to CertificateObject.
        String trustStorePathStr =  trustStorePath.isPresent() ?  trustStorePath.getValue().getAbsolutePath() : null;

        StringArgument mtlsKeystoreCaLocationArg = (StringArgument) parser.getNamedArgument("mtls-keystore-ca-location");
        // The CA and keystore locations and the alias may be null when not given and are passed
        // through unchanged.
        String keystoreRootCAFileLocation = mtlsKeystoreCaLocationArg.getValue();
        StringArgument mtlsKeystoreLocationArg = (StringArgument) parser.getNamedArgument("mtls-keystore-location");
        String keystoreFileLocation = mtlsKeystoreLocationArg.getValue();
        FileArgument keyStorePIN = parser.getFileArgument("mtls-keystore-password-file");
        StringArgument keystoreAlias = (StringArgument) parser.getNamedArgument("mtls-keystore-alias");
        try {
            // The keystore type is fixed to JKS. Both PINs are read from their password files by
            // KeyStoreHelper.getStorePIN, and a KeyStoreHelperException becomes an ABORT_OPERATION
            // error.
            this.certificateObj = new CertificateObject( keystoreFileLocation,
                    keystoreRootCAFileLocation,
                    KeyStoreHelper.getStorePIN(keyStorePIN),
                    keystoreAlias.getValue(),
                    trustStorePathStr,
                    KeyStoreHelper.getStorePIN(trustStorePIN),
                    "JKS");
        } catch (KeyStoreHelperException ksEx) {
            throw this.errorHelper.getError(PostStepResult.ABORT_OPERATION, LogSeverity.SEVERE_ERROR, "Error instantiating certificate config" + ksEx.getMessage(), ksEx);
        }

        this.poolingConnManager.setValidateAfterInactivity(CONNECTION_TIMEOUT);
        // A single route can use at most 5 of the 20 total connections, so requests to one
        // endpoint host beyond five at a time wait for a free connection.
        this.poolingConnManager.setDefaultMaxPerRoute(5);
        this.poolingConnManager.setMaxTotal(MAX_CONNECTIONS);

        FileArgument defaultClientStringFile = (FileArgument) parser.getNamedArgument(
                "pingfederate-default-client-config-json-file");

        String configString;
        try {
            // The template bytes are decoded with the platform default charset before the mapper
            // parses them.
            configString = new String(defaultClientStringFile.getFileBytes());
        } catch (IOException e) {
            String message = String.format("Unable to read client template for config: %s, %s",
                    "pingfederate-default-client-config-json-file", e.getMessage());
            // A FATAL_ERROR is logged and then an abort is thrown, so initialization fails rather
            // than continuing without a template.
            this.serverContext.logMessage(LogSeverity.FATAL_ERROR, CONNECTID_CLIENTMGT + message);
            throw new EndpointException(PostStepResult.ABORT_OPERATION, message, e);
        }

        List<String> blockedClientIdList;
        StringArgument blockedClientIdArg = (StringArgument) parser.getNamedArgument("blocked-clientid-list");
        // Falls back to an empty list when the argument is not registered, so the mapper never
        // receives null here.
        if (blockedClientIdArg == null) {
            blockedClientIdList = Collections.emptyList();
        } else {
            blockedClientIdList = blockedClientIdArg.getValues();
        }

        List<String> validationItems;
        StringArgument validationItemsArg = (StringArgument) parser.getNamedArgument("validation-item");
        // Same fallback as the blocked list: an unregistered argument yields an empty list.
        if (validationItemsArg == null) {
            validationItems = Collections.emptyList();
        } else {
            validationItems = validationItemsArg.getValues();
        }

        this.pingfedMapper = new ConnectIDPingFederateMapper(this.serverContext, configString, validationItems, blockedClientIdList);

        configureProxy(parser);
    }

    /**
     * Returns early when the host is missing or empty, so port and scheme are only read when a
     * host exists. For example, a host with no port keeps -1, and with no scheme keeps null.
     */
    private void configureProxy(final ArgumentParser parser) {

        StringArgument proxyHostArg = (StringArgument) parser.getNamedArgument("proxy-host");
        if (proxyHostArg != null && proxyHostArg.getValue() != null &&  !proxyHostArg.getValue().isEmpty()) {
            proxyHost = proxyHostArg.getValue();
        }else {
            return;
        }

        IntegerArgument proxyPortArg = (IntegerArgument) parser.getNamedArgument("proxy-port");
        // Only a configured port overwrites the -1 default.
        if (proxyPortArg.getValue() != null) {
            this.proxyPort = proxyPortArg.getValue();
        }

        StringArgument proxySchemeArg = (StringArgument) parser.getNamedArgument("proxy-scheme");
        this.proxyScheme = proxySchemeArg.getValue();

    }

    @Override
    public String getExtensionName() {
        return "PingFederate Client Management Destination";
    }

    @Override
    public String[] getExtensionDescription() {
        return new String[]{"PingFederate Client Management Destination Plugin", "Provision PingFederate Clients."};
    }

    @Override
    public String getCurrentEndpointURL() {
        return null;
    }

    /**
     * We're not reading from PingFederate right now
     */
    @Override
    public List<Entry> fetchEntry(final Entry destEntryMappedFromSrc, final SyncOperation operation) {
        // An empty list is returned on every call, whatever the entry or operation.
        return new ArrayList<Entry>(1);
    }

    /**
     * Create and modify both go through processEntry, which itself decides between POST and PUT
     * from the lookup result rather than from which callback fired.
     */
    @Override
    public void createEntry(final Entry entry, final SyncOperation operation) throws EndpointException {
        serverContext.logMessage(LogSeverity.INFO,
                CONNECTID_CLIENTMGT + "PingFederateClientManagementDestination:createEntry for DN: " + entry.getDN());
        processEntry(entry);
    }

    @Override
    public void modifyEntry(final Entry entry, final List<Modification> modsToApply, final SyncOperation operation)
            throws EndpointException {
        serverContext.logMessage(LogSeverity.INFO,
                CONNECTID_CLIENTMGT + "PingFederateClientManagementDestination:modifyEntry for DN: " + entry.getDN());
        // modsToApply is not used; the whole entry's software statement is resent or compared.
        processEntry(entry);
    }

    @Override
    public void deleteEntry(final Entry entryToDelete, final SyncOperation operation) throws EndpointException {
        // Deletes send no request to PingFederate.
        return;

    }

    /**
     * Steps: time limits, client id, lookup GET, statement parse, then a POST or a PUT. Any
     * failure throws EndpointException with ABORT_OPERATION, and a PUT is skipped when hasModified
     * reports no change.
     */
    private void processEntry(final Entry entry) throws EndpointException {

        Long now = Instant.now().getEpochSecond();

        // The hard limit is checked before the warning, so past EXPIRE_TIME only the fatal message
        // is logged before aborting.
        if ( now > EXPIRE_TIME) {
            serverContext.logMessage(LogSeverity.FATAL_ERROR, CONNECTID_CLIENTMGT + "This module will only allowed to be used prior to September 30, 2023. This process will stop here.");
            throw new EndpointException(PostStepResult.ABORT_OPERATION, "Module expired");
        }

        if (now > EXPIRE_WARNING_TIME) {
            serverContext.logMessage(LogSeverity.SEVERE_WARNING, CONNECTID_CLIENTMGT + "This module will only allowed to be used prior to September 30, 2023. The date is approaching...");
        }

        String clientId = entry.getAttributeValue("pf-oauth-client-id");

        // A missing or empty pf-oauth-client-id aborts before any HTTP call is made.
        if (clientId == null || clientId.isEmpty()) {
            throw this.errorHelper.getError(PostStepResult.ABORT_OPERATION, LogSeverity.MILD_ERROR, CONNECTID_CLIENTMGT + "pf-oauth-client-id is null. Check configuration. ", null);
        }

        // A null result means PingFederate answered 400 or 404, which leads to a POST below.
        JSONObject existingClient = getPingFederateClientEndpoint(clientId);

        // Parsed after the lookup, so a bad or missing statement aborts even when the GET
        // succeeded.
        JSONObject softwareStatementJSON = getSoftwareStatement(entry);

        String method;

        if (existingClient == null) {
            method = "POST";

        } else {
            method = "PUT";

            // For an existing client, a matching last_updated marker ends processing with no
            // request sent.
            if (!hasModified(softwareStatementJSON, existingClient)) {
                return;
            }
        }

        // A POST can still be dropped inside callPingFederateClientEndpoint when the mapped client
        // is disabled.
        callPingFederateClientEndpoint(softwareStatementJSON, method);
    }

    /**
     * Looks up one client by id. Returns null for 400 or 404, the parsed body for 2xx, and throws
     * for any other status or for transport and key errors.
     */
    private JSONObject getPingFederateClientEndpoint(final String clientId) throws EndpointException {
        final Map<String, String> headers = new ConcurrentHashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        headers.put("X-XSRF-Header",  "PingFederate");
        headers.put("Authorization","Basic " + this.pingfederateClientEndpointAuthzB64);
        HttpResponseObj response;
        try {
            // The id is URL-encoded as UTF-8 so it stays one path segment; for example "a b/c"
            // becomes "a+b%2Fc". The body is the empty string for this GET.
            response = MASSLClientUtils.executeHTTP(this.poolingConnManager,
                    this.pingfederateClientEndpoint + "/" + URLEncoder.encode(clientId, "UTF-8"),
                    "GET",
                    headers,
                    "",
                    this.allowedProtocols,
                    this.certificateObj,
                    this.isIgnoreSSLErrors,
                    CONNECTION_TIMEOUT, this.proxyHost, this.proxyPort, this.proxyScheme);

        } catch (IOException | CertificateException | NoSuchAlgorithmException | UnrecoverableKeyException | KeyStoreException | KeyManagementException e) {
            throw this.errorHelper.getError(PostStepResult.ABORT_OPERATION, LogSeverity.MILD_ERROR, CONNECTID_CLIENTMGT + "Unable to retrieve clients from clients endpoint - " + e.getMessage(), e);
        }

        // Both 400 and 404 are treated as "client not found", so an id PingFederate rejects as
        // malformed also leads to a POST attempt.
        if (response.getStatusCode() == HttpStatus.SC_BAD_REQUEST || response.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
            return null;
        }

        // Any other non-2xx status, such as 401 from bad credentials, aborts with the status and
        // response body in the message.
        if (response.getStatusCode() < 200 || response.getStatusCode() > 299) {
            throw this.errorHelper.getError(PostStepResult.ABORT_OPERATION, LogSeverity.MILD_ERROR,
                    String.format("%sError calling PingFederate clients endpoint. httpstatus=%s, httpresponsebody: %s", CONNECTID_CLIENTMGT,
                            response.getStatusCode(), response.getResponseBody()), null);
        }
        return convertResponseToJSON(clientId, response);

    }

    /**
     * Parses the response body in the parser's permissive mode and reports a ParseException as an
     * abort naming the client id and status.
     */
    private JSONObject convertResponseToJSON(final String clientId, final HttpResponseObj response) throws EndpointException {
        JSONParser jsonParser = new JSONParser(JSONParser.DEFAULT_PERMISSIVE_MODE);
        try {
            return (JSONObject) jsonParser.parse(response.getResponseBody());
        } catch (ParseException e) {
            throw this.errorHelper.getError(PostStepResult.ABORT_OPERATION, LogSeverity.MILD_ERROR,
                    String.format("%sError parsing PingFederate client=%s. httpstatus=%s, httpresponsebody: %s", CONNECTID_CLIENTMGT,
                            clientId, response.getStatusCode(), response.getResponseBody()), e);
        }
    }

    /**
     * Maps the statement, optionally drops a disabled new client, then sends the payload as the
     * request body. Any non-2xx status aborts with the request body in the message.
     */
    private void callPingFederateClientEndpoint(final JSONObject softwareStatementJSON, final String method) throws EndpointException {

        JSONObject pingfederatePayload = this.pingfedMapper.getMappedPingFederatePayload(softwareStatementJSON);

        // The statement's client_id is only used in the log message when a POST is dropped.
        if(!validatePOST(pingfederatePayload, method, softwareStatementJSON.getAsString("client_id"))) {
            return;
        }

        String pingfederatePayloadString = pingfederatePayload.toJSONString();
        // The full payload is logged at DEBUG, including every mapped client field.
        this.serverContext.logMessage(LogSeverity.DEBUG, CONNECTID_CLIENTMGT + "PingFederate Payload: " + pingfederatePayloadString);

        final Map<String, String> headers = new ConcurrentHashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        headers.put("X-XSRF-Header",  "PingFederate");
        headers.put("Authorization","Basic " + this.pingfederateClientEndpointAuthzB64);

        HttpResponseObj response;
        try {
            // Sent to the base endpoint with no id in the path; the method alone selects create
            // (POST) or replace (PUT).
            response = MASSLClientUtils.executeHTTP(this.poolingConnManager,
                    this.pingfederateClientEndpoint,
                    method,
                    headers,
                    pingfederatePayloadString,
                    this.allowedProtocols,
                    this.certificateObj,
                    this.isIgnoreSSLErrors,
                    CONNECTION_TIMEOUT, this.proxyHost, this.proxyPort, this.proxyScheme);

        } catch (IOException | CertificateException | NoSuchAlgorithmException | UnrecoverableKeyException | KeyStoreException | KeyManagementException e) {
            throw this.errorHelper.getError(PostStepResult.ABORT_OPERATION, LogSeverity.MILD_ERROR, CONNECTID_CLIENTMGT + "Unable to retrieve clients from clients endpoint - " + e.getMessage(), e);
        }

        if (response.getStatusCode() < 200 || response.getStatusCode() > 299) {
            throw this.errorHelper.getError(PostStepResult.ABORT_OPERATION, LogSeverity.MILD_ERROR,
                    String.format("%sError calling PingFederate clients endpoint. httpstatus=%s, httpresponsebody: %s, httprequestbody: %s", CONNECTID_CLIENTMGT,
                            response.getStatusCode(), response.getResponseBody(), pingfederatePayloadString), null);
        }
    }

    /**
     * Only POST is checked: it reads the first element of the payload's "client" list and returns
     * false when its "enabled" value is "false" in any case. For PUT it always returns true, so an
     * existing client is updated even when the mapped client is disabled.
     */
    private boolean validatePOST(JSONObject pingfederatePayload, String method, String clientId) throws EndpointException {
        if ("POST".equalsIgnoreCase(method)) {
            // Expects the mapper's payload to hold a non-empty "client" list whose first element
            // is a JSON object.
            ArrayList clientArr = (ArrayList) pingfederatePayload.get("client");
            JSONObject clientObj = (JSONObject) clientArr.get(0);
            if ("false".equalsIgnoreCase(clientObj.getAsString("enabled"))) {
                this.serverContext.logMessage(LogSeverity.DEBUG, CONNECTID_CLIENTMGT + "Not creating client because it isn't enabled: " + clientId);
                return false;
            }
        }

        return true;
    }

    /**
     * Returns true (send the PUT) unless the existing client has an extendedParams.entry item
     * keyed register_last_updated whose value's "elements" string equals the statement's
     * last_updated. For example, elements "X" and last_updated "X" give false, while "X" and "Y",
     * or no such item at all, give true.
     */
    private boolean hasModified(final JSONObject softwareStatementJSON,final JSONObject existingClient) {

        if (!existingClient.containsKey("extendedParams")) {
            return true;
        }
        JSONObject extendedParams = (JSONObject) existingClient.get("extendedParams");
        if (!extendedParams.containsKey("entry")) {
            return true;
        }
        JSONArray extendedParamsEntries = (JSONArray) extendedParams.get("entry");
        for (Object entryObj : extendedParamsEntries) {
            JSONObject entry = (JSONObject) entryObj;
            // Entries with other keys are skipped. Only the first register_last_updated entry
            // decides: a match returns false and a mismatch breaks out to return true.
            if (!"register_last_updated".equals(entry.getAsString("key"))) {
                continue;
            }
            JSONObject valueObject = (JSONObject) entry.get("value");

            String registerLastUpdated = softwareStatementJSON.getAsString("last_updated");
            // When the statement has no last_updated, registerLastUpdated is null, equals is false
            // and the client counts as modified.
            if (valueObject.getAsString("elements").equals(registerLastUpdated)) {
                return false;
            } else {
                break;
            }
        }
        return true;
    }

    /**
     * Parses the first value of pf-oauth-client-software-statement as JSON in permissive mode. A
     * missing attribute, an attribute without values, or unparsable text each throw an
     * ABORT_OPERATION error.
     */
    private JSONObject getSoftwareStatement(final Entry entry) throws EndpointException {

        Attribute softwareStatementAttribute = entry.getAttribute("pf-oauth-client-software-statement");
        if(softwareStatementAttribute != null && softwareStatementAttribute.hasValue()) {
            String softwareStatementValue = softwareStatementAttribute.getValue();
            this.serverContext.logMessage(LogSeverity.DEBUG, CONNECTID_CLIENTMGT + "Software Statement: " + softwareStatementValue);
            try {
                JSONParser jsonParser = new JSONParser(JSONParser.DEFAULT_PERMISSIVE_MODE);
                return (JSONObject) jsonParser.parse(softwareStatementValue);
            } catch (ParseException e) {
                throw this.errorHelper.getError(PostStepResult.ABORT_OPERATION, LogSeverity.MILD_ERROR,
                        "Unable to decode JSON value for software statement: " + softwareStatementValue, e);
            }
        }
        // Reached only when the attribute is absent or has no value, since the parse branch either
        // returns or throws.
        throw this.errorHelper.getError(PostStepResult.ABORT_OPERATION, LogSeverity.MILD_ERROR,
                "Expected pf-oauth-client-software-statement value, but it was missing. Please check pipe and class configuration.");
    }
}
