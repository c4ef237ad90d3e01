/*
 * Decides whether a signed-in CSR may act as another user within a named application, and if so
 * returns both identities as chained attributes. lookupAuthN reads the requested resource and
 * application name from session state, takes the impersonatee id from the resource's query string,
 * and picks the configured mapping row for the application. It then runs two directory lookups
 * through isRowFound, first for the CSR and then for the impersonatee. On success it writes an
 * audit line, stores the ids in session state and returns SUCCESS; each failure renders a template
 * and returns FAILURE. The shared config field holds the settings that configure supplies.
 */
package com.teltatec.ps.pge.impersonation;

import com.teltatec.ps.pge.selectors.QueryStringHelper;
import com.teltatec.sdk.AuthnAdapterResponse;
import com.teltatec.sdk.IdpAuthenticationAdapterV2;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.sourceid.common.ResponseTemplateRenderer;
import org.sourceid.common.ResponseTemplateRendererException;
import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.conf.Field;
import org.sourceid.saml20.adapter.conf.Row;
import org.sourceid.saml20.adapter.idp.authn.AuthnPolicy;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthnAdapterDescriptor;
import org.sourceid.saml20.adapter.state.SessionStateSupport;

/**
 * This class provides an IdP adapter to authenticate and impersonate user identities.
 */
public class ImpersonationIdPAdapter implements IdpAuthenticationAdapterV2 {
  /**
   * Logger category for audit lines, kept apart from the class logger so impersonation records
   * come out under their own name.
   */
  public static final String AUDIT_LOG_CLASS = "com.teltatec.ps.pge.audit";
  
  /**
   * Session state key for the application name; lookupAuthN fails with a "missing parameter" page
   * when nothing is stored under this key or the next one.
   */
  public static final String APPLICATION_NAME_SESSION_STATE_NAME = "SSQS-vnd_pi_application_name";
  public static final String REQUESTED_RESOURCE_SESSION_STATE_NAME = "SSQS-vnd_pi_requested_resource";
  
  /**
   * Keys written on success, so later steps can read which application and which impersonatee this
   * session is bound to.
   */
  public static final String APPLICATION_NAME_AUDIT_SESSION_STATE_NAME = "impersonation-application-name";
  public static final String IMPERSONATEE_ID_SESSION_STATE_NAME = "impersonation-impersonatee-id";

  /**
   * Error numbers placed in the forbidden template's error_number slot, each paired with the
   * message constant below it.
   */
  public static final int IMPERSONATION_FORBIDDEN_CSR = 1;
  public static final int IMPERSONATION_FORBIDDEN_USER = 2;

  public static final String IMPERSONATION_FORBIDDEN_CSR_MESSAGE = "CSR is missing proper impersonation group.";
  public static final String IMPERSONATION_FORBIDDEN_USER_MESSAGE = "User is missing proper impersonation group.";

  /**
   * Logged just before every return from the main lookupAuthN, so each exit path can be told apart
   * from a crash in the debug log.
   */
  public static final String LOOKUP_AUTHN_EXIT_MESSAGE = "=== lookupAuthN(...) END ===";

  private final transient Log log = LogFactory.getLog(this.getClass());
  private final transient Log auditLog = LogFactory.getLog(AUDIT_LOG_CLASS);
  private final transient ImpersonationIdPAdapterConfiguration config;
  /**
   * Attribute list sent with each directory search; the values are never read, only whether any
   * came back.
   */
  private static final List<String> LDAP_ATTRIBUTES;
  
  static {
    LDAP_ATTRIBUTES = new ArrayList<String>();
    LDAP_ATTRIBUTES.add("sn");
  }

  /**
   * Each adapter instance owns its own configuration object, which configure fills in later.
   */
  public ImpersonationIdPAdapter() {
    config = new ImpersonationIdPAdapterConfiguration();
  }

  @Override
  public Map<String, Object> getAdapterInfo() {
    // Returns null instead of an info map.
    return null;
  }

  @Override
  public IdpAuthnAdapterDescriptor getAdapterDescriptor() {
    // The descriptor is built by the configuration object, which also defines the admin fields
    // read by the getters used below.
    return config.getAdapterDescriptor(this);
  }

  /**
   * This is the main method that does all of the authentication and authorization work. When the user is authorized to impersonate the target user an entry is added to the audit log and the user information gets chained.
   */
  @Override
  public AuthnAdapterResponse lookupAuthN(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> inParameters) throws AuthnAdapterException,IOException {
    log.debug("=== lookupAuthN(...) START ===");

    AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();    
    String csrUserId = null;
    SessionStateSupport sessionState = new SessionStateSupport();

    // get required values from the session
    log.debug("lookupAuthN() :: Looking for requested resource: " + REQUESTED_RESOURCE_SESSION_STATE_NAME);
    // The requested resource is read first because the impersonatee id is parsed out of it;
    // without it no later check can run.
    String requestedResource = (String)sessionState.getAttribute(REQUESTED_RESOURCE_SESSION_STATE_NAME, req, resp);
    if (requestedResource == null) {
      log.debug("lookupAuthN() :: Missing required resource: Requested Resource");
      authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
      renderMissingParameterTemplate("Requested Resource", req, resp);
      log.debug(LOOKUP_AUTHN_EXIT_MESSAGE);
      return authnAdapterResponse;
    }
    else {
      log.debug("lookupAuthN() :: Found requested resource of: " + requestedResource);
    }
    
    // Null here covers an unparsable URL, an unsupported encoding, or a query string without the
    // configured parameter name.
    String impersonateeId = getImpersonateeIdFromRequestedResource(requestedResource);
    if (impersonateeId == null) {
      log.debug("lookupAuthN() :: Missing required resource: Impersonatee ID");
      authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
      renderMissingParameterTemplate("Impersonatee ID", req, resp);
      log.debug(LOOKUP_AUTHN_EXIT_MESSAGE);
      return authnAdapterResponse;
    }
    else {
      log.debug("lookupAuthN() :: Found impersonatee ID of: " + impersonateeId);
    }
    
    // Read only after the impersonatee id, so a request missing both reports the impersonatee id
    // first.
    String applicationName = (String)sessionState.getAttribute(APPLICATION_NAME_SESSION_STATE_NAME, req, resp);
    if (applicationName == null) {
      log.debug("lookupAuthN() :: Missing required resource: Application Name");
      authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
      renderMissingParameterTemplate("Application Name", req, resp);
      log.debug(LOOKUP_AUTHN_EXIT_MESSAGE);
      return authnAdapterResponse;
    }
    else {
      log.debug("lookupAuthN() :: Found application name of: " + applicationName);
    }

    // get the CSR (Logged in user) user identifier via the configured chained attribute.
    csrUserId = getCsrUserIdFromChainedAttributes(inParameters);
    // The helper defaults to "UNKNOWN", so null only appears when one of the checked keys is
    // present but maps to null; the flow goes on either way.
    if (csrUserId == null) {
      log.debug("lookupAuthN() :: Username is null, perhaps it wasn't configured as a chained attribute?");
    }
    else {
      log.debug("lookupAuthN() :: In parameters: CSR User ID <" + csrUserId + ">");
    }

    // get the application mapping so that datastores and search filters can be found
    List<Row> applicationMappings = config.getApplicationMappings();
    // Matches the application name case-insensitively, so "Billing" finds a row configured as
    // "billing".
    MappingInfo mappingInfo = getMappingInfo(applicationName, applicationMappings);
    if (mappingInfo == null) {
      log.warn("lookupAuthN() :: Unable to find matching mapping for application name '" + applicationName + "'.");
      authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);

      // render the missing application template before returning.
      Map<String, Object> templateParams = new ConcurrentHashMap<String, Object>();
      ResponseTemplateRenderer renderer = ResponseTemplateRenderer.getInstance();
      templateParams.put("missing_application", applicationName);
      renderer.render(req, resp, config.getMissingApplicationTemplateName(), templateParams);

      log.debug(LOOKUP_AUTHN_EXIT_MESSAGE);
      return authnAdapterResponse;
    }

    /* Determine if the user who is logged into this application (CSR) is allowed to impersonate other user identities (User).
     * Searches the CSR data store under the CSR Base DN with the CSR search filter.
     * In order to impersonate other user identities the CSR must be in the CSR group.
     */ 
    boolean csrCanImpersonate = isRowFound(csrUserId, mappingInfo.getCsrDataStore(), mappingInfo.getCsrBaseDn(), mappingInfo.getCsrSearchFilter());
    // isRowFound also returns false when the directory query throws, so a lookup error is handled
    // the same as a CSR outside the group.
    if (!csrCanImpersonate) {
      log.debug("lookupAuthN() :: CSR is forbidden!");
      authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
      
      renderImpersonationForbiddenTemplate(IMPERSONATION_FORBIDDEN_CSR, IMPERSONATION_FORBIDDEN_CSR_MESSAGE, req, resp);
      log.debug(LOOKUP_AUTHN_EXIT_MESSAGE);
      return authnAdapterResponse;
    }
    
    /* Determine if the user being impersonated is allowed to be impersonated.
     * Searches the user data store under the Users Base DN with the Users search filter. 
     * In order to be impersonated, this user must be in the impersonation user group.
     */ 
    boolean userCanBeImpersonated = isRowFound(impersonateeId, mappingInfo.getUserDataStore(), mappingInfo.getUserBaseDn(), mappingInfo.getUserSearchFilter());
    // The impersonatee check runs only after the CSR passes, so a forbidden CSR never triggers a
    // search for the target user.
    if (!userCanBeImpersonated) {
      log.debug("lookupAuthN() :: User is forbidden!");
      authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
      
      renderImpersonationForbiddenTemplate(IMPERSONATION_FORBIDDEN_USER, IMPERSONATION_FORBIDDEN_USER_MESSAGE, req, resp);
      log.debug(LOOKUP_AUTHN_EXIT_MESSAGE);
      return authnAdapterResponse;
    }

    // The audit line is written only once both checks have passed and before session state is
    // touched, so only approved impersonations are recorded.
    createAuditEntry(impersonateeId, applicationName, csrUserId, req);
    
    // store the CSR user id, application name and impersonatee id on the session
    log.debug("lookupAuthN() :: Storing session state: " + config.getSessionStateCsrIdVariableName() + " == " + csrUserId);
    log.debug("lookupAuthN() :: Storing session state: " + APPLICATION_NAME_AUDIT_SESSION_STATE_NAME + " == " + applicationName);
    log.debug("lookupAuthN() :: Storing session state: " + IMPERSONATEE_ID_SESSION_STATE_NAME + " == " + impersonateeId);
    // The CSR id key name comes from configuration, while the other two keys are fixed constants.
    sessionState.setAttribute(config.getSessionStateCsrIdVariableName(), csrUserId, req, resp, false);
    sessionState.setAttribute(APPLICATION_NAME_AUDIT_SESSION_STATE_NAME, applicationName, req, resp, false);
    sessionState.setAttribute(IMPERSONATEE_ID_SESSION_STATE_NAME, impersonateeId, req, resp, false);

    // Chain the username to the resulting assertion
    log.debug("lookupAuthN() :: Chaining a CSR ID: " + csrUserId);
    log.debug("lookupAuthN() :: Chaining an Impersonatee ID: " + impersonateeId);
    // These two attribute names are what the chained attributes carry; renaming them changes what
    // later steps receive.
    HashMap<String, Object> attributes = new HashMap<String, Object>();
    attributes.put("csrId", csrUserId);
    attributes.put("impersonatedUsername", impersonateeId);

    authnAdapterResponse.setAttributeMap(attributes);
    authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.SUCCESS);

    log.debug("lookupAuthN() :: authentication status :: " + authnAdapterResponse.getAuthnStatus());
    log.debug(LOOKUP_AUTHN_EXIT_MESSAGE);
  
    return authnAdapterResponse;
  }

  @Override
  public Map lookupAuthN(HttpServletRequest req, HttpServletResponse resp, String partnerSpEntityId, AuthnPolicy authnPolicy, String resumePath) throws AuthnAdapterException, IOException {
    // The older lookupAuthN signature is not handled and yields null.
    return null;
  }

  @Override
  public void configure(Configuration configuration) {
    // All settings are stored in config; the template names, mappings and parameter name read
    // elsewhere come from here.
    config.configure(configuration);
  }
  
  @Override
  public boolean logoutAuthN(Map authnIdentifiers, HttpServletRequest req, HttpServletResponse resp, String resumePath) throws AuthnAdapterException, IOException {
    // Reports logout as successful without clearing any of the session state written in
    // lookupAuthN.
    return true;
  }

  private void createAuditEntry(String impersonateeId, String applicationName, String csrUserId, HttpServletRequest request) {
    SimpleDateFormat sdf;

    // A new formatter is made on every call because SimpleDateFormat is not thread-safe; the
    // pattern gives milliseconds after a comma, as in "13:05:09,042".
    sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS", Locale.getDefault());      
   
    // date, impersonated username, ip address, application name, PF server host name, csr username
    String timeStamp = sdf.format(new Date());
    String ipAddress = AuditHelper.getRemoteIpAddress(request);
    String pfHost = AuditHelper.getHostname();
        
    // Fields are pipe-separated in a fixed order: time, START marker, impersonatee, client IP,
    // application, server host, CSR id; log parsers depend on this order.
    String logMessage = String.format("%s | START | %s | %s | %s | %s | %s", timeStamp, impersonateeId, ipAddress, applicationName, pfHost, csrUserId);
    auditLog.info(logMessage);
  }
  
  /**
   * Looks for the CSR id under three input keys in priority order, falling back to "UNKNOWN" when
   * none is present.
   */
  private String getCsrUserIdFromChainedAttributes(Map<String, Object> inParameters) {
    String csrId = "UNKNOWN";
    // If both the userid parameter and "subject" are present, the userid parameter wins.
    if (inParameters.containsKey("com.teltatec.adapter.input.parameter.userid")) {
      csrId = (String)inParameters.get("com.teltatec.adapter.input.parameter.userid");
    }
    else if (inParameters.containsKey("subject")) {
      csrId = (String)inParameters.get("subject");
    }
    else if (inParameters.containsKey("Username")) {
      csrId = (String)inParameters.get("Username");
    }
    return csrId;
  }
  
  /**
   * Scans the configured rows and copies the first row whose application name matches into a
   * MappingInfo, or returns null when none does.
   */
  private MappingInfo getMappingInfo(String applicationName, List<Row> applicationMappings) {
    log.debug("=== getMappingInfo(...) START ===");
    
    MappingInfo mappingInfo = null;
    for (Row mapping:applicationMappings) {
      Field applicationNameField = mapping.getField("Application Name");
      Field csrDataStoreField = mapping.getField("CSR Data Store");
      Field csrBaseDnField = mapping.getField("CSR Base DN");
      Field csrSearchFilterField = mapping.getField("CSR Search Filter");
      Field userDataStoreField = mapping.getField("User Data Store");
      Field userBaseDnField = mapping.getField("User Base DN");
      Field userSearchFilterField = mapping.getField("User Search Filter");
      
      // applicationName is non-null here because lookupAuthN returns earlier when it is missing.
      if (applicationNameField.getValue().equalsIgnoreCase(applicationName)) {
        mappingInfo = new MappingInfo();
        mappingInfo.setApplicationName(applicationNameField.getValue())
        .setCsrDataStore(csrDataStoreField.getValue())
        .setCsrBaseDn(csrBaseDnField.getValue())
        .setCsrSearchFilter(csrSearchFilterField.getValue())
        .setUserDataStore(userDataStoreField.getValue())
        .setUserBaseDn(userBaseDnField.getValue())
        .setUserSearchFilter(userSearchFilterField.getValue());
        // Stopping at the first match means a later row with the same name, in any letter case, is
        // ignored.
        break;
      }
    }

    log.debug("=== getMappingInfo(...) END ===");
    return mappingInfo;
  }
  
  /**
   * Fills the user name into the filter and reports whether the search under baseDn in the named
   * data store returned any attribute values.
   */
  private boolean isRowFound(String username, String datastoreName, String baseDn, String searchFilter) {
    log.debug("=== isRowFound(...) START ===");
    
    boolean rowFound = false;
    // Only the first "${username}" is replaced, and it is matched literally via Pattern.quote;
    // quoteReplacement stops "$" or "\" in the escaped value being read as group references. For
    // example "(uid=${username})" with "a*b" becomes "(uid=a\2ab)".
    String realSearchFilter = searchFilter.replaceFirst(Pattern.quote("${username}"), Matcher.quoteReplacement(escapeLdapFilterValue(username)));

    log.debug("isRowFound() :: Applying search filter of: " + realSearchFilter);

    try {
      LDAPQuery query = new LDAPQuery(datastoreName);
      List<String> rowAttributes = query.getAttributes(baseDn, realSearchFilter, LDAP_ATTRIBUTES);
      log.debug("isRowFound() :: Received attributes: " + rowAttributes.size());
      // A match is any non-empty result; the attribute values themselves are not checked.
      rowFound = !rowAttributes.isEmpty();
    }
    catch (NamingException ex) {
      // The exception is only logged, leaving rowFound false so the caller denies access.
      log.error("isRowFound() :: Naming exception occurred.", ex);
    }
    
    log.debug("isRowFound() :: Has a row been found? " + rowFound);
    log.debug("=== isRowFound(...) END ===");
    
    return rowFound;
  }

  // Escapes LDAP filter special characters (RFC 4515) so a value cannot alter the filter.
  private static String escapeLdapFilterValue(String value) {
    // Null passes through unchanged.
    if (value == null) {
      return null;
    }
    // Sized to the input length; escaped characters grow the buffer, since each becomes three
    // characters.
    StringBuilder escaped = new StringBuilder(value.length());
    for (char c : value.toCharArray()) {
      switch (c) {
        // Each special character becomes a backslash plus two hex digits, so "a(b)" turns into
        // "a\28b\29"; all other characters are copied as is.
        case '\\':
          escaped.append("\\5c");
          break;
        case '*':
          escaped.append("\\2a");
          break;
        case '(':
          escaped.append("\\28");
          break;
        case ')':
          escaped.append("\\29");
          break;
        case '\0':
          escaped.append("\\00");
          break;
        default:
          escaped.append(c);
      }
    }
    return escaped.toString();
  }

  /**
   * errorNumber is typed Object, so the int constants are boxed into the template map.
   */
  private void renderImpersonationForbiddenTemplate(Object errorNumber, String errorMessage, HttpServletRequest req, HttpServletResponse resp) {
    Map<String, Object> templateParams = new ConcurrentHashMap<String, Object>();
    ResponseTemplateRenderer renderer = ResponseTemplateRenderer.getInstance();
    templateParams.put("error_number", errorNumber);
    templateParams.put("error_message", errorMessage);

    log.debug("renderImpersonationForbiddenTemplate() :: Error Number: " + errorNumber);
    log.debug("renderImpersonationForbiddenTemplate() :: Error Message: " + errorMessage);
    try {
      // A rendering failure is logged and swallowed, so the caller still returns FAILURE even if
      // no page was written.
      renderer.render(req, resp, config.getImpersonationForbiddenTemplateName(), templateParams);
    }
    catch (ResponseTemplateRendererException rtre) {
      log.error("renderImpersonationForbiddenTemplate() :: Error rendering impersonation forbidden template.", rtre);  
    }
  }
  
  /**
   * Renders the missing parameter page with the human-readable name of whatever was absent.
   */
  private void renderMissingParameterTemplate(String missingParameterName, HttpServletRequest req, HttpServletResponse resp) {
    Map<String, Object> templateParams = new ConcurrentHashMap<String, Object>();
    ResponseTemplateRenderer renderer = ResponseTemplateRenderer.getInstance();
    templateParams.put("missing_parameter", missingParameterName);

    try {
      // As in the forbidden page, a render error is only logged and the caller's FAILURE response
      // still goes out.
      renderer.render(req, resp, config.getMissingParameterTemplateName(), templateParams);
    }
    catch (ResponseTemplateRendererException rtre) {
      log.error("renderMissingParameterTemplate() :: Error rendering missing parameter template.", rtre);  
    }
  }
  
  /**
   * Returns the value of the configured query parameter from the requested resource URL, or null
   * when it cannot be found.
   */
  private String getImpersonateeIdFromRequestedResource(String requestedResource) {
    String impersonateeId = null;
    
    try {
      // The resource is URL-decoded before parsing, so a fully encoded value such as
      // "https%3A%2F%2Fhost%2Fp%3Fid%3D7" becomes a URL with a readable query.
      String decodedUrl = URLDecoder.decode(requestedResource, "UTF-8");
      URL url = new URL(decodedUrl);
      // getQuery returns null when the URL has no query string.
      String queryString = url.getQuery();
      log.debug("getImpersonateeIdFromRequestedResource() :: Decoded requested resource: " + decodedUrl);
      
      Map<String, String[]> queryStringParameters = QueryStringHelper.getQueryParameters(queryString);
      
      log.debug("getImpersonateeIdFromRequestedResource() :: Looking for parameter name of '" + config.getImpersonateeIdParameterName() + "'.");
      
      if (queryStringParameters.containsKey(config.getImpersonateeIdParameterName())) {
        // When the parameter appears more than once, only its first value is used.
        impersonateeId = queryStringParameters.get(config.getImpersonateeIdParameterName())[0];
      }
    }
    catch (UnsupportedEncodingException e) {
    }
    catch (MalformedURLException e) {
    }
    
    // Both caught exceptions are dropped silently, leaving null, which lookupAuthN reports as a
    // missing Impersonatee ID.
    return impersonateeId;
  }
}
