/*
 * Acts as a sync destination that turns a consent entry's tokenMgtStatus change to "revoked" into
 * an HTTP POST to the data holder's arrangement endpoint. initializeSyncDestination reads key and
 * trust store settings into a CertificateObject, opens an LDAP connection pool to a named external
 * server, and sizes a pooled HTTP connection manager. These objects stay in fields and are shared
 * by every later modifyEntry call, so initialization must complete first. For each modify, the
 * status transition is read from the change log entry, the data holder entry is found by an LDAP
 * search, a client authentication JWT is built from its attributes, and a form request is sent
 * with the configured client certificate. createEntry and deleteEntry do nothing, and fetchEntry
 * hands back the mapped entry unchanged.
 */
package com.teltatec.ps.cdr.data.in.pds;

import com.teltatec.ps.cdr.data.in.pds.utilities.CertificateObject;
import com.teltatec.ps.connectid.pds.utilities.HttpResponseObj;
import com.teltatec.ps.cdr.data.in.pds.utilities.JwtUtils;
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
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPConnectionPool;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.unboundidds.ChangeLogEntryAttributeExceededMaxValuesException;
import com.unboundid.util.StaticUtils;
import com.unboundid.util.args.ArgumentException;
import com.unboundid.util.args.ArgumentParser;
import com.unboundid.util.args.FileArgument;
import com.unboundid.util.args.StringArgument;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpStatus;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jose4j.lang.JoseException;

public class RevokeDataHolderConsentSyncDest extends SyncDestination
{
    // Default locations for keystore and truststore
    private static final String  DEFAULT_MTLS_KEYSTORE_LOCATION = "/opt/out/instance/config/keystore";
    /**
     * These paths are only passed as value placeholders to the argument constructors, not as
     * defaults, so an absent option reads back as null rather than as one of these paths.
     */
    private static final String  DEFAULT_MTLS_KEYSTORE_PASSWORD_FILE = "/opt/out/instance/config/keystore.pin";
    private static final String  DEFAULT_TLS_TRUSTSTORE_LOCATION = "/opt/out/instance/config/truststore";
    private static final String  DEFAULT_TLS_TRUSTSTORE_PASSWORD_FILE = "/opt/out/instance/config/truststore.pin";

    // Sync destination argument names
    private static final String CONFIG_MTLS_KEYSTORE_CA_LOCATION = "mtls-keystore-ca-location";
    /**
     * Long names of the configuration arguments; initializeSyncDestination looks each one up by
     * the same constant.
     */
    private static final String CONFIG_MTLS_KEYSTORE_PASSWORD_FILE = "mtls-keystore-password-file";
    private static final String CONFIG_MTLS_KEYSTORE_LOCATION = "mtls-keystore-location";
    private static final String CONFIG_MTLS_KEYSTORE_ALIAS = "mtls-keystore-alias";
    private static final String CONFIG_TLS_TRUSTSTORE_PASSWORD_FILE = "tls-truststore-password-file";
    private static final String CONFIG_TLS_TRUSTSTORE_LOCATION = "tls-truststore-location";
    private static final String CONFIG_IGNORE_SSL_ERRORS = "ignore-ssl-errors";
    private static final String CONFIG_PINGDIRECTORY_EXTERNALSERVER_NAME = "pingdirectory-external-server-id";
    private static final String CONFIG_BASE_DN = "adr-base-dn";

    private static final String DEFAULT_PINGDIRECTORY_EXTERNALSERVER =  "pingdirectory";
    private static final String DEFAULT_BASE_DN =  "ou=adr-software,o=appintegrations";

    /**
     * A software id and issuer pair must match exactly one data holder entry; more than this count
     * aborts the operation.
     */
    private static final int EXPECTED_ENTRIES_MAX_SIZE = 1;

    /**
     * Created with the instance but only sized in initializeSyncDestination; it is reused for
     * every revocation request, so connections stay pooled between changes.
     */
    private final PoolingHttpClientConnectionManager poolingConnManager = new PoolingHttpClientConnectionManager();

    private SyncServerContext             serverContext;
    private CertificateObject certificateObj;

    // Outbound keepalive connection concurrency
    private static final int INITIAL_CONNECTIONS = 5;
    /**
     * Both limits serve two pools: INITIAL_CONNECTIONS is the LDAP pool's starting size and the
     * HTTP per-route maximum, and MAX_CONNECTIONS is the LDAP pool's maximum and the HTTP total
     * maximum.
     */
    private static final int MAX_CONNECTIONS = 20;

    // Outbound connection/socket timeout
    private static final int CONNECTION_TIMEOUT = 10000;

    /**
     * Set once during initialization and used by getDataHolderEntry for every search.
     */
    private LDAPConnectionPool ldapConnection;
    /**
     * True only when the ignore option's value is "true" in any letter case.
     */
    private boolean isIgnoreSSLErrors;
    /**
     * Final and filled in the constructor, so the list passed to each HTTP call is fixed for the
     * life of the instance.
     */
    private final String[] allowedProtocols;
    /**
     * Search base for data holder lookups, taken from a required argument, so it is set after
     * initialization.
     */
    private String adrHomeBaseDN;

    public RevokeDataHolderConsentSyncDest() {
        // Security.addProvider returns -1 and changes nothing when a provider of the same name is
        // already installed, so building several instances does not register it twice.
        Security.addProvider(new BouncyCastleProvider());
         // Client certificate allowed TLS protocol list definition
        this.allowedProtocols = new String[1];
        // Only this single protocol is offered to the HTTP client on each call.
        this.allowedProtocols[0] = "TLSv1.2";
    }

    @Override
    public void defineConfigArguments(final ArgumentParser parser) throws ArgumentException {

        // Of these arguments only the external server id and the base DN are required. The two
        // FileArgument options make the parser reject a path that does not exist or is a
        // directory.
        try
        {
            // MTLS KeyStore root CA Location
            parser.addArgument(
                    new StringArgument(
                            's',  // short identifier
                            CONFIG_MTLS_KEYSTORE_CA_LOCATION,  // long identifier
                            false,  // required
                            1,  // max occurrences
                            "/opt/staging/cert/public.cer",  // placeholder
                            "CA root file location used for MTLS."));  // description

            // MTLS KeyStore password file
            parser.addArgument(
                    new StringArgument(
                            'p',  // short identifier
                            CONFIG_MTLS_KEYSTORE_PASSWORD_FILE,  // long identifier
                            false,  // required
                            1,  // max occurrences
                            DEFAULT_MTLS_KEYSTORE_PASSWORD_FILE,  // placeholder
                            "JKS keystore password file used for MTLS."));  // description

            // MTLS KeyStore location
            parser.addArgument(
                    new StringArgument(
                            'k',  // short identifier
                            CONFIG_MTLS_KEYSTORE_LOCATION,  // long identifier
                            false,  // required
                            1,  // max occurrences
                            DEFAULT_MTLS_KEYSTORE_LOCATION,  // placeholder
                            "JKS keystore file location used for MTLS."));  // description

            // MTLS KeyStore alias
            parser.addArgument(
                    new StringArgument(
                            'a',  // short identifier
                            CONFIG_MTLS_KEYSTORE_ALIAS,  // long identifier
                            false,  // required
                            1,  // max occurrences
                            "<alias>",  // placeholder
                            "JKS keystore certificate alias."));  // description

            // TLS TrustStore pin file
            parser.addArgument(
                    new FileArgument(
                            'u',  // short identifier
                            CONFIG_TLS_TRUSTSTORE_PASSWORD_FILE,  // long identifier
                            false,  // required
                            1,  // max occurrences
                            DEFAULT_TLS_TRUSTSTORE_PASSWORD_FILE,  // placeholder
                            "JKS truststore password file used for MTLS.",  // description
                            true,  // file must exist
                            true,  // parent directory must exist
                            true,  // must be a file
                            false));  // must not be a directory

            // TLS TrustStore jks location
            parser.addArgument(
                    new FileArgument(
                            't',  // short identifier
                            CONFIG_TLS_TRUSTSTORE_LOCATION,  // long identifier
                            false,  // required
                            1,  // max occurrences
                            DEFAULT_TLS_TRUSTSTORE_LOCATION,  // placeholder
                            "JKS truststore file location used for MTLS.",  // description
                            true,  // file must exist
                            true,  // parent directory must exist
                            true,  // must be a file
                            false));  // must not be a directory

            // Ignore SSL Errors
            parser.addArgument(
                    new StringArgument(
                            'i',  // short identifier
                            CONFIG_IGNORE_SSL_ERRORS,  // long identifier
                            false,  // required
                            1,  // max occurrences
                            "false",  // placeholder
                            "Ignore SSL errors."));  // description

            // PingDirectory connection name
            parser.addArgument(
                    new StringArgument(
                            'd',  // short identifier
                            CONFIG_PINGDIRECTORY_EXTERNALSERVER_NAME,  // long identifier
                            true,  // required
                            1,  // max occurrences
                            DEFAULT_PINGDIRECTORY_EXTERNALSERVER,  // placeholder
                            "PingDirectory external server ID."));  // description

            // Base DN for Data In data
            parser.addArgument(
                    new StringArgument(
                            'b',  // short identifier
                            CONFIG_BASE_DN,  // long identifier
                            true,  // required
                            1,  // max occurrences
                            DEFAULT_BASE_DN,  // placeholder value
                            "Base DN of Data In data"));  // description
        }
        catch (final ArgumentException e)
        {
            // serverContext is not set before initializeSyncDestination: the server reports the failure.
            throw e;
        }

    }

    /**
     * Steps run in a fixed order: the server context is stored before anything can log, since
     * getPIN and the catch blocks use it. The certificate settings are built next, then the LDAP
     * pool, then the HTTP manager limits.
     */
    @Override
    public void initializeSyncDestination(final SyncServerContext serverContext,
                          final SyncDestinationConfig config,
                          final ArgumentParser parser)
            throws EndpointException
    {
        super.initializeSyncDestination(serverContext, config, parser);

        this.serverContext=serverContext;

        // Get Keystore CA file location
        final StringArgument caLocationArg = (StringArgument) parser.getNamedArgument(CONFIG_MTLS_KEYSTORE_CA_LOCATION);
        // Optional with no default, so this may be null; it is passed through to CertificateObject
        // as is.
        final String keystoreRootCAFileLocation = caLocationArg.getValue();

        // Get Keystore optional location
        final StringArgument keystoreLocationArg = (StringArgument) parser.getNamedArgument(CONFIG_MTLS_KEYSTORE_LOCATION);
        final String keystoreFileLocation = keystoreLocationArg.getValue();
        // Stays null when no keystore location is given, when the password file cannot be read, or
        // when it is empty after the trailing line break is removed.
        char[] keystorePassword = null;

        // The password file is consulted only when a keystore location is set; a password file
        // given on its own is ignored.
        if (null != keystoreFileLocation && !keystoreFileLocation.isEmpty()) {

            // KeyStore password file path
            final StringArgument keystorePasswordFileArg = (StringArgument) parser.getNamedArgument(CONFIG_MTLS_KEYSTORE_PASSWORD_FILE);
            // Also optional without a default; a null here makes Path.of throw
            // NullPointerException, which the IOException catch does not handle.
            final String keystorePasswordFile = keystorePasswordFileArg.getValue();

            try {
                // The file content is the password, less the line ending that ends a pin file.
                final String keystorePasswordString = Files.readString(Path.of(keystorePasswordFile)).replaceFirst("\\R\\z", "");
                if (null != keystorePasswordString && !keystorePasswordString.isEmpty()) {
                    keystorePassword = keystorePasswordString.toCharArray();
                }
            } catch (IOException e) {
                // A read failure is only logged, and initialization goes on with a null keystore
                // password.
                serverContext.debugError("Unable to read keystorePasswordFile");
            }
        }
        // Truststore file location
        final FileArgument trustStorePath = parser.getFileArgument(CONFIG_TLS_TRUSTSTORE_LOCATION);

        final FileArgument trustStorePIN = parser.getFileArgument(CONFIG_TLS_TRUSTSTORE_PASSWORD_FILE);

        // Null when the option is absent; otherwise the parser has already checked that the file
        // exists.
        final String trustStorePathStr = trustStorePath.isPresent() ? trustStorePath.getValue().getAbsolutePath() : null;

        // Get keystore Alias
        final StringArgument keystoreAlias = (StringArgument) parser.getNamedArgument(CONFIG_MTLS_KEYSTORE_ALIAS);

        // The truststore PIN comes from getPIN and may be null. The store type is always JKS for
        // both stores.
        certificateObj = new CertificateObject(keystoreFileLocation, keystoreRootCAFileLocation, keystorePassword, keystoreAlias.getValue(), trustStorePathStr, getPIN(trustStorePIN), "JKS");

        // Get ignore SSL errors setting
        final StringArgument ignoreSslArg = (StringArgument) parser.getNamedArgument(CONFIG_IGNORE_SSL_ERRORS);
        // Any other value, including "yes" or an absent option, leaves the flag false.
        isIgnoreSSLErrors  = (null != ignoreSslArg && null != ignoreSslArg.getValue() && ignoreSslArg.getValue().equalsIgnoreCase("true"));

        // Get Data In tree base DN
        final StringArgument baseDnArg = (StringArgument) parser.getNamedArgument(CONFIG_BASE_DN);
        // Required argument, so the parser guarantees a value here.
        adrHomeBaseDN = baseDnArg.getValue();

        // Get PingDirectory external server object name
        final StringArgument externalServerArg = (StringArgument) parser.getNamedArgument(CONFIG_PINGDIRECTORY_EXTERNALSERVER_NAME);
        final String ldapExternalServerCfgObjectName = externalServerArg.getValue();

        // Connect and response timeouts are both 10000 ms. A request that times out is abandoned,
        // and keepalive holds idle pooled connections open.
        final LDAPConnectionOptions connectionOptions = new LDAPConnectionOptions();
        connectionOptions.setAbandonOnTimeout(true);
        connectionOptions.setConnectTimeoutMillis(CONNECTION_TIMEOUT);
        connectionOptions.setResponseTimeoutMillis(CONNECTION_TIMEOUT);
        connectionOptions.setUseKeepAlive(true);
        try {
            // A connection failure is logged and fails initialization.
            ldapConnection = this.serverContext.getLDAPExternalServerConnectionPool(
                    ldapExternalServerCfgObjectName,
                    connectionOptions,
                    INITIAL_CONNECTIONS, MAX_CONNECTIONS, true);
        } catch (LDAPException e) {
            // Logged at fatal severity before throwing; ABORT_OPERATION fails initialization
            // instead of running without a directory connection.
            this.serverContext.logMessage(LogSeverity.FATAL_ERROR, String.format("Unable to connect to external server: %s", ldapExternalServerCfgObjectName));
            throw new EndpointException(PostStepResult.ABORT_OPERATION, String.format("Unable to connect to external server: %s", ldapExternalServerCfgObjectName), e);
        }

        // Setup connection manager
        poolingConnManager.setValidateAfterInactivity(CONNECTION_TIMEOUT);
        poolingConnManager.setDefaultMaxPerRoute(INITIAL_CONNECTIONS);
        poolingConnManager.setMaxTotal(MAX_CONNECTIONS);

    }

    @Override
    public String getCurrentEndpointURL() {
        // Fixed label; no single remote URL applies because each change can go to a different data
        // holder endpoint.
        return "Sync:RevokeDataHolderConsentSyncDest";
    }

    /**
     * Fetch the original destination entry mapped from the source entry.
     */
    @Override
    public List<Entry> fetchEntry(final Entry destEntryMappedFromSrc, final SyncOperation operation) {
        // No destination read is made: the mapped source entry is returned as the single current
        // entry.
        final List<Entry> returnList = new ArrayList<Entry>();
        returnList.add(destEntryMappedFromSrc);
        return returnList;
    }

    /**
     * No-op; creating entries is not supported.
     */
    @Override
    public void createEntry(final Entry entryToCreate, final SyncOperation operation)
            throws EndpointException {}

    /**
     * Only a change of tokenMgtStatus from a non-empty value to "revoked" triggers a request; all
     * other modifies return quietly. Missing attributes and failed searches abort the operation,
     * while transport errors and non-204 replies ask for a limited retry.
     */
    @Override
    public void modifyEntry(final Entry entryToModify, final List<Modification> listModsToApply,
                            final SyncOperation operation) throws EndpointException {
        // Ignore changes that aren't specific to a consent revocation
        String oldStatus;
        String newStatus;
        try {
            // Before and after values come from the change log entry, not from entryToModify,
            // which carries only the mapped current state.
            final Attribute oldAttribute = operation.getUnboundIDChangeLogEntry().getAttributeBeforeChange("tokenMgtStatus");
            final Attribute newAttribute = operation.getUnboundIDChangeLogEntry().getAttributeAfterChange("tokenMgtStatus");
            // Attribute.getValue returns the first value, so a multi-valued status is judged by
            // that value alone.
            oldStatus = oldAttribute == null ? null : oldAttribute.getValue();
            newStatus = newAttribute == null ? null : newAttribute.getValue();
            serverContext.logMessage(LogSeverity.DEBUG, String.format("RevokeDataHolderConsentSyncDest: Status: dn:%s oldStatus=%s, newStatus=%s", entryToModify.getDN(), oldStatus, newStatus));
            // if consent records are revoked, revoke them at the data holder too
            if (null == oldStatus || null == newStatus || (oldStatus.equals("")) || !newStatus.equals("revoked") || oldStatus.equals(newStatus))
            {
                // For example, "active" to "revoked" passes on, but "revoked" to "revoked", "" to
                // "revoked", "active" to "suspended", or a change where either value is missing
                // lands here.
                serverContext.logMessage(LogSeverity.DEBUG, String.format("RevokeDataHolderConsentSyncDest: Revoking skipped: dn:%s oldStatus=%s, newStatus=%s", entryToModify.getDN(), oldStatus, newStatus));
                return;
            }
        } catch (ChangeLogEntryAttributeExceededMaxValuesException e) {
            // Raised when the change log did not record every value of the attribute, so the
            // transition cannot be judged and the change is aborted.
            throw new EndpointException(PostStepResult.ABORT_OPERATION, "Unable to receive old and new consent state", e);
        }

        // Each lookup throws ABORT_OPERATION if the attribute is missing or empty, so every value
        // used below is non-null and non-empty.
        String tokenMgtInstanceDataHolder = getStringValue(entryToModify, "tokenMgtInstanceDataHolder");
        String tokenMgtInstanceSoftwareId = getStringValue(entryToModify, "tokenMgtInstanceSoftwareId");

        // search for the data holder by software id and issuer
        SearchResultEntry dataHolderEntry = getDataHolderEntry(tokenMgtInstanceSoftwareId, tokenMgtInstanceDataHolder);

        // retrieve the information
        String tokenMgtDataHolderClientAssertionJWK = getStringValue(dataHolderEntry, "tokenMgtDataHolderClientAssertionJWK");
        String tokenMgtDataHolderClientId = getStringValue(dataHolderEntry, "tokenMgtDataHolderClientId");

        // Create and sign the client authentication JWT
        String clientAuthenticationJWT;
        try {
            // Takes the client id, the data holder issuer as stored on the consent entry, and the
            // JWK from the data holder entry; a signing failure aborts rather than retries.
            clientAuthenticationJWT = JwtUtils.getClientJWTAuthentication(tokenMgtDataHolderClientId, tokenMgtInstanceDataHolder, tokenMgtDataHolderClientAssertionJWK);
        } catch (JoseException e) {
            throw new EndpointException(PostStepResult.ABORT_OPERATION, "Unable to generate client authentication JWT", e);
        }

        String tokenMgtDataHolderCDRArrangementEndpoint = getStringValue(dataHolderEntry, "tokenMgtDataHolderCDRArrangementEndpoint");
        String tokenMgtDataHolderLocalBaseUri = getStringValue(dataHolderEntry, "tokenMgtDataHolderLocalBaseUri");
        String tokenMgtInstanceCDRArrangementId = getStringValue(entryToModify, "tokenMgtInstanceCDRArrangementId");

        // perform HTTP POST with headers and form body
        Map<String, String> headers = new ConcurrentHashMap<String, String>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        Map<String, String> params = new ConcurrentHashMap<String, String>();
        params.put("cdr_arrangement_id", tokenMgtInstanceCDRArrangementId);
        // Standard OAuth type name marking client_assertion as a JWT bearer assertion.
        params.put("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer");
        params.put("client_assertion", clientAuthenticationJWT);

        // Get endpoint to use, local or public
        String endpoint = tokenMgtDataHolderCDRArrangementEndpoint;
        if (null != tokenMgtDataHolderLocalBaseUri && !tokenMgtDataHolderLocalBaseUri.isEmpty()) {
            // indexOf('/', 8) starts just past an https scheme and its two slashes, so it finds
            // the slash that ends the host. The public path from that slash onward is appended to
            // the local base URI, replacing only the scheme and host.
            endpoint = tokenMgtDataHolderLocalBaseUri + tokenMgtDataHolderCDRArrangementEndpoint.substring(tokenMgtDataHolderCDRArrangementEndpoint.indexOf('/',8));
            serverContext.logMessage(LogSeverity.DEBUG, String.format("RevokeDataHolderConsentSyncDest: Calling endpoint=%s", endpoint));
        }

        HttpResponseObj response;
        try {
            // The shared connection manager, protocol list, certificate settings, ignore flag and
            // timeout all come from fields set during initialization.
            response = MASSLClientUtils.executeHTTP(
                    poolingConnManager, endpoint, "POST", headers,
                    params, allowedProtocols, certificateObj,
                    isIgnoreSSLErrors, CONNECTION_TIMEOUT);
        } catch (IOException | CertificateException | NoSuchAlgorithmException
                | UnrecoverableKeyException | KeyStoreException | KeyManagementException e) {
            // Network, key store and TLS setup failures are treated as transient and retried a
            // limited number of times.
            throw new EndpointException(PostStepResult.RETRY_OPERATION_LIMITED, "Unable to revoke arrangement: " + tokenMgtInstanceCDRArrangementId, e);
        }

        // Only 204 counts as success; any other status, including 200, is retried the same limited
        // number of times.
        if (response.getStatusCode() != HttpStatus.SC_NO_CONTENT){
            throw new EndpointException(PostStepResult.RETRY_OPERATION_LIMITED, "Unexpected status: " + response.getStatusCode());
        }

        // Logged only after a 204, so this line marks a confirmed revocation.
        serverContext.logMessage(LogSeverity.DEBUG, String.format("RevokeDataHolderConsentSyncDest: Revoked:cdr_arrangement_id=%s", tokenMgtInstanceCDRArrangementId));
    }

    /**
     * Builds an AND filter on the aux object class, the software id and the ou. Filter.encodeValue
     * escapes characters such as * ( ) and backslash, so the values cannot change the filter's
     * structure. The EndpointExceptions thrown for zero or several matches pass the LDAPException
     * catch untouched and abort. Only a failed search is retried.
     */
    private  SearchResultEntry getDataHolderEntry(String tokenMgtInstanceSoftwareId, String tokenMgtInstanceDataHolder) throws EndpointException {
        String ldapFilter = String.format("(&(objectClass=tokenMgtDataHolderAux)(tokenMgtDataHolderSoftwareId=%s)(ou=%s))", Filter.encodeValue(tokenMgtInstanceSoftwareId), Filter.encodeValue(tokenMgtInstanceDataHolder));
        serverContext.logMessage(LogSeverity.DEBUG, String.format("RevokeDataHolderConsentSyncDest: LDAP filter for token revocation: %s", ldapFilter));
        try {
            // Subtree search under the configured base DN, returning only the four attributes
            // modifyEntry reads from the result.
            SearchResult searchResult = ldapConnection.search(adrHomeBaseDN,
                    SearchScope.SUB,
                    ldapFilter,
                    "tokenMgtDataHolderClientAssertionJWK",
                    "tokenMgtDataHolderCDRArrangementEndpoint",
                    "tokenMgtDataHolderClientId",
                    "tokenMgtDataHolderLocalBaseUri");
            // With one match the result is returned; zero or two or more matches are rejected
            // first.
            List<SearchResultEntry> entries = searchResult.getSearchEntries();
            if (entries.isEmpty()) {
                throw new EndpointException(PostStepResult.ABORT_OPERATION, String.format("Data holder search with software_id=%s and issuer=%s yielded no results", tokenMgtInstanceSoftwareId, tokenMgtInstanceDataHolder));
            }
            if (entries.size() > EXPECTED_ENTRIES_MAX_SIZE) {
                throw new EndpointException(PostStepResult.ABORT_OPERATION, String.format("Data holder search with software_id=%s and issuer=%s yielded too many results", tokenMgtInstanceSoftwareId, tokenMgtInstanceDataHolder));
            }
            // return the first one
            return entries.get(0);
        } catch (LDAPException e) {
            // A directory error may be transient, so the change is retried a limited number of
            // times rather than aborted.
            throw new EndpointException(PostStepResult.RETRY_OPERATION_LIMITED, "Issue searching for client record. Retrying...", e);
        }
    }

    /**
     * Returns the attribute's first value. A missing attribute, a null value or an empty string
     * throws ABORT_OPERATION with no message, after a debug log naming the entry DN and attribute.
     */
    private String getStringValue(Entry entry, String attrName) throws EndpointException {
        if (!entry.hasAttribute(attrName) || null == entry.getAttributeValue(attrName) || entry.getAttributeValue(attrName).isEmpty()) {
            serverContext.logMessage(LogSeverity.DEBUG, String.format("RevokeDataHolderConsentSyncDest: Could not retrieve value from object: %s attribute: %s", entry.getDN(), attrName));
            throw new EndpointException(PostStepResult.ABORT_OPERATION);
        }
        return entry.getAttributeValue(attrName);
    }

    /**
     * Removing a consent entry sends nothing to the data holder; only the status change handled in
     * modifyEntry does.
     */
    @Override
    public void deleteEntry(final Entry entryToDelete, final SyncOperation operation)
            throws EndpointException
    {
        // No-op; deletes are not synced.
    }

    @Override
    public String getExtensionName() {
        // Name under which the server lists this extension.
        return "RevokeDataHolderConsentSyncDest";
    }

    @Override
    public String[] getExtensionDescription() {
        return new String[] { "Revoke data holder consent records" };
    }


    /**
     * Returns null when the option is absent, the file cannot be read, or it does not hold exactly
     * one non-blank line. Each failure is only logged, so initialization goes on with a null
     * truststore PIN.
     */
    private char[] getPIN(final FileArgument trustStorePINPathArg) {
        char[] pin = null;

        if (trustStorePINPathArg.isPresent()) {
            // Resolved only for the log messages below; the lines themselves are read through the
            // argument.
            String pinPath = trustStorePINPathArg.getValue().getAbsolutePath();
            List<String> pinLines;
            try {
                // Blank lines are dropped first, so a file holding the PIN plus a trailing empty
                // line still counts as one line.
                pinLines = trustStorePINPathArg.getNonBlankFileLines();
            } catch (IOException e) {
                serverContext.debugCaught(e);
                serverContext.debugError("TokenMgt: Unable to read the contents of the PIN file " + pinPath +
                        ":  " + StaticUtils.getExceptionMessage(e));
                return pin;
            }

            // For example, a file with the PIN on one line and a comment on a second gives two
            // lines and yields null.
            boolean hasWrongLineCount = (1 != pinLines.size());
            if (hasWrongLineCount) {
                serverContext.debugError(
                        "TokenMgt: The key store PIN file " + pinPath + " does not have exactly one line.");
                return pin;
            }
            // The whole non-blank line becomes the PIN, including any spaces inside it.
            pin = pinLines.get(0).toCharArray();
        }

        return pin;
    }

}
