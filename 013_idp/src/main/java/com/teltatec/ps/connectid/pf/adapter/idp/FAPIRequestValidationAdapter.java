/*
 * Validates the claims of a signed authorization request object as an identity-provider
 * authentication adapter and, when they pass, returns a random user key plus the requested claims,
 * scopes and OAuth client details as attributes. lookupAuthN first enforces an epoch-seconds
 * cutoff, then requires signed-request claims in its input parameters, checks client_id, exp, the
 * openid scope and the claims member, and hands the results to returnAuthnResponse. Any failed
 * check goes through errorResponse, which writes a 400 error page and returns an in-progress
 * response. ResultException carries a failing member name and message from the nested claim checks
 * back to the single catch in lookupAuthN.
 */
package com.teltatec.ps.connectid.pf.adapter.idp;

import com.teltatec.sdk.AuthnAdapterResponse;
import com.teltatec.sdk.IdpAuthenticationAdapterV2;
import com.teltatec.sdk.template.TemplateRendererUtil;
import com.teltatec.sdk.template.TemplateRendererUtilException;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.sourceid.oauth20.domain.Client;
import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.attribute.AttributeValue;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.AdapterConfigurationGuiDescriptor;
import org.sourceid.saml20.adapter.idp.authn.AuthnPolicy;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthnAdapterDescriptor;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;

/**
 * Only the parameter-map lookupAuthN does real work; configure ignores its settings and
 * logoutAuthN always reports success.
 */
public class FAPIRequestValidationAdapter implements IdpAuthenticationAdapterV2 {

    /**
     * Epoch seconds after which the adapter warns, and after which it refuses to run
     */
    private static final int EXPIRE_WARNING_TIME = 1717113540; // 5/30/2024
    /**
     * Both limits are compared with a strict greater-than against whole epoch seconds, so a call
     * at exactly either value still counts as before it.
     */
    private static final int EXPIRE_TIME = 1719791940; // 6/30/2024

    /**
     * Each key below is declared in the constructor's contract and is also put into the attribute
     * map by returnAuthnResponse, so adding or renaming one means changing both places.
     */
    private static final String RETURNATTR_USERKEY = "userKey";
    /**
     * Claims requested in the request object
     */
    private static final String RETURNATTR_CLAIMS_USERINFO = "claims_userinfo";
    private static final String RETURNATTR_CLAIMS_IDTOKEN = "claims_idtoken";
    /**
     * Holds the whole 'claims' object of the request, or an empty map when the request has none.
     */
    private static final String RETURNATTR_CLAIMS_PARAMETER = "claims_parameter";
    /**
     * Holds the raw scope string as received, not the split list.
     */
    private static final String RETURNATTR_REQUESTED_SCOPES = "requested_scopes";
    /**
     * OAuth Client ID as displayed in PingFederate configuration portal
     */
    private static final String RETURNATTR_CLIENT_ID = "rp_client_id";
    /**
     * OAuth Client Name as displayed in PingFederate configuration portal
     */
    private static final String RETURNATTR_CLIENT_NAME = "rp_client_name";
    /**
     * OAuth Client Description as displayed in PingFederate configuration portal
     */
    private static final String RETURNATTR_CLIENT_DESC = "rp_client_description";
    /**
     * OAuth Client Logo URL as displayed in PingFederate configuration portal
     */
    private static final String RETURNATTR_CLIENT_LOGOURI = "rp_client_logo_uri";

    private final Log log = LogFactory.getLog(this.getClass());
    /**
     * Built once in the constructor and returned unchanged by getAdapterDescriptor.
     */
    private final IdpAuthnAdapterDescriptor descriptor;

    public FAPIRequestValidationAdapter() {
        AdapterConfigurationGuiDescriptor guiDescriptor = new AdapterConfigurationGuiDescriptor("FAPI Request Validation Adapter Configuration");

        Set<String> contract = new HashSet<>();
        contract.add(RETURNATTR_USERKEY);
        contract.add(RETURNATTR_CLAIMS_USERINFO);
        contract.add(RETURNATTR_CLAIMS_IDTOKEN);
        contract.add(RETURNATTR_CLAIMS_PARAMETER);
        contract.add(RETURNATTR_REQUESTED_SCOPES);
        contract.add(RETURNATTR_CLIENT_ID);
        contract.add(RETURNATTR_CLIENT_NAME);
        contract.add(RETURNATTR_CLIENT_DESC);
        contract.add(RETURNATTR_CLIENT_LOGOURI);

        // The GUI descriptor gets no fields added, so the adapter exposes no settings, which
        // matches the empty configure method.
        descriptor = new IdpAuthnAdapterDescriptor(this, "FAPI Request Validation Adapter", contract, true, guiDescriptor, false);
    }

    @Override
    public IdpAuthnAdapterDescriptor getAdapterDescriptor() {
        return descriptor;
    }

    @Override
    public boolean logoutAuthN(Map authnIdentifiers, HttpServletRequest req, HttpServletResponse resp, String resumePath) {
        return true;
    }

    @Override
    public void configure(Configuration configuration) {
    }

    @Override
    public Map<String, Object> getAdapterInfo() {
        // Returns null rather than an empty map.
        return null;
    }

    @Override
    public AuthnAdapterResponse lookupAuthN(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> inParameters) throws AuthnAdapterException, IOException {

        // Refuse to run after the expiry time and warn as it approaches.
        Long now = Instant.now().getEpochSecond();
        // Because the warning limit is below the hard limit, the else-if only fires in the window
        // between them; one second past the warning limit logs a warning and carries on.
        if (now > EXPIRE_TIME) {
            log.error("This module will only allowed to be used prior to June 30, 2024. This process will stop here.");
            throw new AuthnAdapterException("FAPIRequestValidatorAdapter usage expired");
        } else if (now > EXPIRE_WARNING_TIME) {
            log.warn("This module will only allowed to be used prior to June 30, 2024. The date is approaching...");
        }

        AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();
        // This object is used only for error responses; the success path builds its own.
        authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS);

        // If no JWT claims set an error and return a failed status. Must be a JWT claim set in the authz request.
        Object jwtClaims = inParameters.get("com.teltatec.adapter.input.parameter.signed.request.claims");
        // A missing key yields null, which also fails instanceof, so absent and non-map claims
        // both get the same 'invalid_request_object' page.
        if (!(jwtClaims instanceof Map)) {
            log.debug("Ignoring. Not a JWT request.");
            return errorResponse(authnAdapterResponse, req, resp, "invalid_request_object", "Authorization request needs to be signed");
        }
        if (log.isDebugEnabled())
            log.debug("JWT Claims: " + jwtClaims.toString());

        try {
            // Pull objects from the JWT claims
            Map<String, Object> jwtObject = (Map<String, Object>) jwtClaims;

            // Check if a request parameter is present in the request or in the tracked parameters
            Map<String, Collection<String>> trackedParameters = inParameters.containsKey("com.teltatec.adapter.tracked.http.request.params") ? (Map<String, Collection<String>>) inParameters.get("com.teltatec.adapter.tracked.http.request.params") : null;
            // StringUtils.isEmpty treats both a missing parameter and an empty value as absent.
            boolean hasRequestParameter = !StringUtils.isEmpty(req.getParameter("request"));
            // Only the presence of the 'request' key is checked; its values are not read.
            boolean hasTrackedRequestParameter = trackedParameters != null && trackedParameters.containsKey("request");
            // client_id is required only when a 'request' parameter was seen, either directly or
            // among the tracked parameters; otherwise the claims pass without it.
            if ((hasRequestParameter || hasTrackedRequestParameter) && !jwtObject.containsKey("client_id")) {
                return errorResponse(authnAdapterResponse, req, resp, "invalid_request_object", "Request object missing 'client_id' member");
            }

            // The request object must carry an expiry
            if (!jwtObject.containsKey("exp"))
                return errorResponse(authnAdapterResponse, req, resp, "invalid_request_object", "Request object missing 'exp' member");

            // verify that the open id scope is present
            String scope = jwtObject.containsKey("scope") ? String.valueOf(jwtObject.get("scope")) : null;

            // The scope is read through String.valueOf, so a non-string value is checked by its
            // string form.
            boolean hasOpenIDScope = false;
            if (scope != null) {
                // Splitting on a single space and matching a whole element means 'openid profile'
                // passes, while 'openidx' fails; repeated spaces only add empty elements and do
                // not stop a match.
                String[] scopeSplit = scope.split(" ");
                List<String> scopeList = Arrays.asList(scopeSplit);
                hasOpenIDScope = scopeList.contains("openid");
            }

            // verify that the open id scope is present
            if (!hasOpenIDScope)
                return errorResponse(authnAdapterResponse, req, resp, "invalid_request", "Request object missing 'openid' scope");

            // Claims requested for the ID token and UserInfo
            Map claimsObject;
            List<String> claimsUserInfo;
            List<String> claimsIdToken;

            // Pull from the claims object asked for by either ID token or UserInfo
            if (jwtObject.containsKey("claims")) {
                // Reached only when the key exists, so this rejects a 'claims' member that is null
                // or not an object; the thrown ResultException becomes an 'invalid_request' page.
                validateMapExist(jwtObject, "claims");
                claimsObject = (Map) jwtObject.get("claims");
                // 'id_token' is mandatory inside claims, but 'userinfo' is not checked and may be
                // absent.
                validateMapExist(claimsObject, "id_token");

                Map userInfoObject = (Map) claimsObject.get("userinfo");
                // An absent 'userinfo' member gives a null list here, which later becomes a null
                // attribute rather than an empty one.
                claimsUserInfo = getClaims(userInfoObject);

                Map idObject = (Map) claimsObject.get("id_token");
                // Only the claim names, the map keys, are kept; each claim's request details stay
                // in claimsObject.
                claimsIdToken = getClaims(idObject);
            } else {
                // Without a claims member the lists are empty rather than null, so both claim
                // attributes are still set.
                claimsObject = new HashMap();
                claimsUserInfo = new ArrayList<>();
                claimsIdToken = new ArrayList<>();
            }

            // The client id comes from the input parameters, not from the request object's
            // client_id member.
            String clientId = String.valueOf(inParameters.get("com.teltatec.adapter.input.parameter.oauth.client.id"));
            return returnAuthnResponse(clientId, claimsObject, claimsUserInfo, claimsIdToken, scope);
        } catch (ResultException e) {
            // ResultException is the only exception caught here; other failures propagate to the
            // caller.
            log.debug(String.format("Issue validating claim: %s. Setting the result to %s.", e.getClaimName(), e.getResult()));
            return errorResponse(authnAdapterResponse, req, resp, "invalid_request", e.getResult());
        }
    }

    /**
     * ============= Helper Methods ==============
     */

    private AuthnAdapterResponse errorResponse(AuthnAdapterResponse authnAdapterResponse, HttpServletRequest req, HttpServletResponse resp, String errorCode, String message) throws TemplateRendererUtilException {
        Map<String, Object> params = new HashMap<>();
        params.put("errorCode", errorCode);
        params.put("message", message);

        // The status is set before rendering so the error page goes out with a 400 code.
        resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        TemplateRendererUtil.render(req, resp, "http.error.page.template.html", params);

        // The error page is already written, but the status stays IN_PROGRESS, not a failure, and
        // the caller's own object is returned.
        authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS);
        return authnAdapterResponse;
    }

    /**
     * A new random UUID serves as both the userKey attribute and the username, so each successful
     * call yields a different username.
     */
    private AuthnAdapterResponse returnAuthnResponse(String clientId, Map claimsParameter, List<String> claimsUserInfo, List<String> claimsIdToken, String scope) {

        // Create the user key and the return object
        String userKey = UUID.randomUUID().toString();
        AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();

        // Attribute Map returned to PingFederate
        Map<String, Object> attrs = new HashMap<>();
        attrs.put(RETURNATTR_USERKEY, userKey);
        attrs.put(RETURNATTR_REQUESTED_SCOPES, scope);
        attrs.put(RETURNATTR_CLAIMS_PARAMETER, claimsParameter);
        // The claim-name lists are wrapped in AttributeValue, while the claims map and scope
        // string go in as plain objects.
        attrs.put(RETURNATTR_CLAIMS_IDTOKEN, claimsIdToken == null ? null : new AttributeValue(claimsIdToken));
        attrs.put(RETURNATTR_CLAIMS_USERINFO, claimsUserInfo == null ? null : new AttributeValue(claimsUserInfo));

        // Client ID specific information
        Client clientData = MgmtFactory.getClientManager().getClient(clientId);
        if (log.isDebugEnabled())
            log.debug("Received client data - " + clientId + ", " + clientData);
        // The stored client id is the same one used for the lookup above, and the name,
        // description and logo URL are copied straight from that client record.
        attrs.put(RETURNATTR_CLIENT_ID, clientId);
        attrs.put(RETURNATTR_CLIENT_NAME, clientData.getName());
        attrs.put(RETURNATTR_CLIENT_DESC, clientData.getDescription());
        attrs.put(RETURNATTR_CLIENT_LOGOURI, clientData.getLogoUrl());

        authnAdapterResponse.setAttributeMap(attrs);
        authnAdapterResponse.setUsername(userKey);
        // SUCCESS is set only on this path, after the attribute map and username are in place.
        authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.SUCCESS);

        return authnAdapterResponse;
    }

    private void validateMapExist(Map<String, Object> parentObject, String claimName) throws ResultException {
        // Rejects a missing key and a present key whose value is null or not a map with one
        // message naming the member.
        if (!parentObject.containsKey(claimName) || !(parentObject.get(claimName) instanceof Map)) {
            throw new ResultException(claimName, "Request object '" + claimName + "' member missing or not an object");
        }
    }

    private List<String> getClaims(Map<String, Object> parentObject) {
        // Null passes through as null, so callers can tell an absent member from an empty one,
        // which gives an empty list.
        if (parentObject == null)
            return null;
        // Copies the keys into a new list in the map's iteration order, detached from later
        // changes to the map.
        return new ArrayList<>(parentObject.keySet());
    }

    @Override
    public Map lookupAuthN(HttpServletRequest req, HttpServletResponse resp, String partnerSpEntityId, AuthnPolicy authnPolicy, String resumePath) {
        // This older overload is not supported and always throws.
        throw new UnsupportedOperationException();
    }

    /**
     * Class for passing a result to the return back to the OAuth/OIDC client
     */
    protected static class ResultException extends Exception {
        private static final long serialVersionUID = -6083626748644290280L;

        /**
         * Name of the failing member, used only in the debug log.
         */
        private final String claimName;
        /**
         * Message shown as the description on the error page.
         */
        private final String result;

        protected ResultException(String claimName, String result) {
            this.claimName = claimName;
            this.result = result;
        }

        public String getClaimName() {
            return claimName;
        }

        public String getResult() {
            return result;
        }
    }
}
