/*
 * Stores OAuth persistent grants as consent records in a remote consent REST service, implementing
 * the AccessGrantManager contract over HTTP. Saving turns a grant and its attributes into a
 * consent JSON body (status, subject, audience, definition, data, consentContext, collaborators)
 * and POSTs or PATCHes it. Lookups GET single consents or filtered searches and rebuild
 * AccessGrant objects from the accepted ones. Refresh tokens live as hashed entries in the
 * consent's collaborators array, tagged current or previous, and token lookup and rotation rewrite
 * that array. Configuration is read at construction into fields and a pooled HTTP client that
 * every request shares, and each request carries either Basic credentials or a freshly issued
 * bearer token.
 */
package com.teltatec.ps.cdr.pf.grantstorage.consentapi;

import com.teltatec.common.util.ServiceInformation;
import com.teltatec.configservice.AutoReloadable;
import com.teltatec.ps.connectid.pds.utilities.HttpResponseObj;
import com.teltatec.sdk.accessgrant.AccessGrant;
import com.teltatec.sdk.accessgrant.AccessGrantAttributesHolder;
import com.teltatec.sdk.accessgrant.AccessGrantManager;
import com.teltatec.sdk.accessgrant.exception.AccessGrantManagementException;
import com.teltatec.sdk.oauth20.AccessTokenIssuer;
import com.teltatec.sdk.oauth20.Scope;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.sourceid.config.ConfigStore;
import org.sourceid.config.ConfigStoreFarm;
import org.sourceid.config.NoSuchValueException;
import org.sourceid.oauth20.domain.Client;
import org.sourceid.oauth20.domain.PersistentGrantLifetimeHelper;
import org.sourceid.oauth20.token.TokenUtil;
import org.sourceid.saml20.adapter.attribute.AttributeValue;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;
import org.sourceid.util.log.AttributeMap;

/**
 * Each public AccessGrantManager call maps to one or more requests against the consents path on
 * the configured host, and the consent id the service assigns is used as the grant guid
 * everywhere.
 */
public class ConsentAPIAccessGrantManager implements AccessGrantManager, ServiceInformation, AutoReloadable {

    // Prefix of a collaborator which indicates this is the current refresh token for the grant
    private static final String PREFIX_RT = "RT:";

    // Prefix of a collaborator which indicates the previous refresh token used for this grant
    private static final String PREFIX_RT_PREVIOUS = "RT-PREVIOUS:";

    /**
     * Appended to the configured host for every request, so a search goes to host plus this path
     * and a single consent to host plus this path plus '/' plus its id; a trailing slash on the
     * host would produce a double slash.
     */
    private static final String CONSENT_URL_EXTENSION = "/consent/v1/consents";

    /**
     * Standard hostname verifier used for HTTPS unless HTTP_IGNORE_SSL replaces it in
     * prepareHttpConnection.
     */
    private static final HostnameVerifier DEFAULT_HOSTNAMEVERIFIER = SSLConnectionSocketFactory.getDefaultHostnameVerifier();

    // Config settings
    protected static final String CONFIG_CONSENTAPI_HOST = "CONSENT_API_HOST";

    /**
     * Keys read from the ConfigStore in loadConfig; a missing key falls back to the matching
     * DEFAULT_ constant or to null.
     */
    protected static final String CONFIG_CONSENTDEFINITION = "CONSENT_API_DEFAULT_DEFINITION";
    protected static final String CONFIG_CONSENTAPI_SCOPE = "CONSENT_API_ADMINSCOPE";
    protected static final String CONFIG_CONSENTAPI_CLIENTID = "CONSENT_API_CLIENTID";
    protected static final String CONFIG_CONSENTAPI_ATM = "CONSENT_API_ACCESSTOKENMANAGER";
    protected static final String CONFIG_CONSENTAPI_AT_SUBJECT = "CONSENT_API_ACCESSTOKEN_SUBJECT";
    protected static final String CONFIG_CONSENTAPI_DATATEXT = "CONSENT_API_DATATEXT";
    protected static final String CONFIG_CONSENTAPI_ACTOR = "CONSENT_API_ACTOR";
    /**
     * When both username and password are non-empty, Basic authentication replaces the issued
     * bearer token on every request.
     */
    protected static final String CONFIG_CONSENTAPI_USERNAME = "CONSENT_API_USERNAME";
    protected static final String CONFIG_CONSENTAPI_PASSWORD = "CONSENT_API_PASSWORD";

    /**
     * HTTP pool and TLS settings; HTTP_IGNORE_SSL is read as a boolean that is false when absent
     * or valueless.
     */
    protected static final String CONFIG_IGNORESSL = "HTTP_IGNORE_SSL";
    protected static final String CONFIG_MAXCONNECTIONS = "HTTP_MAX_CONNECTIONS";
    protected static final String CONFIG_IDLE_TIMEOUT = "HTTP_IDLE_TIMEOUT";

    private static final String DEFAULT_ADMIN_SCOPE = "consent_admin";
    private static final String DEFAULT_PURPOSE = "Assign application permission";
    private static final String DEFAULT_TITLE = "PingFederate persistent grant";
    /**
     * Reads depend on this value too: deserializeAccessGrant only accepts consents whose status is
     * exactly 'accepted', so a grant saved with any other CONSENTAPI_STATUS is not returned by
     * lookups.
     */
    private static final String DEFAULT_STATUS = "accepted";
    private static final String DEFAULT_CONSENT_ACTOR = "cn=consent service account";
    private static final int DEFAULT_MAXCONNECTIONS = 100;
    /**
     * Milliseconds of inactivity after which a pooled connection is revalidated before reuse.
     */
    private static final int DEFAULT_IDLE_TIMEOUT = 5000;

    // Grant override settings. These extended grant attributes override the default configuration settings above.
    private static final String GRANT_OVERRIDE_PURPOSE = "CONSENTAPI_PURPOSE";
    /**
     * Each of these values, when present and not blank, wins over its default through
     * getGrantValue; all extended attributes, these keys included, are also copied into the
     * consent's data object.
     */
    private static final String GRANT_OVERRIDE_AUDIENCE = "CONSENTAPI_AUDIENCE";
    private static final String GRANT_OVERRIDE_STATUS = "CONSENTAPI_STATUS";
    private static final String GRANT_OVERRIDE_DEFINITION = "CONSENTAPI_DEFINITION";
    private static final String GRANT_OVERRIDE_DATATEXT = "CONSENTAPI_DATATEXT";
    /**
     * Presence of this attribute switches saveGrant from a POST creating a new consent to a PATCH
     * of the consent with this id.
     */
    private static final String GRANT_OVERRIDE_CONSENTID = "CONSENTAPI_ID";
    private static final String GRANT_OVERRIDE_TITLE = "CONSENTAPI_TITLETEXT";

    /**
     * A config key, not a grant attribute: it chooses manageManyPreviousRT over
     * manageOnePreviousRT when a refresh token is rotated.
     */
    private static final String GRANT_MANAGE_MANY_RT = "CONSENTAPI_MANAGE_MANY_RT";

    // Number of consents expected when looking up a grant by refresh token
    private static final int EXPECTED_GRANT_HOLDER_SIZE = 1;

    /**
     * Shared by every request; prepareHttpConnection sets its per-route and total limits before
     * the client is built on it.
     */
    private final PoolingHttpClientConnectionManager poolingConnManager;

    protected final Log log;

    /**
     * Built by prepareHttpConnection and used together with clientContext for every request in
     * executeHttpRequest.
     */
    private CloseableHttpClient httpClient;
    /**
     * Carries the socket factory registry attribute into each execute call.
     */
    private HttpClientContext clientContext;
    private final ConfigStore configStore;

    private String defaultConsentDefinition;
    private String consentAPIHost;
    private String consentAPIAdminScope;
    private String consentAPIClientId;
    private String consentAPIClientATM;
    private String consentAPIATSubject;
    private String consentAPIActor;
    private String defaultDataText;
    /**
     * Prebuilt 'Basic <base64>' header value, null unless both credentials are configured;
     * addAuthorizationHeader checks it first.
     */
    private String basicAuthString;

    /**
     * Set from CONSENTAPI_MANAGE_MANY_RT in loadConfig; false keeps a single previous refresh
     * token per consent, true keeps every earlier one until a lookup by the current token
     * collapses them.
     */
    private Boolean isManageManyPreviousRT = false;

    /**
     * Reads this class's ConfigStore from ConfigStoreFarm and builds the HTTP client; TLS setup
     * exceptions are logged rather than thrown, so construction still completes.
     */
    public ConsentAPIAccessGrantManager() {
        this.log = LogFactory.getLog(this.getClass());
        this.log.info("Configure ConsentAPI Access Grant Manager");
        // The pool must exist before loadConfig runs, since prepareHttpConnection configures it.
        this.poolingConnManager = new PoolingHttpClientConnectionManager();
        configStore = ConfigStoreFarm.getConfig(this.getClass());
        try {
            loadConfig();
        } catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException e) {
            this.log.error("Unable to configure HttpPooling", e);
        }
    }

    /**
     * Takes an injected ConfigStore and, unlike the public constructor, lets TLS setup exceptions
     * propagate to the caller.
     */
    protected ConsentAPIAccessGrantManager(ConfigStore configStore) throws NoSuchAlgorithmException, KeyStoreException,
            KeyManagementException {
        this.log = LogFactory.getLog(this.getClass());
        this.log.info("Configure ConsentAPI Access Grant Manager for testing purposes");
        this.poolingConnManager = new PoolingHttpClientConnectionManager();
        this.configStore = configStore;
        this.loadConfig();
    }

    /**
     * Does nothing: consents are never purged by this class.
     */
    @Override
    public void deleteExpiredGrants() {
        // no-op
    }

    /**
     * Locate a grant from the given client id
     * 
     * @param clientId
     *            client id
     */
    @Override
    public Collection<AccessGrant> getByClientId(String clientId) {
        // Searches consents whose audience equals the client id; only accepted consents carrying
        // data, consentContext and collaborators come back.
        Collection<GrantHolder> grantHolderList = this.getGrantHolderByClientId(clientId);
        if (grantHolderList == null) {
            this.log.warn("Could not locate grant from client_id");
            return new ArrayList<>(0);
        }

        List<AccessGrant> returnGrants = new ArrayList<>(grantHolderList.size());

        for (GrantHolder grantHolder : grantHolderList) {
            returnGrants.add(grantHolder.getAccessGrant());
        }

        return returnGrants;
    }

    /**
     * Lookup the grant based on grant guid
     * 
     * @param accessGrantGuid
     *            the grant guid
     * @return null if no such grant could be found or a populated AccessGrant object otherwise
     */
    @Override
    public AccessGrant getByGuid(String accessGrantGuid) {
        this.log.debug("getByGuid:" + accessGrantGuid);

        // A non-200 answer, or a consent that is not accepted or lacks data, consentContext or
        // collaborators, yields null here.
        GrantHolder grantHolder = this.getGrantHolderByGuid(accessGrantGuid);
        if (grantHolder == null) {
            return null;
        }

        AccessGrant returnGrant = grantHolder.getAccessGrant();

        this.log.debug("ctxQualifier:" + returnGrant.getContextualQualifier());
        return returnGrant;
    }

    /**
     * Lookup the grant based on refresh token
     * 
     * @param refreshTokenValue
     *            refresh token
     * @return null if no such grant could be found or a populated AccessGrant object otherwise
     */
    @Override
    public AccessGrant getByRefreshToken(String refreshTokenValue) {
        this.log.debug("getByRefreshToken");
        // Consents store only the digest, so the presented token is hashed with TokenUtil before
        // searching.
        String hashedRefreshToken = TokenUtil.digestToken(refreshTokenValue);
        this.log.debug("getByRefreshToken:hashed:" + hashedRefreshToken);

        // searchGrantHolderByFilter returns an empty list, never null, when the search fails.
        List<GrantHolder> grantHolderList = this.getGrantHolderByHashedRefreshToken(hashedRefreshToken);

        // Exactly one consent holding this hash as its 'RT:' entry means the newest token was
        // presented, and its previous entries are then dropped. Example: collaborators
        // ['RT-PREVIOUS:a', 'RT:b'] looked up with token b become ['RT:b'], after which token a no
        // longer matches anything.
        if (grantHolderList.size() == EXPECTED_GRANT_HOLDER_SIZE) {
            // It appears we are using the current refresh token, so delete previous
            this.removePreviousRefreshToken(grantHolderList.get(0).getAccessGrant());
        } else {
            // Search for the previous refresh token
            grantHolderList = this.getGrantHolderByPreviousHashedRefreshToken(hashedRefreshToken);
        }

        // Zero or several matches on either search count as not found; a grant found through the
        // previous-token search comes back with updated reset to 0.
        if (grantHolderList != null && grantHolderList.size() == EXPECTED_GRANT_HOLDER_SIZE) {
            return grantHolderList.get(0).getAccessGrant();
        }

        this.log.warn("Could not locate grant from refresh token");
        return null;
    }

    /**
     * Locate a grant from the given user key
     * 
     * @param userKey
     *            user key
     */
    @Override
    public Collection<AccessGrant> getByUserKey(String userKey) {
        // Searches consents whose subject equals the user key.
        Collection<GrantHolder> grantHolderList = this.getGrantHolderByUserKey(userKey);

        if (grantHolderList == null) {
            this.log.warn("Could not locate grant from user key");
            return new ArrayList<>(0);
        }

        List<AccessGrant> returnGrants = new ArrayList<>(grantHolderList.size());
        for (GrantHolder grantHolder : grantHolderList) {
            returnGrants.add(grantHolder.getAccessGrant());
        }

        return returnGrants;
    }

    /**
     * Call to locate a grant from the given user key, appId, scope, and grant type
     * 
     * @param userKey
     *            user key
     * @param scope
     *            the scope
     * @param clientId
     *            client Id
     * @param grantType
     *            the Grant Type
     * 
     * @param contextQualifier
     *            the contextual Qualifier
     */
    @Override
    public AccessGrant getByUserKeyScopeClientIdGrantTypeContext(String userKey, Scope scope, String clientId,
            String grantType, String contextQualifier) {
        // Narrows the search to subject and audience on the service, then filters the results
        // locally.
        Collection<GrantHolder> returnGrants = this.getGrantHolderByUserKeyClientId(userKey, clientId);

        if (returnGrants == null) {
            this.log.warn("Could not locate grant from user_key, scope, clientid, grant_type");
            return null;
        }

        for (GrantHolder grantHolder : returnGrants) {
            AccessGrant currentGrant = grantHolder.getAccessGrant();
            // A grant matches when its scope covers every requested scope and its grant type and
            // contextual qualifier are equal; the first match in the service's result order is
            // returned, otherwise null.
            if (currentGrant.getScope().hasAllScopes(scope) && currentGrant.getGrantType().contentEquals(grantType)
                    && currentGrant.getContextualQualifier().equals(contextQualifier)) {
                return currentGrant;
            }
        }

        return null;
    }

    /**
     * Get an access grants attributes.
     * 
     * @param accessGrantGuid
     *            the access grant guid.
     * @return the access grant attributes.
     */
    @Override
    public AccessGrantAttributesHolder getGrantAttributes(String accessGrantGuid) {
        // Same lookup as getByGuid, but returns the data and authn-ctx-attrs objects rebuilt as
        // attribute maps.
        GrantHolder grantHolder = this.getGrantHolderByGuid(accessGrantGuid);
        if (grantHolder == null) {
            return null;
        }
        return grantHolder.getAccessGrantAttributesHolder();
    }

    @Override
    public boolean isDataSourceInUse(String dataSourceId) {
        // Always false: this manager stores nothing in a local data source.
        return false;
    }

    /**
     * Revoke a grant.
     * 
     * @param accessGrantGuid
     *            the access grant guid.
     */
    @Override
    public void revokeGrant(String accessGrantGuid) {
        // A DELETE that does not answer 204 is reported as an exception rather than as a false
        // result.
        if (!this.deleteGrantHolderByGuid(accessGrantGuid)) {
            throw new AccessGrantManagementException("Unable to revoke token");
        }
    }

    /**
     * Revoke a grant.
     * 
     * @param userKey
     *            the user key.
     * @param accessGrantGuid
     *            the access grant guid.
     */
    @Override
    public void revokeGrant(String userKey, String accessGrantGuid) {
        // Deletion happens only when the consent's subject equals userKey; a missing consent or
        // one owned by another user throws.
        if (!this.deleteGrantHolderByUserGuid(userKey, accessGrantGuid)) {
            throw new AccessGrantManagementException("Unable to revoke token for user");
        }
    }

    /**
     * Save a grant. This is where we do our magic.
     * 
     * @param accessGrant
     *            The AccessGrant object
     * @param accessGrantAttributesHolder
     *            The AccessGrantAttributesHolder
     */
    @Override
    public void saveGrant(AccessGrant accessGrant, AccessGrantAttributesHolder accessGrantAttributesHolder) {
        // The whole body is built before any request, and generateConsentRequest may throw, for
        // example when SHARING_DURATION_EXPIRES_AT is missing or already past.
        JSONObject consentRequestJSON = this.generateConsentRequest(accessGrant, accessGrantAttributesHolder);
        String consentRequestJSONString = consentRequestJSON.toJSONString();

        if (accessGrantAttributesHolder.getExtendedGrantAttrs().containsKey(GRANT_OVERRIDE_CONSENTID)) {
            // consentId contains an id, so lets perform a PATCH
            this.saveGrantPatch(accessGrant, accessGrantAttributesHolder, consentRequestJSONString);
        } else {
            // consentId is missing, lets perform a POST
            this.saveGrantPost(accessGrant, consentRequestJSONString);
        }
    }

    /**
     * Perform a Post operation and populate the accessGrant guid value with the response
     * 
     * @param accessGrant
     *            The AccessGrant value
     * @param consentRequestJSONString
     *            The consent request JSON
     */
    public void saveGrantPost(AccessGrant accessGrant, String consentRequestJSONString) {
        // Only 201 Created counts as success; the response's id becomes the grant guid, so the
        // caller's AccessGrant carries the service-assigned id after saving.
        String url = this.consentAPIHost + CONSENT_URL_EXTENSION;

        HttpPost request = new HttpPost(url);
        request.addHeader("Content-Type", "application/json");
        this.addAuthorizationHeader(request);
        StringEntity entity;

        try {
            // No charset argument is passed, so the entity uses StringEntity's default charset
            // while Content-Type is set separately as application/json.
            entity = new StringEntity(consentRequestJSONString);
        } catch (UnsupportedEncodingException e) {
            throw new AccessGrantManagementException("Unable to encode entity", e);
        }

        request.setEntity(entity);
        // Any status other than 201 yields null, which falls through to the 'Unable to create
        // consent' exception below.
        HttpResponseObj responseObj = this.executeHttpRequest(request, HttpStatus.SC_CREATED);

        JSONParser parser = new JSONParser();
        JSONObject responseJSONObj = null;
        try {
            if (responseObj != null) {
                responseJSONObj = (JSONObject) parser.parse(responseObj.getResponseBody());
            }
        } catch (ParseException e) {
            throw new AccessGrantManagementException("Unable to parse Consent API response", e);
        }

        if (responseJSONObj != null && responseJSONObj.containsKey("id")) {
            accessGrant.setGuid(responseJSONObj.get("id").toString());
        } else {
            throw new AccessGrantManagementException("Unable to create consent");
        }
    }

    /**
     * Perform a Patch operation
     * 
     * @param accessGrant
     *            The AccessGrant value
     * @param accessGrantAttributesHolder
     *            The AccessGrantAttributesHolder value
     * @param consentRequestJSONString
     *            The String request JSON object
     */
    public void saveGrantPatch(AccessGrant accessGrant, AccessGrantAttributesHolder accessGrantAttributesHolder,
            String consentRequestJSONString) {
        // The guid is set from the override before the request, so the grant carries this id even
        // when the PATCH then fails.
        String id = accessGrantAttributesHolder.getExtendedGrantAttrs().getSingleValue(GRANT_OVERRIDE_CONSENTID);
        accessGrant.setGuid(id);
        // The full body, including definition and collaborators, is sent as a PATCH to the consent
        // with this id.
        String url = String.format("%s%s/%s", this.consentAPIHost, CONSENT_URL_EXTENSION, id);

        HttpPatch request = new HttpPatch(url);
        request.addHeader("Content-Type", "application/json");
        this.addAuthorizationHeader(request);
        StringEntity entity;

        try {
            entity = new StringEntity(consentRequestJSONString);
        } catch (UnsupportedEncodingException e) {
            throw new AccessGrantManagementException("Unable to encode entity", e);
        }

        request.setEntity(entity);
        // Only 200 OK counts as success.
        if (this.executeHttpRequest(request, HttpStatus.SC_OK) == null) {
            throw new AccessGrantManagementException("Unable to update consent");
        }
    }

    /**
     * Update an access grant's attributes.
     * 
     * @param accessGrantGuid
     *            the access grant guid.
     * @param accessGrantAttributesHolder
     *            the new attributes.
     */
    @Override
    public void updateGrantAttributes(String accessGrantGuid, AccessGrantAttributesHolder accessGrantAttributesHolder) {
        // Reloads the stored grant so its context (scope, issued, expiry, contextual qualifier) is
        // written back with the new attributes.
        AccessGrant accessGrant = this.getByGuid(accessGrantGuid);
        // Sends only actor, data and consentContext, leaving the stored status, definition and
        // collaborators as they are.
        JSONObject consentRequestJSON = this.generateConsentRequestUpdate(accessGrant, accessGrantAttributesHolder);

        boolean isUpdated = this.patchRequest(accessGrantGuid, consentRequestJSON);
        if (!isUpdated) {
            throw new AccessGrantManagementException("Unable to update grant attributes");
        }
    }

    /**
     * Update the refresh token value of the grant.
     * 
     * @param accessGrant
     *            the access grant.
     */
    @Override
    public void updateRefreshToken(AccessGrant accessGrant) {
        // Rotation reads the stored collaborators and writes a new array, so the grant's guid must
        // name an existing consent.
        boolean isUpdated = this.patchAddNewRefreshToken(accessGrant);

        if (!isUpdated) {
            throw new AccessGrantManagementException("Unable to update refresh token");
        }

    }

    /**
     * Used after a lookup by the current token: PATCHes collaborators to a single 'RT:' entry,
     * which drops every 'RT-PREVIOUS:' entry of the consent.
     */
    private boolean removePreviousRefreshToken(AccessGrant accessGrant) {
        JSONObject updateRefreshToken = new JSONObject();
        JSONArray collaborators = new JSONArray();

        // This should remove all collaborators and set to just one, the current refresh token.
        collaborators.add(PREFIX_RT + accessGrant.getHashedRefreshTokenValue());
        updateRefreshToken.put("collaborators", collaborators);

        return this.patchRequest(accessGrant.getGuid(), updateRefreshToken);
    }

    /**
     * Shared PATCH helper for partial updates; returns true only on a 200 response and throws only
     * when the request cannot be sent or its response cannot be read.
     */
    private boolean patchRequest(String accessGrantGuid, JSONObject consentRequestJSON) {
        String consentRequestJSONString = consentRequestJSON.toJSONString();

        String url = String.format("%s%s/%s", this.consentAPIHost, CONSENT_URL_EXTENSION, accessGrantGuid);
        HttpPatch request = new HttpPatch(url);
        request.addHeader("Content-Type", "application/json");
        this.addAuthorizationHeader(request);
        StringEntity entity;

        try {
            entity = new StringEntity(consentRequestJSONString);
        } catch (UnsupportedEncodingException e) {
            throw new AccessGrantManagementException("Unable to encode entity", e);
        }

        request.setEntity(entity);

        HttpResponseObj responseObj = this.executeHttpRequest(request, HttpStatus.SC_OK);

        if (responseObj != null) {
            return responseObj.getStatusCode() == HttpStatus.SC_OK;
        }

        return false;
    }

    /**
     * Rotates refresh tokens: stored collaborators are turned into previous-token entries by the
     * configured policy, then the new hash is appended as the current entry. With the single
     * policy ['RT:c'] and new token d become ['RT-PREVIOUS:c', 'RT:d']; with the many policy
     * ['RT-PREVIOUS:a', 'RT:b'] and d become ['RT-PREVIOUS:a', 'RT-PREVIOUS:b', 'RT:d'].
     */
    private boolean patchAddNewRefreshToken(AccessGrant newAccessGrant) {
        GrantHolder previousGrant = this.getGrantHolderByGuid(newAccessGrant.getGuid());

        // Null when the holder was built without a collaborators array.
        JSONArray previousCollaborators = previousGrant.getCollaborators();

        if (previousCollaborators == null) {
            // Base case, there are no collaborators
            previousCollaborators = new JSONArray();
        }

        JSONArray collaborators = this.isManageManyPreviousRT ?
                this.manageManyPreviousRT(previousCollaborators) :
                this.manageOnePreviousRT(previousCollaborators);

        // Appended last, and neither policy emits an 'RT:' entry, so the result holds exactly one
        // current-token entry.
        collaborators.add(PREFIX_RT + newAccessGrant.getHashedRefreshTokenValue());

        JSONObject consentRequestJSON = new JSONObject();
        consentRequestJSON.put("collaborators", collaborators);
        String consentRequestJSONString = consentRequestJSON.toJSONString();

        String url = String.format("%s%s/%s", this.consentAPIHost, CONSENT_URL_EXTENSION, newAccessGrant.getGuid());
        HttpPatch request = new HttpPatch(url);
        request.addHeader("Content-Type", "application/json");
        this.addAuthorizationHeader(request);
        StringEntity entity;

        try {
            entity = new StringEntity(consentRequestJSONString);
        } catch (UnsupportedEncodingException e) {
            throw new AccessGrantManagementException("Unable to encode entity", e);
        }

        request.setEntity(entity);

        HttpResponseObj responseObj = this.executeHttpRequest(request, HttpStatus.SC_OK);

        if (responseObj != null) {
            return responseObj.getStatusCode() == HttpStatus.SC_OK;
        }

        return false;
    }

    /**
     * Keeps every stored entry and relabels the current one; 'RT-PREVIOUS:' does not contain the
     * text 'RT:', so existing previous entries pass through unchanged and the list grows by one
     * previous token per rotation.
     */
    private JSONArray manageManyPreviousRT(final JSONArray previousCollaborators) {
        JSONArray collaborators = new JSONArray();

        for (Object collaborator : previousCollaborators) {
            String collaboratorStr = String.valueOf(collaborator);
            // replaceFirst takes a regular expression, but 'RT:' has no special characters, so it
            // matches literally at the start of a current entry.
            collaboratorStr = collaboratorStr.replaceFirst(PREFIX_RT, PREFIX_RT_PREVIOUS);

            collaborators.add(collaboratorStr);
        }

        return collaborators;
    }

    /**
     * Keeps at most one previous token. The two prefixes differ at their third character, so an
     * 'RT-PREVIOUS:' entry never passes startsWith('RT:'); when several entries of one kind exist,
     * the last one scanned wins.
     */
    private JSONArray manageOnePreviousRT(final JSONArray previousCollaborators) {
        JSONArray collaborators = new JSONArray();
        String previousRT = null;
        String currentRT = null;

        // Scan through the previous collaborators and see if the current refresh token or a previous refresh token is
        // present
        for (Object collaborator : previousCollaborators) {
            String collaboratorStr = String.valueOf(collaborator);

            if (collaboratorStr.startsWith(PREFIX_RT)) {
                currentRT = collaboratorStr.replaceFirst(PREFIX_RT, "");
            } else if (collaboratorStr.startsWith(PREFIX_RT_PREVIOUS)) {
                previousRT = collaboratorStr.replaceFirst(PREFIX_RT_PREVIOUS, "");
            }
        }

        // Determine which refresh token, current or previous, to set as the value for the previous refresh token
        if (StringUtils.isEmpty(previousRT) && !StringUtils.isEmpty(currentRT)) {
            // no previous refresh token exists, but a current refresh token does exist. This is a miss case, but we
            // recover by using the currentRT.
            collaborators.add(PREFIX_RT_PREVIOUS + currentRT);
        } else {
            // Otherwise keep the value of the previous RT and discard the currentRT.
            collaborators.add(PREFIX_RT_PREVIOUS + previousRT);
        }

        return collaborators;
    }

    /**
     * Builds the full body for saveGrant from override-or-default values for status, purpose,
     * audience, definition, data text and title, plus the grant subject, the configured actor, the
     * parsed definition object, the current refresh-token collaborator, and finally data and
     * consentContext.
     */
    private JSONObject generateConsentRequest(AccessGrant accessGrant,
            AccessGrantAttributesHolder accessGrantAttributesHolder) {
        JSONObject newRequest = new JSONObject();

        // Determine variables to use for the consent request
        String status = this.getGrantValue(accessGrantAttributesHolder.getExtendedGrantAttrs(), GRANT_OVERRIDE_STATUS,
                DEFAULT_STATUS);
        String purpose = this.getGrantValue(accessGrantAttributesHolder.getExtendedGrantAttrs(), GRANT_OVERRIDE_PURPOSE,
                DEFAULT_PURPOSE);
        // Audience defaults to the grant's client id, which the client-id searches match on;
        // overriding it means getByClientId for that client will not find the consent.
        String audience = this.getGrantValue(accessGrantAttributesHolder.getExtendedGrantAttrs(),
                GRANT_OVERRIDE_AUDIENCE, accessGrant.getClientId());
        String definition = this.getGrantValue(accessGrantAttributesHolder.getExtendedGrantAttrs(),
                GRANT_OVERRIDE_DEFINITION, this.defaultConsentDefinition);
        String dataText = this.getGrantValue(accessGrantAttributesHolder.getExtendedGrantAttrs(), GRANT_OVERRIDE_DATATEXT,
                this.defaultDataText);
        String title = this.getGrantValue(accessGrantAttributesHolder.getExtendedGrantAttrs(), GRANT_OVERRIDE_TITLE,
                DEFAULT_TITLE);

        newRequest.put("status", status);
        newRequest.put("subject", accessGrant.getUniqueUserIdentifer());
        newRequest.put("audience", audience);
        newRequest.put("titleText", title);
        newRequest.put("purposeText", purpose);
        newRequest.put("actor", this.consentAPIActor);

        // dataText is omitted entirely when empty, including when no default is configured and no
        // override is given.
        if (!StringUtils.isEmpty(dataText)) {
            newRequest.put("dataText", dataText);
        }

        JSONParser parser = new JSONParser();
        JSONObject definitionObject;

        try {
            this.log.debug("Parsing definition object: " + definition);
            // The definition must be a JSON object string; an unparseable override falls back to
            // the configured default, and an unparseable default aborts the save.
            definitionObject = (JSONObject) parser.parse(definition);
        } catch (ParseException e) {
            this.log.error("Could not parse definition object, retrying with default: " + definition, e);

            try {
                definitionObject = (JSONObject) parser.parse(this.defaultConsentDefinition);
            } catch (ParseException e1) {
                String msg = "Could not parse default definition object: " + this.defaultConsentDefinition;
                this.log.error(msg, e1);
                throw (AccessGrantManagementException) new AccessGrantManagementException(msg, e1).initCause(e1);
            }
        }

        // json-simple yields null for the JSON text null, which is rejected here.
        if (definitionObject == null) {
            throw new AccessGrantManagementException("Could not parse definition object");
        }

        newRequest.put("definition", definitionObject);

        JSONArray collaborators = new JSONArray();
        // A new consent starts with only the current token's hash; previous-token entries appear
        // only through rotation.
        collaborators.add(PREFIX_RT + accessGrant.getHashedRefreshTokenValue());
        newRequest.put("collaborators", collaborators);

        this.addGrantAttributes(newRequest, accessGrantAttributesHolder);

        // Runs last because it may change the grant's expiry, and it throws when the sharing
        // expiry is missing or past.
        this.addContextAttributes(newRequest, accessGrant, accessGrantAttributesHolder);

        return newRequest;
    }

    /**
     * Partial body for updateGrantAttributes; consentContext is rebuilt from the grant, so the
     * sharing-expiry check in addContextAttributes applies to attribute updates as well.
     */
    private JSONObject generateConsentRequestUpdate(AccessGrant accessGrant,
            AccessGrantAttributesHolder accessGrantAttributesHolder) {
        JSONObject newRequest = new JSONObject();

        newRequest.put("actor", this.consentAPIActor);

        this.addGrantAttributes(newRequest, accessGrantAttributesHolder);

        this.addContextAttributes(newRequest, accessGrant, accessGrantAttributesHolder);

        return newRequest;
    }

    private List<GrantHolder> getGrantHolderByUserKeyClientId(String userKey, String clientId) {
        // Values are URL-encoded so characters such as & or = in a user key cannot split the
        // query; for example 'a&b' is sent as 'a%26b'.
        String filter = String.format("subject=%s&audience=%s", this.encodeQueryValue(userKey),
                this.encodeQueryValue(clientId));
        return this.searchGrantHolderByFilter(filter, false);
    }

    private List<GrantHolder> getGrantHolderByUserKey(String userKey) {
        String filter = String.format("subject=%s", this.encodeQueryValue(userKey));
        return this.searchGrantHolderByFilter(filter, false);
    }

    /**
     * @param hashedRefreshToken
     *            hashed refresh token
     */
    private List<GrantHolder> getGrantHolderByHashedRefreshToken(String hashedRefreshToken) {
        // Matches consents whose collaborators include 'RT:' followed by this hash, that is, the
        // current token.
        String filter = String.format("collaborator=" + PREFIX_RT + "%s", hashedRefreshToken);
        return this.searchGrantHolderByFilter(filter, false);
    }

    private List<GrantHolder> getGrantHolderByPreviousHashedRefreshToken(String hashedRefreshToken) {
        // Matches the previous-token entry and asks deserialization to reset updated to 0 on each
        // returned grant.
        String filter = String.format("collaborator=" + PREFIX_RT_PREVIOUS + "%s", hashedRefreshToken);
        return this.searchGrantHolderByFilter(filter, true);
    }

    private List<GrantHolder> getGrantHolderByClientId(String clientId) {
        String filter = String.format("audience=%s", this.encodeQueryValue(clientId));
        return this.searchGrantHolderByFilter(filter, false);
    }

    // URL-encodes a value placed into the search query string
    private String encodeQueryValue(String value) {
        if (value == null) {
            return null;
        }
        // UTF-8 is a charset every JVM must support, so the fallback to the raw value is not
        // reached in practice.
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Runs a GET with the given query and turns the response's _embedded.consents array into grant
     * holders. A non-200 status or a body without that array gives an empty list, an unparseable
     * body throws, and consents that deserializeAccessGrant rejects are skipped, so the list can
     * be shorter than the service's result.
     */
    private List<GrantHolder> searchGrantHolderByFilter(String filter, boolean resetUpdated) {
        String url = String.format("%s%s?%s", this.consentAPIHost, CONSENT_URL_EXTENSION, filter);

        this.log.debug("Calling URL: " + url);

        HttpGet request = new HttpGet(url);
        request.addHeader("Content-Type", "application/json");
        this.addAuthorizationHeader(request);

        HttpResponseObj responseObj = this.executeHttpRequest(request, HttpStatus.SC_OK);
        if (responseObj == null) {
            return new ArrayList<>();
        }

        JSONParser parser = new JSONParser();
        JSONObject responseJSONObj;
        try {
            // The body must be a JSON object; any other JSON value fails the cast.
            responseJSONObj = (JSONObject) parser.parse(responseObj.getResponseBody());
        } catch (ParseException e) {
            throw new AccessGrantManagementException("Unable to parse Consent API response", e);
        }

        List<GrantHolder> returnList = new ArrayList<>();

        if (!responseJSONObj.containsKey("_embedded")) {
            return returnList;
        }

        JSONObject embeddedObject = (JSONObject) responseJSONObj.get("_embedded");
        if (!embeddedObject.containsKey("consents") || !(embeddedObject.get("consents") instanceof JSONArray)) {
            return returnList;
        }

        JSONArray consentArray = (JSONArray) embeddedObject.get("consents");
        for (Object consentObject : consentArray) {
            JSONObject consentJSON = (JSONObject) consentObject;
            // Each consent's id becomes the guid of the rebuilt grant.
            GrantHolder grantHolder = this.deserializeAccessGrant(String.valueOf(consentJSON.get("id")), consentJSON,
                    resetUpdated);
            if (grantHolder != null) {
                returnList.add(grantHolder);
            }
        }

        return returnList;
    }

    /**
     * Fetches one consent by id; a non-200 status gives null, and the consent must still pass
     * deserializeAccessGrant's checks to be returned.
     */
    private GrantHolder getGrantHolderByGuid(String accessGrantGuid) {
        String url = String.format("%s%s/%s", this.consentAPIHost, CONSENT_URL_EXTENSION, accessGrantGuid);
        HttpGet request = new HttpGet(url);
        request.addHeader("Content-Type", "application/json");
        this.addAuthorizationHeader(request);

        HttpResponseObj responseObj = this.executeHttpRequest(request, HttpStatus.SC_OK);
        if (responseObj == null) {
            return null;
        }

        JSONParser parser = new JSONParser();
        JSONObject responseJSONObj;
        try {
            responseJSONObj = (JSONObject) parser.parse(responseObj.getResponseBody());
        } catch (ParseException e) {
            throw new AccessGrantManagementException("Unable to parse Consent API response", e);
        }

        return this.deserializeAccessGrant(accessGrantGuid, responseJSONObj, false);
    }

    private boolean deleteGrantHolderByUserGuid(String userKey, String accessGrantGuid) {
        AccessGrant accessGrant = this.getByGuid(accessGrantGuid);
        // contentEquals is case-sensitive, so 'Alice' and 'alice' count as different users and the
        // delete is refused.
        if (accessGrant == null || !accessGrant.getUniqueUserIdentifer().contentEquals(userKey)) {
            return false;
        }

        return this.deleteGrantHolderByGuid(accessGrantGuid);
    }

    /**
     * Success requires exactly 204 No Content; executeHttpRequest skips reading a body for that
     * status.
     */
    private boolean deleteGrantHolderByGuid(String accessGrantGuid) {
        String url = String.format("%s%s/%s", this.consentAPIHost, CONSENT_URL_EXTENSION, accessGrantGuid);
        HttpDelete request = new HttpDelete(url);
        request.addHeader("Content-Type", "application/json");
        this.addAuthorizationHeader(request);

        HttpResponseObj responseObj = this.executeHttpRequest(request, HttpStatus.SC_NO_CONTENT);

        if (responseObj != null) {
            return responseObj.getStatusCode() == HttpStatus.SC_NO_CONTENT;
        }

        return false;
    }

    /**
     * Generate a grantHolder object from JSON
     * 
     * @param accessGrantGuid
     *            The consentId
     * @param responseJSONObj
     *            the JSON object of the response
     * @param resetUpdated
     *            if true set the updated field to zero
     * @return a grantHolder object with values populated
     */
    private GrantHolder deserializeAccessGrant(String accessGrantGuid, JSONObject responseJSONObj, boolean resetUpdated) {

        // Check status as accepted
        if (!responseJSONObj.containsKey("status") || !responseJSONObj.get("status").equals("accepted")) {
            return null;
        }

        // A consent missing any of these three keys is skipped even when accepted, so every holder
        // returned has collaborators.
        if (!responseJSONObj.containsKey("data") || !responseJSONObj.containsKey("consentContext")
                || !responseJSONObj.containsKey("collaborators")) {
            return null;
        }

        // The casts expect data and consentContext to be objects and collaborators an array, the
        // shapes generateConsentRequest writes.
        JSONObject extendedGrantAttrJSON = (JSONObject) responseJSONObj.get("data");
        JSONObject contextAttrJSON = (JSONObject) responseJSONObj.get("consentContext");
        JSONArray collaboratorsArray = (JSONArray) responseJSONObj.get("collaborators");

        // Extract the hashed refresh token from the collaborators array
        String hashedRefreshToken = this.getValueFromCollaborators(collaboratorsArray, PREFIX_RT);

        // Absent subject, grant type, audience, issued, expires and contextual qualifier become
        // null; an absent scope becomes an empty string.
        String uniqueUserId = responseJSONObj.containsKey("subject") ? responseJSONObj.get("subject").toString() : null;
        String grantType = contextAttrJSON.containsKey("grant-type") ?
                contextAttrJSON.get("grant-type").toString() :
                null;
        String scopeStr = contextAttrJSON.containsKey("scope") ? contextAttrJSON.get("scope").toString() : "";
        // Scopes are written space-separated by getScopeStr, so 'openid email' splits into two
        // scopes here.
        Scope scope = new Scope(scopeStr.split(" "));
        String clientId = responseJSONObj.containsKey("audience") ? responseJSONObj.get("audience").toString() : null;
        // json-simple parses JSON integers as Long, so these casts match the numbers
        // addContextAttributes wrote.
        Long issued = contextAttrJSON.containsKey("issued") ? (Long) contextAttrJSON.get("issued") : null;
        // updated falls back to 0 when absent or when the caller asked for a reset, as the
        // previous-token lookup does.
        long updated = (!resetUpdated && contextAttrJSON.containsKey("updated")) ?
                (Long) contextAttrJSON.get("updated") :
                0L;
        Long expires = contextAttrJSON.containsKey("expires") ? (Long) contextAttrJSON.get("expires") : null;
        String ctxQual = contextAttrJSON.containsKey("contextual-qualifier") ?
                contextAttrJSON.get("contextual-qualifier").toString() :
                null;

        AccessGrant accessGrant = new AccessGrant(hashedRefreshToken, accessGrantGuid, uniqueUserId, grantType, scope,
                clientId, issued, updated, expires, ctxQual);

        AttributeMap extendedGrantsAttrMap = this.convertJSONToAttrMap(extendedGrantAttrJSON);
        // Authentication context attributes are nested under authn-ctx-attrs; without that key an
        // empty map is used.
        AttributeMap contextAttrMap = this.convertJSONToAttrMap(contextAttrJSON.containsKey("authn-ctx-attrs") ?
                (JSONObject) contextAttrJSON.get("authn-ctx-attrs") :
                new JSONObject());
        AccessGrantAttributesHolder accessGrantAttributesHolder = new AccessGrantAttributesHolder(extendedGrantsAttrMap,
                contextAttrMap);

        // Keep the collaborators on the grant holder for later refresh token updates
        return new GrantHolder(accessGrantGuid, accessGrant, accessGrantAttributesHolder, collaboratorsArray);
    }

    /**
     * Returns the first entry starting with the prefix, with the prefix removed, or null; with
     * 'RT:' only current-token entries qualify because 'RT-PREVIOUS:' does not start with it.
     */
    private String getValueFromCollaborators(JSONArray collaboratorsArray, String prefix) {
        if (collaboratorsArray == null) {
            return null;
        }

        for (Object obj : collaboratorsArray) {
            String objStr = String.valueOf(obj);

            if (objStr.startsWith(prefix)) {
                return objStr.replaceFirst(prefix, "");
            }
        }

        return null;
    }

    /**
     * Only array-valued keys are copied, each element converted to a string; scalar and object
     * values are dropped. Example: {"a": ["x", 1], "b": "y"} yields a = [x, 1] and no b.
     */
    private AttributeMap convertJSONToAttrMap(JSONObject jsonObject) {
        AttributeMap returnMap = new AttributeMap();
        for (Object keyObj : jsonObject.keySet()) {
            Object keyObjValue = jsonObject.get(keyObj);
            if (!(keyObjValue instanceof JSONArray)) {
                continue;
            }
            String key = String.valueOf(keyObj);

            List<String> valueList = new ArrayList<>(((JSONArray) keyObjValue).size());
            for (Object currentValue : (JSONArray) keyObjValue) {
                valueList.add(String.valueOf(currentValue));
            }

            AttributeValue value = new AttributeValue(valueList);
            returnMap.put(key, value);
        }

        return returnMap;
    }

    /**
     * Add extended grant attributes to the consent request JSON
     * 
     * @param newRequest
     *            The JSON Object to add to
     * @param accessGrantAttributesHolder
     *            holder for the extendedGrantAttributes and authnContext Attributes
     */
    private void addGrantAttributes(JSONObject newRequest, AccessGrantAttributesHolder accessGrantAttributesHolder) {
        JSONObject dataObject = new JSONObject();

        // A null extended map still writes an empty data object, so the key deserializeAccessGrant
        // requires is always present.
        if (accessGrantAttributesHolder.getExtendedGrantAttrs() != null) {
            for (String key : accessGrantAttributesHolder.getExtendedGrantAttrs().keySet()) {
                AttributeValue contextValues = accessGrantAttributesHolder.getExtendedGrantAttrs().get(key);
                Collection<String> ctxValCollection = contextValues.getValuesAsCollection();

                // Each attribute is stored as a JSON array, the shape convertJSONToAttrMap reads
                // back.
                dataObject.put(key, ctxValCollection);
            }
        }

        newRequest.put("data", dataObject);
    }

    /**
     * Add consentContext attributes to the consent request JSON
     * 
     * @param newRequest
     *            The JSON Object to add to
     * @param accessGrant
     *            The AccessGrant Object
     * @param accessGrantAttributesHolder
     *            holder for the extendedGrantAttributes and authnContext Attributes
     */
    private void addContextAttributes(JSONObject newRequest, AccessGrant accessGrant,
            AccessGrantAttributesHolder accessGrantAttributesHolder) {
        // Looks up the OAuth client and lets PersistentGrantLifetimeHelper set the grant's expiry
        // for it before the sharing cap below; this changes the caller's AccessGrant.
        Client client = MgmtFactory.getClientManager().getClient(accessGrant.getClientId());
        PersistentGrantLifetimeHelper.setExpirationOnGrant(accessGrant, client, null);

        // SHARING_DURATION_EXPIRES_AT holds epoch seconds, given either as a Long object or as a
        // numeric string; a non-numeric string throws NumberFormatException.
        Long sharingDurationExpiresSeconds = 0L;
        if (accessGrantAttributesHolder.getExtendedGrantAttrs().containsKey("SHARING_DURATION_EXPIRES_AT")) {
            if (accessGrantAttributesHolder.getExtendedGrantAttrs().get("SHARING_DURATION_EXPIRES_AT")
                    .getObjectValue() instanceof Long) {
                sharingDurationExpiresSeconds = (Long) accessGrantAttributesHolder.getExtendedGrantAttrs()
                        .get("SHARING_DURATION_EXPIRES_AT").getObjectValue();
            } else {
                sharingDurationExpiresSeconds = Long.valueOf(accessGrantAttributesHolder.getExtendedGrantAttrs()
                        .get("SHARING_DURATION_EXPIRES_AT").getValue());
            }
        }

        // An absent attribute leaves 0, which is always before now, so a save or update without a
        // future sharing expiry fails here.
        if (sharingDurationExpiresSeconds < Instant.now().getEpochSecond()) {
            throw new AccessGrantManagementException("Refresh token expired");
        }

        // Grant expiry is in milliseconds, so the seconds are multiplied by 1000 and the earlier
        // value is kept. Example: a sharing expiry of 2000000000 s and a grant expiry of
        // 2500000000000 ms give 2000000000000 ms, while a grant expiry of 1500000000000 ms stays
        // unchanged.
        if (accessGrant.getExpires() == null || accessGrant.getExpires() > (sharingDurationExpiresSeconds * 1000)) {
            accessGrant.setExpires(sharingDurationExpiresSeconds * 1000);
        }

        JSONObject dataObject = new JSONObject();
        // These keys are the ones deserializeAccessGrant reads back, so renaming one here breaks
        // the round trip.
        dataObject.put("contextual-qualifier", accessGrant.getContextualQualifier());
        if (accessGrant.getExpires() != null) {
            dataObject.put("expires", accessGrant.getExpires());
        }
        dataObject.put("grant-type", accessGrant.getGrantType());
        dataObject.put("issued", accessGrant.getIssued());
        dataObject.put("scope", accessGrant.getScope().getScopeStr());
        dataObject.put("updated", accessGrant.getUpdated());

        // Null authentication context attributes omit authn-ctx-attrs, which reads back as an
        // empty map.
        if (accessGrantAttributesHolder.getAuthnContextAttrs() != null) {
            JSONObject contextAttrs = new JSONObject();

            for (String key : accessGrantAttributesHolder.getAuthnContextAttrs().keySet()) {
                AttributeValue contextValues = accessGrantAttributesHolder.getAuthnContextAttrs().get(key);
                Collection<String> ctxValCollection = contextValues.getValuesAsCollection();
                contextAttrs.put(key, ctxValCollection);
            }

            dataObject.put("authn-ctx-attrs", contextAttrs);
        }

        newRequest.put("consentContext", dataObject);
    }

    /**
     * Determines which value to use from defaults and overrides
     * 
     * @param extendedGrantAttrs
     *            the extended grant attributes
     * @param grantAttr
     *            the grant value to return to use
     * @param defaultValue
     *            the default value
     * @return the value to use
     */
    private String getGrantValue(AttributeMap extendedGrantAttrs, final String grantAttr, final String defaultValue) {
        // Falls back to the default when the map is null, the key is absent, or its single value
        // is null or blank. Example: a CONSENTAPI_STATUS of '  ' gives 'accepted'.
        if (extendedGrantAttrs == null) {
            this.log.debug("extendedGrantAttrs is null, returning defaultValue: " + grantAttr + ", " + defaultValue);
            return defaultValue;
        }

        if (!extendedGrantAttrs.containsKey(grantAttr)) {
            this.log.debug("extendedGrantAttrs does not contain grantAttr, returning defaultValue: " + grantAttr + ", "
                    + defaultValue);
            return defaultValue;
        }

        String returnValue = extendedGrantAttrs.getSingleValue(grantAttr);
        if (returnValue != null && !returnValue.trim().equals("")) {
            return returnValue;
        }

        this.log.debug("grantAttr is null, returning defaultValue: " + grantAttr + ", " + defaultValue);

        return defaultValue;
    }

    /**
     * A present key returns its stored string, or an empty string when it has no value; only an
     * absent key takes the default.
     */
    private String getConfig(ConfigStore configStore, final String configName, final String defaultValue) {
        if (configStore.getKeys().contains(configName)) {
            return configStore.getStringValue(configName, "");
        }

        return defaultValue;
    }

    private String getConfig(ConfigStore configStore, final String configName) {
        return this.getConfig(configStore, configName, null);
    }

    /**
     * Absent keys and keys without a value both read as false.
     */
    private Boolean getConfigBoolean(ConfigStore configStore, String configName) {
        if (configStore.getKeys().contains(configName)) {
            try {
                return configStore.getBooleanValue(configName);
            } catch (NoSuchValueException e) {
                return false;
            }
        }

        return false;
    }

    /**
     * An unparseable number is logged and replaced by the default; for example 'abc' for
     * HTTP_MAX_CONNECTIONS gives 100.
     */
    private Integer getConfigInteger(ConfigStore configStore, final String configName, int defaultValue) {

        if (configStore.getKeys().contains(configName)) {
            String stringVal;
            try {
                stringVal = configStore.getStringValue(configName);
            } catch (NoSuchValueException e) {
                return -1;
            }
            try {
                return Integer.parseInt(stringVal);
            } catch (NumberFormatException e) {
                this.log.error(String.format("There was an issue parsing %s into an integer", stringVal));
            }
        }

        return defaultValue;
    }

    /**
     * Reads every setting into fields, then builds the HTTP client, so it must finish before any
     * request is made; both constructors call it.
     */
    private void loadConfig() throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
        this.log.debug("Loading config");
        boolean ignoreSSLErrors = this.getConfigBoolean(configStore, CONFIG_IGNORESSL);
        isManageManyPreviousRT = this.getConfigBoolean(configStore, GRANT_MANAGE_MANY_RT);
        int maxConnections = this.getConfigInteger(configStore, CONFIG_MAXCONNECTIONS, DEFAULT_MAXCONNECTIONS);
        int idleTimeout = this.getConfigInteger(configStore, CONFIG_IDLE_TIMEOUT, DEFAULT_IDLE_TIMEOUT);
        this.log.debug("Finish loading idle timeout");

        this.defaultDataText = this.getConfig(configStore, CONFIG_CONSENTAPI_DATATEXT);
        this.consentAPIHost = this.getConfig(configStore, CONFIG_CONSENTAPI_HOST);
        this.consentAPIAdminScope = this.getConfig(configStore, CONFIG_CONSENTAPI_SCOPE, DEFAULT_ADMIN_SCOPE);
        this.consentAPIClientATM = this.getConfig(configStore, CONFIG_CONSENTAPI_ATM);
        this.consentAPIClientId = this.getConfig(configStore, CONFIG_CONSENTAPI_CLIENTID);
        this.consentAPIActor = this.getConfig(configStore, CONFIG_CONSENTAPI_ACTOR, DEFAULT_CONSENT_ACTOR);
        this.consentAPIATSubject = this.getConfig(configStore, CONFIG_CONSENTAPI_AT_SUBJECT, null);

        // Credentials are read directly, so absent keys become empty strings and the Basic header
        // is skipped.
        String username = configStore.getStringValue(CONFIG_CONSENTAPI_USERNAME, "");
        String password = configStore.getStringValue(CONFIG_CONSENTAPI_PASSWORD, "");

        if (!StringUtils.isEmpty(username) && !StringUtils.isEmpty(password)) {
            // Example: username u and password p encode 'u:p' into the header value 'Basic dTpw'.
            this.basicAuthString = "Basic "
                    + new String(Base64.getEncoder().encode((username + ":" + password).getBytes()));
        }

        this.defaultConsentDefinition = this.getConfig(configStore, CONFIG_CONSENTDEFINITION);
        this.log.debug("Finish loading config");

        this.prepareHttpConnection(maxConnections, idleTimeout, ignoreSSLErrors);
    }

    /**
     * Builds the TLS context, registers plain and TLS socket factories, sizes the shared pool and
     * creates the client with fixed timeouts; HTTPS connections are limited to TLSv1.2.
     */
    private void prepareHttpConnection(int maxConnections, int idleTimeout, boolean ignoreSSLErrors)
            throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        // Allow TLSv1.2 protocol only
        String[] httpsProtocolSupport = new String[] { "TLSv1.2" };
        HostnameVerifier hostnameVerifier = DEFAULT_HOSTNAMEVERIFIER;

        SSLContextBuilder sslContextBuilder = SSLContexts.custom();

        // With HTTP_IGNORE_SSL set, any certificate chain is accepted and host names are not
        // checked.
        if (ignoreSSLErrors) {
            hostnameVerifier = new NoopHostnameVerifier();

            sslContextBuilder.loadTrustMaterial(null, new TrustStrategy() {
                @Override
                public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    return true;
                }
            });
        }

        // Without that flag the builder loads no custom trust material, so the JVM's default trust
        // store applies.
        SSLContext sslContext = sslContextBuilder.build();
        Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory> create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", new SSLConnectionSocketFactory(sslContext, httpsProtocolSupport, null,
                        hostnameVerifier))
                .build();

        clientContext = HttpClientContext.create();
        clientContext.setAttribute("http.socket-factory-registry", socketFactoryRegistry);
        SSLConnectionSocketFactory socketFactory = new SSLConnectionSocketFactory(sslContext, httpsProtocolSupport,
                null, hostnameVerifier);

        // Connections idle longer than idleTimeout ms are checked before reuse; at most 5
        // connections go to one route at a time, up to maxConnections in total.
        this.poolingConnManager.setValidateAfterInactivity(idleTimeout);
        this.poolingConnManager.setDefaultMaxPerRoute(5);
        this.poolingConnManager.setMaxTotal(maxConnections);

        // Timeouts in milliseconds: 2000 to connect, 1000 to lease a pooled connection, and 25000
        // waiting for data.
        final RequestConfig config = RequestConfig.custom().setConnectTimeout(2000).setConnectionRequestTimeout(1000)
                .setSocketTimeout(25000).build();

        HttpClientBuilder httpClientBuilder = HttpClientBuilder.create()
                .setConnectionManager(this.poolingConnManager)
                .setKeepAliveStrategy(DefaultConnectionKeepAliveStrategy.INSTANCE).evictExpiredConnections()
                .setSSLSocketFactory(socketFactory).setDefaultRequestConfig(config);

        httpClientBuilder.setMaxConnTotal(maxConnections);
        // Built last so the client uses the pool and request settings configured above.
        this.httpClient = httpClientBuilder.build();
    }

    /**
     * Sends the request through the shared client and reads the whole body as text. I/O failures
     * and an unreadable body throw, while a status other than expectedStatus returns null, so
     * callers treat null as failure. Line breaks are dropped while reading.
     */
    private HttpResponseObj executeHttpRequest(HttpRequestBase request, int expectedStatus) {
        HttpResponseObj responseObj;

        CloseableHttpResponse response;
        try {
            response = this.httpClient.execute(request, this.clientContext);
        } catch (IOException e) {
            throw new AccessGrantManagementException("Error performing request", e);
        }

        if (response == null) {
            this.log.trace("Response is null for the request");
            throw new AccessGrantManagementException("Response is null");
        }

        try {
            String responseContent = null;
            // A 204 response has no entity to read
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_NO_CONTENT) {
                try (BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(response.getEntity().getContent()));) {
                    StringBuffer result = new StringBuffer();

                    String line = bufferedReader.readLine();
                    while (line != null) {
                        result.append(line);
                        line = bufferedReader.readLine();
                    }
                    this.log.trace("Response is: " + result.toString());
                    responseContent = result.toString();
                }
            }

            // For 204 the content stays null, so DELETE callers never parse a body.
            responseObj = new HttpResponseObj(response.getStatusLine().getStatusCode(), responseContent);
        } catch (UnsupportedOperationException | IOException e) {
            throw new AccessGrantManagementException("Unable to read response", e);
        }

        // The body has already been read at this point, so a response with an unexpected status is
        // consumed before null is returned.
        if (responseObj.getStatusCode() != expectedStatus) {
            return null;
        }

        return responseObj;
    }

    /**
     * Prefers the prebuilt Basic header; otherwise issues a new bearer token for every request
     * through AccessTokenIssuer, with the configured subject and active set to true, the admin
     * scope, client id and access token manager.
     */
    private void addAuthorizationHeader(HttpRequestBase request) {
        if (!StringUtils.isBlank(this.basicAuthString)) {
            request.addHeader("Authorization", this.basicAuthString);
            return;
        }

        Map<String, Object> attributes = new HashMap<>();
        attributes.put("sub", this.consentAPIATSubject);
        attributes.put("active", true);

        String accessToken = AccessTokenIssuer.issueToken(attributes, this.consentAPIAdminScope, this.consentAPIClientId,
                this.consentAPIClientATM);

        request.addHeader("Authorization", "Bearer " + accessToken);
    }

    /**
     * Pairs a rebuilt AccessGrant with its attribute holder and the raw collaborators array, which
     * patchAddNewRefreshToken needs in order to rotate tokens.
     */
    protected static class GrantHolder {
        private final String accessGrantGuid;
        private final AccessGrant accessGrant;
        private final AccessGrantAttributesHolder accessGrantAttributesHolder;
        private JSONArray collaborators;

        /**
         * Leaves collaborators null; patchAddNewRefreshToken treats that as an empty array.
         */
        protected GrantHolder(String accessGrantGuid, AccessGrant accessGrant,
                AccessGrantAttributesHolder accessGrantAttributesHolder) {
            this.accessGrantGuid = accessGrantGuid;
            this.accessGrant = accessGrant;
            this.accessGrantAttributesHolder = accessGrantAttributesHolder;
        }

        protected GrantHolder(String accessGrantGuid, AccessGrant accessGrant,
                AccessGrantAttributesHolder accessGrantAttributesHolder, JSONArray collaborators) {
            this.accessGrantGuid = accessGrantGuid;
            this.accessGrant = accessGrant;
            this.accessGrantAttributesHolder = accessGrantAttributesHolder;
            this.collaborators = collaborators;
        }

        public AccessGrant getAccessGrant() {
            return this.accessGrant;
        }

        public AccessGrantAttributesHolder getAccessGrantAttributesHolder() {
            return this.accessGrantAttributesHolder;
        }

        public String getAccessGrantGuid() {
            return this.accessGrantGuid;
        }

        public JSONArray getCollaborators() {
            return this.collaborators;
        }
    }

    @Override
    public String getServiceName() {
        // Fixed name reported through ServiceInformation.
        return "access-grant-manager";
    }
}
