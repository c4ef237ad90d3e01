/*
 * Decides, for a signed authorization request, which authentication level a later step should
 * apply, and reports it as a SUCCESS response whose username and "caValue" attribute are CA, SCA
 * or NotApplicable. The host runtime calls configure to load the ACR values, MFA scope list,
 * sharing-duration cap and host header name, then calls the map-based lookupAuthN for each
 * request. lookupAuthN checks the request host against the client, validates the request object's
 * members, scopes and sharing_duration, and then picks the result from the requested OAuth scope
 * or from the id_token acr claim through validateACRValues. Rejected requests get a rendered 400
 * error page and an IN_PROGRESS response; accepted ones go through returnAuthnResponse, which also
 * carries the requested claim names, ACR values, arrangement ID and sharing expiry.
 */
package com.teltatec.ps.cdr.pf.adapter.idp;

import com.teltatec.ps.cdr.pf.cdr.par.InvalidPARException;
import com.teltatec.ps.cdr.pf.clientregistration.utilities.CDRAURequestUtils;
import com.teltatec.sdk.AuthnAdapterResponse;
import com.teltatec.sdk.IdpAuthenticationAdapterV2;
import com.teltatec.sdk.template.TemplateRendererUtil;
import com.teltatec.sdk.template.TemplateRendererUtilException;

import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.sourceid.oauth20.domain.Client;
import org.sourceid.oauth20.domain.ParamValues;
import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.attribute.AttributeValue;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.AdapterConfigurationGuiDescriptor;
import org.sourceid.saml20.adapter.gui.TextFieldDescriptor;
import org.sourceid.saml20.adapter.gui.validation.impl.IntegerValidator;
import org.sourceid.saml20.adapter.gui.validation.impl.RequiredFieldValidator;
import org.sourceid.saml20.adapter.idp.authn.AuthnPolicy;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthnAdapterDescriptor;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;

/**
 * <p>
 * Adapter for selecting if MFA is required for CDR OIDC flow.
 * </p>
 *
 * <p>
 * The adapter will validate the JWT claims request and look at
 * the requested scopes.
 * ACR values will be set based on the following criteria:
 * 
 * <ul>
 *  <li>SCA - If a requested scope requires MFA
 *  <li>SCA - If MFA is requested via the JWT request and other ACR values are present
 *  <li>CA -  IF MFA is NOT explicitly requested in the JWT request
 *  <li>NotApplicable - In all other cases
 * </ul>
 *
 * </p>
 */
public class CDRAdapterSelector implements IdpAuthenticationAdapterV2
{
    
    // Template attributes
    private static final String ATTRIBUTE_MESSAGE = "message";
    /**
     * Key under which errorResponse passes the OAuth error code to the error page template, next
     * to the message key.
     */
    private static final String ATTRIBUTE_ERROR_CODE = "errorCode";
	/**
	 * Default name of the request header that validateHostHeader passes to
	 * CDRAURequestUtils.getRequestIssuer; configure replaces it with the configured value.
	 */
	private static final String DEFAULT_HOSTHEADER = "X-Forwarded-Host";
	private static final String CLAIM_SHARING_DURATION = "sharing_duration";
	
    /** ACR value used where MFA is required */
    private static final String DEFAULT_SCA_VALUE = "urn:cds.au:cdr:3";
    /**
     * ACR value that selects CA in validateACRValues when the request lists it without the SCA
     * value.
     */
    private static final String DEFAULT_CA_VALUE = "urn:cds.au:cdr:2";
    
    /** Attribute holding the selection result. */
    private static final String RETURNATTR_USERKEY = "caValue";
    
    // Return Values
    private static final String RESULT_CA = "CA";
    /**
     * The three possible selection results, written both as the response username and as the
     * caValue attribute.
     */
    private static final String RESULT_SCA = "SCA";
    private static final String RESULT_NONE = "NotApplicable";
    
    // Descriptor Attributes
    private static final String CONFIG_CA_VALUE = "CA Value";
    private static final String CONFIG_SCA_VALUE = "SCA Value";
    private static final String CONFIG_HOST_HEADER = "Host Header";
    private static final String CONFIG_LOA2_SCOPES = "LOA2 Scopes";
    
    /**
     * Attribute names filled by returnAuthnResponse; each one is also declared in the contract
     * built in the constructor.
     */
    private static final String RETURNATTR_CLAIMS_USERINFO = "claims_userinfo";
    private static final String RETURNATTR_CLAIMS_IDTOKEN = "claims_idtoken";
    private static final String RETURNATTR_CLAIMS_REQUESTEDACR = "claims_requestedACR";
    private static final String RETURNATTR_CLAIMS_SHARINGDURATIONEXPIRESAT = "claims_sharingDurationExpiresAt";
    private static final String RETURNATTR_CLAIMS_CDRARRANGEMENT = "claims_cdrArrangementId";

    /**
     * Default cap in days for sharing_duration; 365 days is 31,536,000 seconds.
     */
    private static final int DEFAULT_MAX_SHARINGDURATIONDAYS = 365;
    private static final String CONFIG_MAX_SHARINGDURATION = "Max Sharing Duration";
    /**
     * The lower bound below which getSharingDurationExpiresAt reports no expiry (0) rather than a
     * timestamp.
     */
    public static final int MIN_SHARING_DURATION_SECONDS = 1;

    /**
     * Logger for the runtime class; it is used only for debug tracing of the selection path.
     */
    private final Log log = LogFactory.getLog(this.getClass());    
    
    private final IdpAuthnAdapterDescriptor descriptor;
    
    /**
     * These defaults hold only until configure runs, which overwrites each of them from the
     * configuration fields.
     */
    private String caValue = DEFAULT_CA_VALUE;
    private String scaValue = DEFAULT_SCA_VALUE;
    private int maxSharingDurationDays = DEFAULT_MAX_SHARINGDURATIONDAYS;
    /**
     * Scopes that force SCA; it stays null until configure assigns it, so configure has to run
     * before lookupAuthN reaches isMFAScope.
     */
    private List<String> mfaScopeList;
    private String hostHeader = DEFAULT_HOSTHEADER;
    
    /** Creates a new CDRAdapterSelector. */
    public CDRAdapterSelector()
    {
        // Builds the admin configuration form: the two ACR values are required standard fields,
        // while the MFA scopes, sharing cap and host header are advanced fields.
        final AdapterConfigurationGuiDescriptor guiDescriptor = new AdapterConfigurationGuiDescriptor("CDR Adapter Selector Configuration");
        final RequiredFieldValidator requiredField = new RequiredFieldValidator();
        
        final TextFieldDescriptor caValueConf = new TextFieldDescriptor(CONFIG_CA_VALUE, "ACR value used where MFA is not required");
        caValueConf.setDefaultValue(DEFAULT_CA_VALUE);
        caValueConf.addValidator(requiredField);
        
        final TextFieldDescriptor scaValueConf = new TextFieldDescriptor(CONFIG_SCA_VALUE, "ACR value used where MFA is required");
        scaValueConf.setDefaultValue(DEFAULT_SCA_VALUE);
        scaValueConf.addValidator(requiredField);
        
        final TextFieldDescriptor loa2Scopes = new TextFieldDescriptor(CONFIG_LOA2_SCOPES, "Comma delimited string of scopes which require step up authentication");

        final TextFieldDescriptor configMaxSharingDuration = new TextFieldDescriptor(CONFIG_MAX_SHARINGDURATION, "Max sharing duration in days.");
        // The 1 to 1000 day range keeps maxSharingDurationDays * 86400 within int range: 1000 days
        // is 86,400,000 seconds.
        configMaxSharingDuration.addValidator(new IntegerValidator(1, 1000));
        configMaxSharingDuration.addValidator(requiredField);
        configMaxSharingDuration.setDefaultValue(String.valueOf(DEFAULT_MAX_SHARINGDURATIONDAYS));
        
        final TextFieldDescriptor hostHeaderConf = new TextFieldDescriptor(CONFIG_HOST_HEADER, "Host header configuration");
        hostHeaderConf.setDefaultValue(DEFAULT_HOSTHEADER);
        hostHeaderConf.addValidator(requiredField);
        
        guiDescriptor.addField(caValueConf);
        guiDescriptor.addField(scaValueConf);
        guiDescriptor.addAdvancedField(loa2Scopes);
        guiDescriptor.addAdvancedField(configMaxSharingDuration);
        guiDescriptor.addAdvancedField(hostHeaderConf);
        
        // The contract lists exactly the six attribute keys that returnAuthnResponse puts in its
        // map.
        final Set<String> contract = new HashSet<>();
        contract.add(RETURNATTR_USERKEY);
        contract.add(RETURNATTR_CLAIMS_USERINFO);
        contract.add(RETURNATTR_CLAIMS_IDTOKEN);
        contract.add(RETURNATTR_CLAIMS_SHARINGDURATIONEXPIRESAT);
        contract.add(RETURNATTR_CLAIMS_REQUESTEDACR);
        contract.add(RETURNATTR_CLAIMS_CDRARRANGEMENT);
        
        // Create the descriptor for this adapter
        this.descriptor = new IdpAuthnAdapterDescriptor(this, "CDR Selector Adapter", contract, true, guiDescriptor, false);
    }
    
    @Override
    public IdpAuthnAdapterDescriptor getAdapterDescriptor()
    {
        return this.descriptor;
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean logoutAuthN(Map authnIdentifiers, HttpServletRequest req, HttpServletResponse resp, String resumePath)
    {
        // Logout needs no work here, so it reports success at once.
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public void configure(Configuration configuration)
    {
        this.caValue = configuration.getFieldValue(CONFIG_CA_VALUE);
        this.scaValue = configuration.getFieldValue(CONFIG_SCA_VALUE);
        // getIntFieldValue reads the field already held to 1..1000 by the IntegerValidator.
        this.maxSharingDurationDays = configuration.getIntFieldValue(CONFIG_MAX_SHARINGDURATION);
        this.hostHeader = configuration.getFieldValue(CONFIG_HOST_HEADER);
        
        final String mfaScopes = configuration.getFieldValue(CONFIG_LOA2_SCOPES);
        if (mfaScopes != null && !mfaScopes.isEmpty())
        {
        	// Whitespace around the commas is dropped: "a, b" yields "a" and "b".
        	this.mfaScopeList = Arrays.asList(mfaScopes.trim().split("\\s*,\\s*"));
        }
        else
        {
        	// An empty or missing scope field gives an empty list, so isMFAScope never matches and
        	// the choice falls to the acr claim.
        	this.mfaScopeList = new ArrayList<>();
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public Map<String, Object> getAdapterInfo()
    {
        // No extra adapter info is exposed.
        return null;
    } 

    /** {@inheritDoc} */
    @Override
	public AuthnAdapterResponse lookupAuthN(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> inParameters)
            throws AuthnAdapterException, IOException 
    {
    	// This response is used only by errorResponse; every accepted path builds a new one in
    	// returnAuthnResponse.
    	final AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();
    	authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS);
    	
        final Object jwtClaims = inParameters.get("com.teltatec.adapter.input.parameter.signed.request.claims");
        
        // Requests without signed request claims are not judged here: they get NotApplicable at
        // once, before any client lookup or host check.
        if (!(jwtClaims instanceof Map))
        {
        	log.debug("Ignoring. Not a JWT request.");
        	return returnAuthnResponse(RESULT_NONE, null, null, null, null, null);
        }
        
    	// The client is looked up by the OAuth client ID; validateHostHeader then reads its
    	// "dh_host" extended parameter, so this lookup has to come first.
    	final Client existingDynamicClient = MgmtFactory.getClientManager().getClient((String) inParameters.get("com.teltatec.adapter.input.parameter.oauth.client.id"));
    	validateHostHeader(req, existingDynamicClient);
    	
        try
        {
        	@SuppressWarnings("unchecked")
			final Map<String, Object> jwtObject = (Map<String, Object>) jwtClaims;
        	final Map<String, Collection<String>> trackedParameters = inParameters.containsKey("com.teltatec.adapter.tracked.http.request.params") ? (Map<String, Collection<String>>) inParameters.get("com.teltatec.adapter.tracked.http.request.params") : null;

        	// Could be null. But we check if the value is present in the inbound query.
        	final boolean hasRequestParameter = !StringUtils.isEmpty(req.getParameter("request"));
        	// Both flags detect a request object passed by value, either in the current query or
        	// in the tracked parameters of an earlier leg.
        	final boolean hasTrackedRequestParameter = trackedParameters != null && trackedParameters.containsKey("request");
        	
        	// Validation: client_id
        	// Do not validate if the client_id is outside the JWT claims object.
        	if ((hasRequestParameter || hasTrackedRequestParameter) && !jwtObject.containsKey("client_id"))
        	{
        		return errorResponse(authnAdapterResponse, req, resp, "invalid_request_object", "Request object missing 'client_id' member");
        	}
        	
        	// Validation: exp - required
        	if (!jwtObject.containsKey("exp"))
        	{
        		return errorResponse(authnAdapterResponse, req, resp, "invalid_request_object", "Request object missing 'exp' member");
        	}

        	// Validation: response_type
        	if (!jwtObject.containsKey("response_type"))
        	{
        		return errorResponse(authnAdapterResponse, req, resp, "invalid_request_object", "Request object missing 'response_type' member");
        	}
        	
        	// Validation: Check that response_type has a corresponding response_mode
        	final String responseType = String.valueOf(jwtObject.get("response_type"));
        	// "code" alone needs a JWT response mode: "jwt" or any value ending in ".jwt", so
        	// "query.jwt" and "form_post.jwt" pass while "query" fails. String.valueOf turns an
        	// absent response_mode into the text "null", which is rejected too.
        	if (responseType != null && responseType.equals("code"))
        	{
        		// response_mode = "jwt", "query.jwt", "fragment.jwt", "form post.jwt"

            	final String responseMode = String.valueOf(jwtObject.get("response_mode"));
            	if (responseMode == null || (!responseMode.equals("jwt") && !responseMode.endsWith(".jwt")))
            	{
            		return errorResponse(authnAdapterResponse, req, resp, "invalid_request_object", "Request object 'response_type=code' requires 'response_mode=jwt' or 'response_mode=query.jwt' or 'response_mode=fragment.jwt' or 'response_mode=form_post.jwt'");
            	}
        	}
        	else if (responseType != null && responseType.contains("token"))
        	{
            	final String responseMode = String.valueOf(jwtObject.get("response_mode"));
            	if (responseMode != null && "query.jwt".equals(responseMode))
            	{
            		if (StringUtils.isEmpty(existingDynamicClient.getAuthorizationResponseContentEncryptionAlgorithm()) ||
            			  StringUtils.isEmpty(existingDynamicClient.getAuthorizationResponseEncryptionAlgorithm()))
            		{
            			return errorResponse(authnAdapterResponse, req, resp, "invalid_request_object", "Query parameter JWT authorization requests require encryption.");
            		}
            	}
        	} 

        	// Validation: Check that scope includes openid and not cdr:registration
        	final String scope = jwtObject.containsKey("scope") ? String.valueOf(jwtObject.get("scope")) : null;
        	boolean hasOpenIDScope = false;
        	boolean hasCDRRegistrationScope = false;
        	if (scope != null) 
        	{
            	// The scope in the request object is split on single spaces and matched whole, so
            	// "openid accounts" has openid while "openidx" does not.
            	final String[] scopeSplit = scope.split(" ");
            	final List<String> scopeList = Arrays.asList(scopeSplit);
            	hasOpenIDScope = scopeList.contains("openid");
            	hasCDRRegistrationScope = scopeList.contains("cdr:registration");
        	}

        	if (!hasOpenIDScope)
        	{
        		return errorResponse(authnAdapterResponse, req, resp, "invalid_request", "Request object missing 'openid' scope");
        	}

        	if (hasCDRRegistrationScope)
        	{
        		return errorResponse(authnAdapterResponse, req, resp, "invalid_request", "Request object contains invalid scope 'cdr:registration'");
        	}
        	
        	// Required minimum requirement
        	validateMapExist(jwtObject, "claims");
        	// validateMapExist has just proved that "claims" is a map, so this cast holds; a
        	// missing or non-map value ends in NotApplicable through ResultException.
        	final Map claimsObject = (Map) jwtObject.get("claims");
        	
        	// One timestamp is taken so that the expiry is worked out from a single moment.
        	final Instant now = Instant.now();
    		Integer sharingDurationSeconds;
    		try
    		{
    			sharingDurationSeconds = getSharingDurationSeconds(claimsObject);
    		}
    		catch (NumberFormatException e)
    		{
    			return errorResponse(authnAdapterResponse, req, resp, "invalid_request_object", "Request object contains invalid sharing_duration");
    		}
    		
    		// Negative durations survive getSharingDurationSeconds because their day count is
    		// never above the cap, so they are rejected here; zero passes and later means no
    		// expiry.
    		if (sharingDurationSeconds < 0)
    		{
        		return errorResponse(authnAdapterResponse, req, resp, "invalid_request_object", "Request object contains invalid sharing_duration: " + sharingDurationSeconds);
    		}
    		
			// For example, 3600 seconds at a now of 1,000,000,000.7 epoch seconds gives
			// 1,000,003,600; 0 gives 0.
			Long sharingDurationExpiresAt = getSharingDurationExpiresAt(now, sharingDurationSeconds);
        	
        	// id_token must be a map, even on the MFA scope path below; otherwise the result is
        	// NotApplicable.
        	validateMapExist(claimsObject, "id_token");
        	// Any arrangement ID value is turned into text before it is validated and returned.
        	final String cdrArrangementId = claimsObject.containsKey("cdr_arrangement_id") ? String.valueOf(claimsObject.get("cdr_arrangement_id")) : null;

        	// Validate the CDR arrangement ID against the client if one was supplied
        	if (cdrArrangementId != null)
        	{
        		try
        		{
        			// Any InvalidPARException from this check becomes an invalid_request_object
        			// error page carrying the exception's message.
        			CDRAURequestUtils.getValidatedArrangementId(inParameters.get("com.teltatec.adapter.input.parameter.oauth.client.id"), cdrArrangementId, null);
        		}
        		catch (InvalidPARException e)
        		{
        			return errorResponse(authnAdapterResponse, req, resp, "invalid_request_object", e.getMessage());
        		}
        	}
        	
        	// userinfo is optional: when absent, getClaims returns null and the userinfo attribute
        	// stays null.
        	final Map userInfoObject = (Map) claimsObject.get("userinfo");
        	final List<String> claimsUserInfo = getClaims(userInfoObject);
        	final Map idObject = (Map) claimsObject.get("id_token");
        	// Only the requested claim names are kept, not the constraints under them.
        	final List<String> claimsIdToken = getClaims(idObject);
        	
    		// A configured MFA scope was requested, so SCA is required irrespective of the requested ACR values.
    		if (isMFAScope(inParameters.get("com.teltatec.adapter.input.parameter.oauth.scope")))
    		{
        		log.debug("Requested scope(s) requires MFA");
        		// This SCA result carries no requested ACR. The "acr" member is not required on this
        		// path.
        		return returnAuthnResponse(RESULT_SCA, null, claimsUserInfo, claimsIdToken, sharingDurationExpiresAt, cdrArrangementId);
    		}
        	// On this path acr must be a map inside id_token; if it is missing, ResultException
        	// gives NotApplicable without claims or expiry.
        	validateMapExist(idObject, "acr");
        	final Map acrObject = (Map) idObject.get("acr");
        	final AuthnAdapterResponse returnCtx = validateACRValues(acrObject, claimsUserInfo, claimsIdToken, sharingDurationExpiresAt, cdrArrangementId);
        	// validateACRValues returns a response on each of its branches, so this returns it.
        	if (returnCtx != null) return returnCtx;
        }
        catch (ResultException e)
    	{
            // A missing or non-map claim does not render an error page; it ends in a SUCCESS
            // response that carries only the result held in the exception, with no claims, ACR
            // values or expiry.
            log.debug(String.format("Issue validating claim: %s. Setting the result to %s.", e.getClaimName(), e.getResult()));
            return returnAuthnResponse(e.getResult(), null, null, null, null, null);
    	}

        // Default to SCA
        return returnAuthnResponse(RESULT_SCA, null, null, null, null, null);
    }

	/**
	 * Sets status 400 and renders the error page with the code and message, then hands back the
	 * caller's response as IN_PROGRESS so that no selection result is produced.
	 */
	private AuthnAdapterResponse errorResponse(AuthnAdapterResponse authnAdapterResponse, HttpServletRequest req, HttpServletResponse resp, String errorCode, String message) throws TemplateRendererUtilException
	{
		final Map<String,Object> params = new HashMap<>();
		params.put(ATTRIBUTE_ERROR_CODE, errorCode);
		params.put(ATTRIBUTE_MESSAGE, message);
		resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		TemplateRendererUtil.render(req, resp, "http.error.page.template.html", params);
		authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS);
		return authnAdapterResponse;
	}

	/**
	 * Returns epoch seconds, not milliseconds: toEpochMilli()/1000 drops the fraction of a second.
	 */
	private Long getSharingDurationExpiresAt(final Instant now, Integer sharingDurationSeconds)
	{
		// A sharing duration below one second means no expiry.
		if (sharingDurationSeconds < MIN_SHARING_DURATION_SECONDS)
		{
			return 0L;
		}
		final Instant later = now.plus(sharingDurationSeconds, ChronoUnit.SECONDS);
		return later.toEpochMilli()/1000;
	}

	/**
	 * Returns 0 when the claim is absent, the parsed value when it is within the cap, or the cap
	 * in seconds when its whole-day count is above maxSharingDurationDays.
	 */
	private Integer getSharingDurationSeconds(final Map claimsObject)
	{
		log.debug("getSharingDurationSeconds: Start");
		
		if (!claimsObject.containsKey(CLAIM_SHARING_DURATION))
		{
			return 0;
		}
		
		// The claim must parse as an int. A value such as "3600.0" throws NumberFormatException,
		// which lookupAuthN answers as an invalid request object.
		int sharingDurationSeconds = Integer.parseInt(String.valueOf(claimsObject.get(CLAIM_SHARING_DURATION)));
		
		// Whole days, truncated: with the default 365, 40,000,000 seconds is 462 days and is
		// capped to 31,536,000, but 31,622,399 seconds is still 365 days and passes unchanged.
		int sharingDurationDays = (((sharingDurationSeconds / 60) / 60) / 24);
		if (sharingDurationDays > maxSharingDurationDays)
		{
			// Cap at the configured maximum
			sharingDurationSeconds = (maxSharingDurationDays * 24 * 60 * 60);
		}
		return sharingDurationSeconds;
	}
    
	/**
	 * Checks whether the current scope(s) exist in the list of configured scopes that require MFA.
	 * @param scopeObj space-delimited scope value
	 */
	private boolean isMFAScope(Object scopeObj)
	{
		// The scope here is the OAuth scope input parameter, not the request object's scope member
		// that lookupAuthN checks for openid.
		if (scopeObj == null)
		{
			return false;
		}
		
		final String scopeStr = String.valueOf(scopeObj);
		// A single matching scope is enough; matching is exact, with no trimming or case folding.
		final String[] scopeSplit = scopeStr.split(" ");
		for (String currentScope : scopeSplit)
		{
			if (mfaScopeList.contains(currentScope))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Picks the result from the id_token acr claim, either the "values" list or a single "value",
	 * and always returns a response.
	 */
	@SuppressWarnings("unchecked")
	private AuthnAdapterResponse validateACRValues(final Map acrObject, final List<String> claimsUserInfo, final List<String> claimsIdToken, final Long sharingDurationExpiresAt, final String cdrArrangementId)
    {
    	List acrValues = null;
    	// A "values" member that is not a list is ignored and "value" is tried next; the "value"
    	// member is wrapped as a one-element text list.
    	if (acrObject.containsKey("values") && (acrObject.get("values") instanceof List))
    	{
    		acrValues = (List) acrObject.get("values");
    	}
    	else if (acrObject.containsKey("value"))
    	{
    		acrValues = Collections.singletonList(String.valueOf(acrObject.get("value")));
    	}

    	if (acrValues == null || acrValues.isEmpty())
    	{
            log.debug("No ACR values found. Setting the result to NotApplicable.");
            return returnAuthnResponse(RESULT_NONE, null, claimsUserInfo, claimsIdToken, sharingDurationExpiresAt, cdrArrangementId);
    	}
    	
    	// Check if this matches our supported ACR values.
    	// If not, return NotApplicable
        if (!acrValues.contains(caValue) && !acrValues.contains(scaValue))
        {
            log.debug("No valid ACR value found. Setting the result to NotApplicable.");
            return returnAuthnResponse(RESULT_NONE, acrValues, claimsUserInfo, claimsIdToken, sharingDurationExpiresAt, cdrArrangementId);
        }
        
        // CA only when the CA value is present and the SCA value is absent: ["urn:cds.au:cdr:2"]
        // gives CA, while ["urn:cds.au:cdr:2","urn:cds.au:cdr:3"] or ["urn:cds.au:cdr:3"] falls
        // through to SCA.
        if (acrValues.contains(caValue) && !acrValues.contains(scaValue))
        {
            log.debug("CA ACR value not found. Setting the result to CA.");
            return returnAuthnResponse(RESULT_CA, acrValues, claimsUserInfo, claimsIdToken, sharingDurationExpiresAt, cdrArrangementId);
        }
        
        return returnAuthnResponse(RESULT_SCA, acrValues, claimsUserInfo, claimsIdToken, sharingDurationExpiresAt, cdrArrangementId);
    }

    /**
     * Every accepted path ends here: the result becomes both the username and the caValue
     * attribute, and the status is SUCCESS.
     */
    private AuthnAdapterResponse returnAuthnResponse(final String result, final List acrValues, final List<String> claimsUserInfo, final List<String> claimsIdToken, final Long sharingDurationExpiresAt, final String cdrArrangementId)
    {
        final AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();
        final Map<String, Object> attrs = new HashMap<>();
        attrs.put(RETURNATTR_USERKEY, result);
        // Each contract key is always put in the map; absent inputs are stored as null instead of
        // being left out.
        attrs.put(RETURNATTR_CLAIMS_REQUESTEDACR, acrValues == null ? null : new AttributeValue(acrValues));
        attrs.put(RETURNATTR_CLAIMS_CDRARRANGEMENT, cdrArrangementId == null ? null : new AttributeValue(cdrArrangementId));
        attrs.put(RETURNATTR_CLAIMS_IDTOKEN, claimsIdToken == null ? null : new AttributeValue(claimsIdToken));
        attrs.put(RETURNATTR_CLAIMS_USERINFO, claimsUserInfo == null ? null : new AttributeValue(claimsUserInfo));
        // The expiry goes in as a plain Long in epoch seconds, with 0 meaning no expiry, unlike
        // the other values, which are wrapped in AttributeValue.
        attrs.put(RETURNATTR_CLAIMS_SHARINGDURATIONEXPIRESAT, sharingDurationExpiresAt);
        
        authnAdapterResponse.setAttributeMap(attrs);
        authnAdapterResponse.setUsername(result);
        authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.SUCCESS);
        return authnAdapterResponse;
    }
    
    /**
     * Reports a missing claim as NotApplicable.
     */
    private void validateMapExist(final Map<String, Object> parentObject, String claimName) throws ResultException
    {
    	validateMapExist(parentObject, claimName, RESULT_NONE);
    }
    
    private void validateMapExist(final Map<String, Object> parentObject, String claimName, String contextResult) throws ResultException
    {
    	// Fails both when the key is absent and when its value is present but not a JSON object,
    	// for example a string.
    	if (!parentObject.containsKey(claimName) || !(parentObject.get(claimName) instanceof Map))
    	{
    		throw new ResultException(claimName, contextResult);
    	}
    }
    
    /**
     * Returns the map's keys in its own iteration order, e.g. {"acr":{...},"auth_time":null} gives
     * acr and auth_time; returns null for a missing map.
     */
    private List<String> getClaims(final Map<String, Object> parentObject)
    {
    	if (parentObject == null)
    	{
    		return null;
    	}
    	return new ArrayList<>(parentObject.keySet());
    }

	private void validateHostHeader(final HttpServletRequest request, final Client existingDynamicClient) throws AuthnAdapterException
	{
        // dh_host is read from the client's extended parameters, and the check runs only when it
        // holds exactly one value; with no value or several values, any host is accepted.
        final ParamValues clientExpectedHost = (ParamValues) existingDynamicClient.getExtendedParams().get("dh_host");

        if (clientExpectedHost != null && clientExpectedHost.getElements() != null && clientExpectedHost.getElements().size() == 1)
        {
        	// The host comes from CDRAURequestUtils.getRequestIssuer using the configured header
        	// name; a null or different host throws, and that exception propagates out of
        	// lookupAuthN instead of rendering an error page.
        	final String currentHost = CDRAURequestUtils.getRequestIssuer(request, hostHeader);
            if (currentHost == null || !currentHost.equals(clientExpectedHost.getElements().get(0)))
            {
        		throw new AuthnAdapterException("Request accessed on bad host");
            }
        }
	}

    /** {@inheritDoc} */
    @Override
    public Map lookupAuthN(HttpServletRequest req, HttpServletResponse resp, String partnerSpEntityId, AuthnPolicy authnPolicy, String resumePath)
    {
        // Only the map-based lookupAuthN is supported; this form always throws.
        throw new UnsupportedOperationException();
    }

    /**
     * Carries the claim that failed and the result to report, so that lookupAuthN can answer with
     * that result instead of an error page.
     */
    protected static class ResultException extends Exception
    {
		private static final long serialVersionUID = -6083626748644290280L;
		
		private final String claimName;
    	private final String result;
    	
    	protected ResultException(final String claimName, final String result)
    	{
    		this.claimName = claimName;
    		this.result = result;
    	}
    	
    	public String getClaimName()
    	{
    		return claimName;
    	}
    	
    	public String getResult()
    	{
    		return result;
    	}
    }
}
