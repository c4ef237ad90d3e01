/*
 * Polls on a schedule to keep one directory entry filled with JSON fetched from the CDR Register.
 * On each poll, getNextBatchOfChanges asks timeToUpdate, which reads the entry's nextUpdate value
 * through the LDAP pool. If that time has passed or cannot be read, the poll emits one MODIFY
 * change record for the endpoint DN. The sync engine then calls fetchEntry, which GETs the
 * register URL through the pooled HTTP connection manager. It builds an entry holding the JSON and
 * a new nextUpdate of now plus the cache lifetime. initializeSyncSource must run first, because
 * setConfig creates the LDAP pool that every poll reads. Startpoints and acknowledgements are only
 * logged, so the schedule's state lives in the stored nextUpdate value.
 */
package com.teltatec.ps.cdr.pds;

import com.teltatec.ps.cdr.pds.utils.CDRMetaDataCacheUtils;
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
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.util.args.ArgumentException;
import com.unboundid.util.args.ArgumentParser;
import com.unboundid.util.args.IntegerArgument;
import com.unboundid.util.args.StringArgument;

import java.io.Serializable;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * Retrieves data from the CDR Register, and caches it in PingDirectory.
 */
public final class MetaDataCacheRetrievalSyncSource
    extends SyncSource
{
 /* Common parameters */
 private SyncServerContext serverContext;
    
    /**
     * Path handed unchanged to CDRMetaDataCacheUtils.fetchFromCDRRegister on every fetch, together
     * with the keystore path and password below.
     */
    private String keystoreRootCAFileLocation;
    private static final String CONFIG_MTLS_KEYSTORE_CA_LOCATION = "mtls-keystore-ca-location";
    
    private String keystoreFileLocation;
    private static final String CONFIG_MTLS_KEYSTORE_LOCATION = "mtls-keystore-location";
    
    private String keystorePassword;
    private static final String CONFIG_MTLS_KEYSTORE_PASSWORD = "mtls-keystore-password";
    /**
     * Only a value equal to "true", ignoring case, turns this on; any other value or an absent
     * value leaves it off.
     */
    private static final String CONFIG_IGNORE_SSL_ERRORS = "ignore-ssl-errors";
    
    private String baseDN;
    private static final String CONFIG_BASE_DN = "base-dn";

    private String endpointObjectName;
    private static final String CONFIG_ENDPOINT_NAME = "endpoint-name";

    private String endpointClass;
    private static final String CONFIG_ENDPOINT_CLASS = "endpoint-class";

    private String cacheAttribute;
    private static final String CONFIG_CACHE_ATTRIBUTE = "cache-attribute-name";

    private String registerURL;
    private static final String CONFIG_REGISTER_URL = "register-endpoint-url";

    private String ldapServer;
    private static final String CONFIG_LDAP_SERVER = "ldap-server";

    /**
     * Seconds added to the current time in fetchEntry to produce the next nextUpdate value.
     */
    private int cacheLifetime;
    private static final String CONFIG_CACHE_LIFETIME = "cache-lifetime";
    private static final int DEFAULT_CACHE_LIFETIME = 180;
    
    // Connection-related parameters for both API clients and LDAP
    private PoolingHttpClientConnectionManager poolingConnManager = new PoolingHttpClientConnectionManager(); 
    /**
     * Initial size of the LDAP pool created in setConfig.
     */
    private int initialConnections = 5;
    /**
     * Caps both the LDAP pool and the HTTP pool's total connections.
     */
    private int maxConnections = 20;
    /**
     * Milliseconds used for LDAP connect and response timeouts, for the HTTP pool's
     * validate-after-inactivity interval, and as the timeout passed to each register fetch.
     */
    private int connectionTimeout = 10000; // 10 secs.
    /**
     * Stays null until setConfig runs, so getNextUpdateTime depends on initialization having
     * completed.
     */
    private LDAPConnectionPool ldapConnection;
    private boolean ignoreSSLErrors;
    
    // Allowed TLS protocol versions
    private String[] allowedProtocols = new String[1]; 
    
    // LDAP attribute used to store the NextUpdate time
    private static String nextUpdateAttribute = "nextUpdate";

    /**
     * Writes and reads nextUpdate as year, month, day, hour, minute and second digits, then
     * optional milliseconds, then the offset. In UTC the offset is printed as "Z". Because the
     * milliseconds are optional, parsing accepts values with or without them.
     */
    private static final DateTimeFormatter GENERALIZED_TIME_FORMATTER =
    DateTimeFormatter.ofPattern("uuuuMMddHHmmss[.SSS]X").withZone(ZoneId.of("UTC"));

    public MetaDataCacheRetrievalSyncSource() {
      allowedProtocols[0] = "TLSv1.2";
    }

    /**
     * {@inheritDoc}
     */
    @Override()
    public void defineConfigArguments(final ArgumentParser parser)
           throws
           ArgumentException
    {
   // Every argument is optional and may be given at most once. setConfig later looks each one up
   // by the same long-name constant.
   parser.addArgument(new StringArgument('s',  CONFIG_MTLS_KEYSTORE_CA_LOCATION,
     false, 1, "/opt/staging/cert/public.cer",
     "CA root file location used for MTLS."));
   parser.addArgument(new StringArgument('p',  CONFIG_MTLS_KEYSTORE_PASSWORD,
     false, 1, "",
     "PKCS12 keystore password used for MTLS."));
   parser.addArgument(new StringArgument('k', CONFIG_MTLS_KEYSTORE_LOCATION,
     false, 1, "/opt/staging/cert/network.p12",
     "PKCS12 keystore file location used for MTLS."));
   parser.addArgument(new StringArgument('i',  CONFIG_IGNORE_SSL_ERRORS,
     false, 1, "false", "Ignore SSL errors."));
   parser.addArgument(new StringArgument('b',  CONFIG_BASE_DN,
            			    false, 1, String.valueOf("ou=metadataCache,dc=data-holder,dc=com"),
            			    "DN of the OU used to cache the various endpoints"));
   parser.addArgument(new StringArgument('e', CONFIG_ENDPOINT_NAME,
            			    false, 1, String.valueOf("cn=GetDataRecipients"),
            			    "Object name to store CDR endpoint cache"));
   parser.addArgument(new StringArgument('c', CONFIG_ENDPOINT_CLASS,
             			    false, 1, String.valueOf("cachedEndpoint"),
             			    "LDAP classname associated with the endpoint CN"));
   parser.addArgument(new StringArgument('a', CONFIG_CACHE_ATTRIBUTE,
                			    false, 1, String.valueOf("cachedJSON"),
                			    "Attribute name in which JSON data will be cached"));
   parser.addArgument(new StringArgument('u', CONFIG_REGISTER_URL,
             			    false, 1, String.valueOf("http://mockregister.data-holder.local:6084/cdr-register/v2/banking/data-recipients"),
             			    "URL of the CDR Register endpoint that will be cached"));
    parser.addArgument(new StringArgument('d', CONFIG_LDAP_SERVER,
                        false, 1, "pingdirectory", "Name of the PingDirectory External Server as stored in this DataSync instance"));
    // The last constructor argument, 180, is the value used when no lifetime is configured; the
    // string before it only fills the value placeholder.
    parser.addArgument(new IntegerArgument('o', CONFIG_CACHE_LIFETIME,
                        false, 1, Integer.toString(DEFAULT_CACHE_LIFETIME), "How long this endpoint will be cached for (in seconds)", DEFAULT_CACHE_LIFETIME));
    }

    
    /**
     * {@inheritDoc}
     */
    @Override()
    public void initializeSyncSource(final SyncServerContext serverContext,
      final SyncSourceConfig config,
      final ArgumentParser parser)
    {
   serverContext.logMessage(LogSeverity.DEBUG,
     "METADATACACHE: Plugin initialization started");
   // The superclass is initialized first, then the context is kept for all later logging.
   super.initializeSyncSource(serverContext, config, parser);
    // Must be assigned before setConfig, which logs through this field on its first line and would
    // otherwise fail on a null reference.
    this.serverContext = serverContext;

   setConfig(parser); 
   serverContext.logMessage(LogSeverity.INFO,
     "METADATACACHE: Plugin initialization complete");
    }

    /**
     * sets various configuration settings coming from the CLI
     * @param parser contains CLI parameters
     */
    private void setConfig(final ArgumentParser parser) {
      serverContext.logMessage(LogSeverity.DEBUG,
        "METADATACACHE: Set configuration started");

      StringArgument caArgument = (StringArgument) parser.getNamedArgument(CONFIG_MTLS_KEYSTORE_CA_LOCATION);
      keystoreRootCAFileLocation = caArgument.getValue();

      StringArgument keystoreArgument = (StringArgument) parser.getNamedArgument(CONFIG_MTLS_KEYSTORE_LOCATION);
      keystoreFileLocation = keystoreArgument.getValue();

      StringArgument keystorePasswordArgument = (StringArgument) parser.getNamedArgument(CONFIG_MTLS_KEYSTORE_PASSWORD);
      keystorePassword = keystorePasswordArgument.getValue();

      StringArgument ignoreSslArgument = (StringArgument) parser.getNamedArgument(CONFIG_IGNORE_SSL_ERRORS);
      // Null checks on both the argument and its value mean a missing setting simply yields false.
      this.ignoreSSLErrors = ignoreSslArgument != null && ignoreSslArgument.getValue() != null && ignoreSslArgument.getValue().equalsIgnoreCase("true"); 

      StringArgument baseDnArgument = (StringArgument) parser.getNamedArgument(CONFIG_BASE_DN);
      baseDN = baseDnArgument.getValue();

      StringArgument endpointNameArgument = (StringArgument) parser.getNamedArgument(CONFIG_ENDPOINT_NAME);
      endpointObjectName = endpointNameArgument.getValue();

      StringArgument cacheAttributeArgument = (StringArgument) parser.getNamedArgument(CONFIG_CACHE_ATTRIBUTE);
      cacheAttribute = cacheAttributeArgument.getValue();

      StringArgument endpointClassArgument = (StringArgument) parser.getNamedArgument(CONFIG_ENDPOINT_CLASS);
      endpointClass = endpointClassArgument.getValue();

      StringArgument registerUrlArgument = (StringArgument) parser.getNamedArgument(CONFIG_REGISTER_URL);
      registerURL = registerUrlArgument.getValue();

      StringArgument ldapServerArgument = (StringArgument) parser.getNamedArgument(CONFIG_LDAP_SERVER);
      ldapServer = ldapServerArgument.getValue();

      IntegerArgument cacheLifetimeArgument = (IntegerArgument) parser.getNamedArgument(CONFIG_CACHE_LIFETIME);
      cacheLifetime = cacheLifetimeArgument.getValue();

      // Instantiate the connection pool for the LDAP server; we then retrieve them from the LDAPConnectionPool as we need them
      LDAPConnectionOptions connectionOptions = new LDAPConnectionOptions();
      // A request that exceeds the response timeout is abandoned on the server rather than left
      // running.
      connectionOptions.setAbandonOnTimeout(true);
      connectionOptions.setConnectTimeoutMillis(connectionTimeout);
      connectionOptions.setResponseTimeoutMillis(connectionTimeout);
      connectionOptions.setUseKeepAlive(true);
      try {
        // On failure the error is logged and initialization fails, since every poll reads the
        // directory.
        ldapConnection = serverContext.getLDAPExternalServerConnectionPool(ldapServer, connectionOptions, this.initialConnections, this.maxConnections, true);
      } catch (LDAPException e) {
        serverContext.logMessage(LogSeverity.FATAL_ERROR,
          String.format("METADATACACHE: Unable to connect to external server %s", ldapServer));
        // The checked exception is wrapped in an unchecked one because this method cannot declare
        // LDAPException, so initialization aborts.
        throw new LDAPRuntimeException(e);
      }
      serverContext.logMessage(LogSeverity.INFO,
        "METADATACACHE: Set configuration complete");

      // Set up the PoolingHttpClientConnectionManager for later retrieval of connections
      poolingConnManager.setValidateAfterInactivity(connectionTimeout);
      poolingConnManager.setDefaultMaxPerRoute(5);
      poolingConnManager.setMaxTotal(maxConnections);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override()
    public String getExtensionName()
    {
   return "CDR Register API Plugin";
    }
    
    /**
     * {@inheritDoc}
     */
    @Override()
    public String[] getExtensionDescription()
    {
   return new String[] {
        "CDR Register API Plugin",
     "Retrieves data from the CDR register, and caches it in PingDirectory.",
   };
    }

    /**
     * @return the URL of the currently configured endpoint
     */
    public String getCurrentEndpointURL() { return registerURL; }
    
    /**
     * This method will regularly check to see if the configured cache lifetime has passed. If so, a single
     * operation is initiated for updating the OU's cached JSON attribute.
     * 
     * {@inheritDoc}
     * @throws EndpointException 
     */
    @Override()
    public List<ChangeRecord> getNextBatchOfChanges(final int maxChanges,
      final AtomicLong numStillPending)
           throws
           EndpointException
    {
      serverContext.logMessage(LogSeverity.DEBUG,
        "METADATACACHE: getNextBatchOfChanges called");
      
      List<ChangeRecord> returnChangeRecords;
      // maxChanges only sizes the list; a poll returns at most one record whatever its value.
      returnChangeRecords = new ArrayList<ChangeRecord>(maxChanges);

      // We only ever want to initiate a single update operation at a time. If it's not been processed by the end of the batch, just bail out.
      if (numStillPending.intValue() > 0) {
        serverContext.logMessage(LogSeverity.DEBUG,
          String.format("METADATACACHE getNextBatchOfChanges(): There are still pending tasks=%d", numStillPending.intValue()));
        // An empty list means nothing to do this round; the pending operation finishes before
        // another is considered.
        return returnChangeRecords;
      }
      
      // Each poll that gets here performs an LDAP read through timeToUpdate.
      if (timeToUpdate()) { // we've been asked to update our cache
        serverContext.logMessage(LogSeverity.MILD_WARNING,
          "METADATACACHE getNextBatchOfChanges(): Cache expired or update forced; initiating update");
        // Builds the same DN that getNextUpdateTime reads. For example, "cn=GetDataRecipients" and
        // "ou=metadataCache,dc=data-holder,dc=com" give
        // "cn=GetDataRecipients,ou=metadataCache,dc=data-holder,dc=com".
        String targetDN = String.format("%s,%s",this.endpointObjectName, this.baseDN);
        ChangeRecord.Builder bldr = new ChangeRecord.Builder(ChangeType.MODIFY, targetDN);
        String changeAttributeNames[] = { this.cacheAttribute, MetaDataCacheRetrievalSyncSource.nextUpdateAttribute }; // We're modifying both our JSON attribute, and the nextUpdate time
        bldr.changedAttributes(changeAttributeNames);
        // The object class travels as a record property, and fetchEntry sets the same class on the
        // entry it builds.
        bldr.addProperty("objectClass", this.endpointClass); // set the objectClass
        bldr.changeTime(System.currentTimeMillis());
        
        ChangeRecord record = bldr.build();
        returnChangeRecords.add(record);
      }
      serverContext.logMessage(LogSeverity.DEBUG,
        String.format("METADATACACHE getNextBatchOfChanges(): returnChangeRecords: %s", returnChangeRecords));
      return returnChangeRecords;
    }

    /**
     * This method does the actual work of updating the OU's cachedJSON attribute.
     * 
     * {@inheritDoc}
     * @throws EndpointException 
     */
    @Override()
    public Entry fetchEntry(final SyncOperation operation)
           throws
           EndpointException
    {
      // Invoked by the sync engine for the record emitted by getNextBatchOfChanges. Its entry
      // carries the three attributes the destination should receive.
      serverContext.logMessage(LogSeverity.DEBUG,
        String.format("METADATACACHE fetchEntry(): called with operation: %s", operation));
      
      ChangeRecord record = operation.getChangeRecord();
      // The regex "\\\\" matches one literal backslash, so every backslash is removed from the
      // identifiable info's RDN string before it is used as the entry DN.
      String targetDN = record.getIdentifiableInfo().getRDNString().replaceAll("\\\\",""); // remove any escaping backslashes
      Entry returnEntry;

      // fetch the data from the configured CDR Register endpoint
      String cachedJSON;
      // A blocking HTTP GET through the shared connection manager; a null result signals failure.
      cachedJSON = CDRMetaDataCacheUtils.fetchFromCDRRegister(poolingConnManager, serverContext, registerURL, keystoreFileLocation, keystoreRootCAFileLocation, keystorePassword, ignoreSSLErrors, connectionTimeout);

      // On failure no entry is built and nextUpdate is not moved forward. The stored time
      // therefore stays in the past, and the next poll without pending work requests another
      // update.
      if (cachedJSON == null) {
        serverContext.logMessage(LogSeverity.FATAL_ERROR,
          "METADATACACHE fetchEntry(): Registry GET failed; unable to build change entry");
        return null;        
      }

      // cachedJSON has a value; populate the entry
      returnEntry = new Entry(targetDN);
      // The DN's RDN value is not added as an attribute here; only objectClass, the JSON and
      // nextUpdate are set.
      returnEntry.addAttribute("objectClass", this.endpointClass); // set the objectClass
      returnEntry.addAttribute(this.cacheAttribute, cachedJSON); // set the cachedJSON
      
      // reset the next update time
      Instant newNextUpdateTime = Instant.now().plusSeconds(this.cacheLifetime);
      serverContext.logMessage(LogSeverity.DEBUG,
        String.format("METADATACACHE fetchEntry(): Setting next update time to: %s", newNextUpdateTime));
      // Must use the same formatter that getNextUpdateTime parses with. With a lifetime of 180, an
      // update made at time T stores T plus 180 seconds, and polls find it not due until then.
      returnEntry.addAttribute(nextUpdateAttribute, GENERALIZED_TIME_FORMATTER.format(newNextUpdateTime)); 
      
      serverContext.logMessage(LogSeverity.DEBUG,
        String.format("METADATACACHE fetchEntry(): Change entry built: %s", returnEntry));
      return(returnEntry);

    }

    /**
     * {@inheritDoc}
     */
    @Override()
    public void acknowledgeCompletedOps(
      final LinkedList<SyncOperation> completedOps)
           throws
           EndpointException
    {
      // Nothing needs recording on completion because the next schedule is already carried in the
      // written entry.
      serverContext.logMessage(LogSeverity.DEBUG,
        "METADATACACHE: acknowledgeCompletedOps called");
    }
    
    /**
     * {@inheritDoc}
     */
    @Override()
    public void setStartpoint(final SetStartpointOptions options)
           throws
           EndpointException
    {
     // The options are ignored; there is no change position to move, since updates are driven only
     // by nextUpdate.
     serverContext.logMessage(LogSeverity.DEBUG,
      "METADATACACHE: setStartpoint called");
    }
    
    /**
     * {@inheritDoc}
     */
    @Override()
    public Serializable getStartpoint() 
    {
      serverContext.logMessage(LogSeverity.DEBUG,
        "METADATACACHE: getStartpoint called");
      // Returns null because this source keeps no startpoint of its own.
      return null;
    }

    /**
     * Returns an Instant datatype indicating when the OU's cachedJSON should next be updated
     * @return next expected update time
     */
    private Instant getNextUpdateTime() {
      // Has three outcomes: the stored time, the current time when the entry or attribute is
      // missing, or null when the LDAP read throws.
      try {
        String endpointDN = String.format("%s,%s",this.endpointObjectName, this.baseDN);
        SearchResultEntry endpointEntry = this.ldapConnection.getEntry(endpointDN); 
        if (endpointEntry == null) {
          serverContext.logMessage(LogSeverity.MILD_WARNING,
            String.format("METADATACACHE getNextUpdateTime(): Unable to retrieve %s endpoint OU. Defaulting to now.", endpointDN));
          // Returning the current time makes timeToUpdate treat the update as due, so a missing
          // entry gets created or refreshed.
          return (Instant.now());
        } else {
          serverContext.logMessage(LogSeverity.DEBUG,
            String.format("METADATACACHE getNextUpdateTime(): Retrieved %s endpoint OU", endpointDN));                      
          // The endpoint OU entry exists; does it have the nextUpdate attribute?
          if (endpointEntry.hasAttribute(MetaDataCacheRetrievalSyncSource.nextUpdateAttribute)) {
            serverContext.logMessage(LogSeverity.DEBUG,
              String.format("METADATACACHE getNextUpdateTime(): %s attribute found in %s", MetaDataCacheRetrievalSyncSource.nextUpdateAttribute, endpointDN));                      
            // Uses the attribute's first value if several are present.
            String nextUpdateString = endpointEntry.getAttribute(MetaDataCacheRetrievalSyncSource.nextUpdateAttribute).getValue();

            // convert to an instant
            OffsetDateTime odt= OffsetDateTime.parse(nextUpdateString, MetaDataCacheRetrievalSyncSource.GENERALIZED_TIME_FORMATTER);
            return (odt.toInstant()); // return as an Instant
          } else {
            serverContext.logMessage(LogSeverity.MILD_WARNING,
              String.format("METADATACACHE getNextUpdateTime(): %s attribute NOT found in %s. Defaulting to now.", MetaDataCacheRetrievalSyncSource.nextUpdateAttribute, endpointDN));
            return (Instant.now()); // just return the current time
          }
        }
      } catch (LDAPException e) {
        serverContext.logMessage(LogSeverity.FATAL_ERROR,
          String.format("METADATACACHE getNextUpdateTime(): Unable to connect to external server %s", this.ldapServer));
        // Null tells timeToUpdate the directory could not be read, and that caller then forces an
        // update.
        return null;
      }
    }

    /**
     * Determines if enough time has passed since the OU's cachedJSON was last updated to allow it to be updated with new data.
     * @return true if cachedJSON should be updated
     */
    private boolean timeToUpdate() {
      Instant now = Instant.now();
      // Called after now is taken, so a fallback "now" from getNextUpdateTime is a few
      // milliseconds later. For example, 5 ms ahead truncates to 0 seconds, which counts as due.
      Instant nextUpdateAt = getNextUpdateTime();
      serverContext.logMessage(LogSeverity.DEBUG, String.format("METADATACACHE timeToUpdate(): now=%s", now));                      
      serverContext.logMessage(LogSeverity.DEBUG, String.format("METADATACACHE timeToUpdate(): nextUpdateAt=%s", nextUpdateAt));                      

      // Null comes only from an LDAP failure. It skips the comparison and falls through to true,
      // so every poll triggers a fetch while the directory stays unreachable.
      if (nextUpdateAt == null) {
        serverContext.logMessage(LogSeverity.SEVERE_WARNING,
          "METADATACACHE timeToUpdate(): nextUpdate time not found in PingDirectory; attempting update as a fallback option. THIS MAY CAUSE YOU TO SPAM THE CDR REGISTER.");
      } else {
        // toSeconds truncates toward zero. A time 2.5 s ahead gives 2 and is not yet due; 0.4 s
        // ahead gives 0 and is due; an overdue time gives a negative count.
        long secondsToUpdate = Duration.between(now, nextUpdateAt).toSeconds();
        serverContext.logMessage(LogSeverity.INFO, String.format("METADATACACHE timeToUpdate(): Next update in %s seconds", secondsToUpdate));                      
       
        // Only a strictly positive count postpones the update; zero or negative counts fall
        // through to true.
        if (secondsToUpdate > 0) { // it isn't yet time to update
          serverContext.logMessage(LogSeverity.INFO, String.format("METADATACACHE timeToUpdate(): Update for %s is not yet due", this.endpointObjectName));                      
          return (false);
        }
      }
      serverContext.logMessage(LogSeverity.DEBUG, "METADATACACHE timeToUpdate(): timeToUpdate=true");                        
      return(true);
    }
}
