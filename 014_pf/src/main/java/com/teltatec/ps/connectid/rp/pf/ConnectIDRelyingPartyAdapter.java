/*
 * Runs a two-leg OpenID Connect login against a ConnectID identity provider for a user already
 * identified by an earlier adapter. On the first call lookupAuthN sees no state parameter, so it
 * builds a request object with a nonce, a PKCE S256 challenge and the encrypted resume path as
 * state. It stores the nonce, code verifier, redirect URI and discovery document in the
 * transactional session and redirects the browser to a URL obtained from OIDCHelper. The identity
 * provider returns through the callback handler, which relays its parameters to the resume path,
 * so the second call sees state and exchanges the code using the stored values. configure must run
 * before either leg, since it creates the OIDCHelper, loads the keys and starts the static refresh
 * timer.
 */
package com.teltatec.ps.connectid.rp.pf;

import com.teltatec.access.KeyAccessor;
import com.teltatec.ps.connectid.rp.pf.model.DiscoveryEndpointCachedItem;
import com.teltatec.ps.connectid.rp.pf.utils.OIDCHelper;
import com.teltatec.ps.cdr.data.in.pf.utils.PkceUtil;
import com.teltatec.ps.connectid.rp.pf.utils.SimpleStateEncryptionUtil;
import com.teltatec.ps.cdr.data.in.pf.utils.http.KeyStoreCreatorUtil;
import com.teltatec.sdk.AuthnAdapterResponse;
import com.teltatec.sdk.IdpAuthenticationAdapterV2;
import com.teltatec.sdk.template.TemplateRendererUtil;
import com.teltatec.sdk.template.TemplateRendererUtilException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;

import javax.security.auth.x500.X500PrivateCredential;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;
import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.idp.authn.AuthnPolicy;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthnAdapterDescriptor;
import org.sourceid.saml20.adapter.state.TransactionalStateSupport;
import org.sourceid.websso.servlet.adapter.HandlerRegistry;

/**
 * The callback handler, its initialised flag and the timer are static, so every instance in the
 * JVM shares them; the remaining fields belong to one configured instance.
 */
public class ConnectIDRelyingPartyAdapter implements IdpAuthenticationAdapterV2 {

    /**
     * The constructor reuses this thread name when it replaces the timer in clustered engine mode.
     */
    private static final String REFRESH_CONNECT_IDIDP_LIST_TIMER = "RefreshConnectIDIDPListTimer";

    private static final Log LOGGER = LogFactory.getLog(ConnectIDRelyingPartyAdapter.class);

    /**
     * Both the constructor and configure cancel and replace this shared timer, and cancelling
     * drops every task already scheduled on it, so only the last scheduled refresh keeps running.
     */
    private static Timer timer = new Timer(REFRESH_CONNECT_IDIDP_LIST_TIMER);

    private final ConnectIDRelyingPartyAdapterConfig adapterConfig;
    /**
     * Written once by initHandlers under its class lock and kept for the life of the JVM.
     */
    private static ConnectIDRelyingPartyCallbackHandler callbackHandler;
    private static boolean initialized;

    private String connectIDParticipantEndpoint;

    private String requestObjectTemplate;

    private Integer discoveryObjectCacheSeconds;
    // registry of the issuers from PF
    protected Map<String, String> authorisationServerIssuerMap;
    // cached discovery objects
    private final Map<String, DiscoveryEndpointCachedItem> cachedDiscoveryObjects = new HashMap<>();

    /**
     * Created in configure, so it is null until configure has run and both login legs depend on
     * it.
     */
    private OIDCHelper oidcHelper;

    /**
     * Handler registration runs only once per JVM, whereas the timer reset happens on every
     * construction in clustered engine mode; the descriptor is built last because it takes this
     * adapter as an argument.
     */
    public ConnectIDRelyingPartyAdapter() {
        this.authorisationServerIssuerMap = new HashMap<>();
        initHandlers();
        String pfOperationMode = System.getProperty("pf.operational.mode");
        if (pfOperationMode != null && pfOperationMode.equalsIgnoreCase("CLUSTERED_ENGINE")) {
            LOGGER.info("Configuring the adapter in CLUSTERED_ENGINE mode. "
                    + "Resetting RefreshConnectIDIDPListTimer.");
            try {
                // Drops any refresh scheduled by an earlier instance before a new timer with the
                // same name replaces it.
                timer.cancel();
            } catch (IllegalStateException e) {
                LOGGER.debug("Nothing for timer to cancel");
            }
            timer = new Timer(REFRESH_CONNECT_IDIDP_LIST_TIMER);
        } else {
            LOGGER.info("Configuring the adapter in CLUSTERED_CONSOLE/STANDALONE mode. "
                    + "Not resetting RefreshDataHolderListTimer.");
        }
        this.adapterConfig = new ConnectIDRelyingPartyAdapterConfig(this);
    }

    @Override
    public IdpAuthnAdapterDescriptor getAdapterDescriptor() {
        return this.adapterConfig.getDescriptor();
    }

    /**
     * Logout performs no work here and always reports success.
     */
    public boolean logoutAuthN(Map inParameters, HttpServletRequest request, HttpServletResponse response, String resumePath)
            throws AuthnAdapterException, IOException {
        return true;
    }

    /**
     * The field labels read here must match the labels defined in
     * ConnectIDRelyingPartyAdapterConfig, or the lookups will not find their values.
     */
    public void configure(Configuration configuration) {
        // Save Advanced properties for later use
        this.discoveryObjectCacheSeconds = configuration.getIntFieldValue("Cache IDP Discovery Service (seconds)");

        // RequestObjectTemplate
        this.requestObjectTemplate = configuration.getFieldValue("Request Object Template");

        // ConnectID Participant Endpoint
        this.connectIDParticipantEndpoint = configuration.getFieldValue("ConnectID Participant Endpoint");

        // RP ClientId
        String rpClientId = configuration.getFieldValue("RP Client ID");

        // Both values stay null when their alias is empty or the keystore conversion fails, and
        // are passed to OIDCHelper in that state.
        KeyStore masslNetworkKeystore = null;
        X500PrivateCredential signingPrivateCredential = null;
        // Get the signing certificate
        String signingCertificateAlias = configuration.getFieldValue("ConnectID Signing Certificate");
        if(!StringUtils.isEmpty(signingCertificateAlias)) {
            KeyAccessor keyAccessor = new KeyAccessor();
            signingPrivateCredential = keyAccessor.getDsigKeypair(signingCertificateAlias);
		}
        
        // Get the MTLS network certificate
        String clientCertificateAlias = configuration.getFieldValue("ConnectID MTLS Network Certificate");
        if(!StringUtils.isEmpty(clientCertificateAlias)) {
        	KeyAccessor keyAccessor = new KeyAccessor();
        	X500PrivateCredential masslPrivateCredential = keyAccessor.getClientSslKeypair(clientCertificateAlias);
            try {
            	// Turns the client TLS key pair into a KeyStore for mutual TLS; a failure is
            	// logged at fatal level but not thrown, so configuration goes on without a client
            	// certificate.
            	masslNetworkKeystore = KeyStoreCreatorUtil.getKeystoreFromX500(masslPrivateCredential);
			} catch (IOException | CertificateException | NoSuchAlgorithmException | KeyStoreException e) {
				String msg = "Could not transform network MTLS certificate into a Keystore object";
				LOGGER.fatal(msg, e);
			}
        }

        // IgnoreSSLErrors
        Boolean isIgnoreSSL = configuration.getBooleanFieldValue("Ignore SSL Errors");

        // Create an instance of the oidcHelper
        this.oidcHelper = new OIDCHelper(rpClientId, masslNetworkKeystore, signingPrivateCredential, signingCertificateAlias, isIgnoreSSL);
        
        // Refresh the AS to issuer map straight away
        LoopRefreshConnectIDIDPTask task = new LoopRefreshConnectIDIDPTask(this, connectIDParticipantEndpoint, isIgnoreSSL);
        try {
            // Runs the task once synchronously, so participant data is in place before the first
            // request; failures are only logged and configuration continues.
            task.refreshIDPList();
        } catch (JSONException | ConnectIDException e) {
            LOGGER.error("Unexpected error initialising with refresh connectID IDP list");
        }

        // Schedule the periodic participant refresh
        timer.cancel();
        // Replaces the static timer again, so any schedule from an earlier configure or another
        // instance no longer runs.
        timer = new Timer("RefreshDataHolderListTask");
        int refreshSeconds = configuration.getIntFieldValue("ConnectID Participant Refresh Seconds");
        // A value of 0, which the form allows, skips scheduling and leaves only the immediate
        // refresh above.
        if (refreshSeconds > 0) {
            Date executionDate = new Date(); // no params creates a date for right now
            // The period is in milliseconds: 60 seconds gives 60000, and the form's maximum of
            // 86400 gives 86,400,000, which still fits in an int; the first run starts at once.
            timer.scheduleAtFixedRate(task, executionDate, refreshSeconds * 1000);
        }

    }

    /**
     * Returns no adapter info.
     */
    public Map<String, Object> getAdapterInfo() {
        return null;
    }

    public AuthnAdapterResponse lookupAuthN(HttpServletRequest request, HttpServletResponse response,
            Map<String, Object> inParameters) throws AuthnAdapterException, IOException {
        // Ensure the username has been sent from the injected HTML Form Adapter
        String userRef = (String) inParameters.get("com.teltatec.adapter.input.parameter.userid");
        // The user must already be authenticated by an earlier adapter; this one only links that
        // user to the ConnectID login.
        if (userRef == null || userRef.isEmpty()) {
            throw new AuthnAdapterException("Configuration error - expecting authenticated user");
        }

        // Check if the state variable is present
        AuthnAdapterResponse authnAdapterResponse = null;
        // The presence of state separates the two legs: the first call has none, and the return
        // leg carries the state that the callback handler relays back.
        if (request.getParameter("state") == null) {
            // No state variable - start the FAPI request
            try {
                authnAdapterResponse = processFAPIRequest(request, response, inParameters);
			} catch (ConnectIDException e) {
				throw new AuthnAdapterException("Failure initiating FAPI request", e);
			}
        } else {
	        // Exchange the code
	        try {
	            // Get the PF session
	            String resumePath = (String) inParameters.get("com.teltatec.adapter.input.parameter.resume.path");
	            // The session is built from the same resume-path parameter used in
	            // processFAPIRequest, and the code exchange depends on that to find the values
	            // stored on the first leg.
	            TransactionalStateSupport session = new TransactionalStateSupport(resumePath);
	            
	            // Process the code response from the AuthZ Server
	            authnAdapterResponse = processCodeExchange(session, request, response, userRef);
            } catch (AuthnAdapterException | ConnectIDException e) {
				// Both exception types are wrapped, including the AuthnAdapterException raised
				// when the identity provider returned an error instead of a code.
				throw new AuthnAdapterException("Failure exchaning code for tokens", e);
			}
        }

        return authnAdapterResponse;
    }

    /**
     * Fetches the stored PKCE verifier, discovery document, nonce and redirect URI from the
     * session, asks OIDCHelper to exchange the code, and turns the returned map into a SUCCESS
     * response.
     */
    private AuthnAdapterResponse processCodeExchange(TransactionalStateSupport session, HttpServletRequest request,
			HttpServletResponse response, String userRef) throws ConnectIDException, AuthnAdapterException {
    	// Get the code from the request object
    	String code = request.getParameter("code");
    	
    	LOGGER.debug("OIDC Code Returned: " + code);
    	// A missing code means the identity provider sent back an error, so its error and
    	// error_description values go into the exception message.
    	if(code == null || code.isEmpty()) {
    		String error = request.getParameter("error");
    		String errorDescription = request.getParameter("error_description");
    		throw new AuthnAdapterException(String.format("Error received from the IdP: error=%s, error_description=%s", error, errorDescription));
    	}
    	
    	
    	
    	// We need the code_verifier
    	Object codeVerifier = this.getSessionAttribute(session, "SESSION_CONNECTID_PKCE_CODEVERIFIER", request, response);
    	// Session values are removed as they are read, so a replayed callback finds no verifier
    	// and gets the error page rather than a second exchange.
    	if(codeVerifier == null) {
    		// We were not able to find the code_verifier from the session. Possible flipping between users
        	return errorResponse(request, response, "invalid_request", "Could not determine code_verifier value");
    	}
    	
    	// Get the discovery object
    	Object wellKnownDiscoveryObj = this.getSessionAttribute(session, "SESSION_CONNECTID_TOKENENDPOINT", request, response);
    	if(wellKnownDiscoveryObj == null) {
    		throw new ConnectIDException("Unable to retrieve well known object during code exchange");
    	}
    	
    	// Expected nonce
    	Object expectedNonce = this.getSessionAttribute(session, "SESSION_CONNECTID_RP_NONCE", request, response);
    	if(expectedNonce == null) {
    		throw new ConnectIDException("Unable to determine expected nonce during code exchange");
    	}
    	
    	// Cast down the discovery object
    	JSONObject wellKnownDiscoveryJSON = (JSONObject) wellKnownDiscoveryObj;
    	
    	// Exchange the code
		Map<String, Object> responseMap = this.oidcHelper.processCodeExchange(wellKnownDiscoveryJSON, String.valueOf(codeVerifier), String.valueOf(this.getSessionAttribute(session, "SESSION_CONNECTID_REDIRECT_URI", request, response)), code, String.valueOf(expectedNonce));
		
		// Create the auth response to return to PF
		responseMap.put("userKey", userRef);
	    // The attribute map comes from OIDCHelper with userKey added, and userKey is one of the
	    // names in the adapter's contract.
	    AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();
	    authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.SUCCESS);
	    authnAdapterResponse.setAttributeMap(responseMap);
	    authnAdapterResponse.setUsername(userRef);
	    return authnAdapterResponse;
    }

    /**
     * Session writes happen before the redirect is rendered, so everything the return leg needs is
     * stored before the browser leaves.
     */
    private AuthnAdapterResponse processFAPIRequest(HttpServletRequest request, HttpServletResponse response, Map<String, Object> inParameters) throws ConnectIDException, AuthnAdapterException {
    	// Initialise the Request Object
    	JSONObject requestObject = getRequestObject();
    	
    	// Get the session to save attributes
    	String resumeUrl = (String) inParameters.get("com.teltatec.adapter.input.parameter.resume.path");
        TransactionalStateSupport session = new TransactionalStateSupport(resumeUrl);
        
        // Generate and save a GUID for the nonce
        String nonce = UUID.randomUUID().toString();
        // The same nonce goes into the request object and into the session, so the code exchange
        // can compare it with the returned token.
        requestObject.put("nonce", nonce);
        
        // Get the PKCE Code Challenge
        String codeChallenge;
		try {
			codeChallenge = getPKCECodeChallenge(session, request, response);
		} catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
			throw new ConnectIDException("Unable to generate PKCE code challenge", e);
		}
        // The method is set to S256 because getPKCECodeChallenge derives the challenge with
        // PkceUtil.generateCodeChallange.
        requestObject.put("code_challenge_method", "S256");
        requestObject.put("code_challenge", codeChallenge);
        
        // Encode the state variable
        String state = SimpleStateEncryptionUtil.encrypt(resumeUrl);
        // State is added only when encryption gives a value; without it the callback handler
        // answers 400, because it needs state to find the resume path.
        if(state != null && !state.isEmpty()) {
        	requestObject.put("state", state);
        }
        
		// Create the redirect url
    	String baseUrl = (String) inParameters.get("com.teltatec.adapter.input.parameter.current.server.base.url");
    	// The redirect URI is the base URL plus "/ext" plus DEFAULT_CALLBACK_EXT, the same key
    	// under which initHandlers registered the callback handler.
    	String redirectUri = baseUrl + "/ext"
                + Constants.DEFAULT_CALLBACK_EXT;
        session.setAttribute("SESSION_CONNECTID_RP_NONCE", nonce, request, response);
        session.setAttribute("SESSION_CONNECTID_REDIRECT_URI", redirectUri, request, response);

		// Get the discovery document
        JSONObject wellKnownDiscovery = getDiscoveryEndpoint(inParameters);
        // The discovery document is kept in the session so the code exchange uses the same
        // provider's data as this request; it is stored even when getDiscoveryEndpoint returned
        // null.
        session.setAttribute("SESSION_CONNECTID_TOKENENDPOINT", wellKnownDiscovery, request, response);

        // Get the PAR URL to redirect to
        String parRedirect = this.oidcHelper.getPARRedirectUrl(wellKnownDiscovery, redirectUri, requestObject);
        
        // Render the redirect and return the response
        try {
        	// Redirect and rendering failures are both wrapped as ConnectIDException, which
        	// lookupAuthN then wraps in turn.
        	return renderResponseRedirect(request, response, parRedirect);
        }
        catch(AuthnAdapterException | IOException e) {
        	throw new ConnectIDException("Unexpected exception generating redirect to the IdP", e);
        }
        
	}

	/**
     * Get and clear specified session attribute.
     *
     * @param session            state session
     * @param sessionAttrName    name of the attribute to get
     * @param request            current request
     * @param response           current response
     * @return current value of the attribute; null if attribute does not exist
     */
    private Object getSessionAttribute(TransactionalStateSupport session, String sessionAttrName,
                                       HttpServletRequest request, HttpServletResponse response) {
        // Reading and then removing makes each stored value usable once per login.
        Object returnValue = session.getAttribute(sessionAttrName, request, response);
        session.removeAttribute(sessionAttrName, request, response);

        return returnValue;
    }

    private AuthnAdapterResponse renderResponseRedirect(HttpServletRequest request, HttpServletResponse response, String redirectUrl)
        throws AuthnAdapterException, IOException {
	    AuthnAdapterResponse authnAdapterResponse;
	    LOGGER.debug("Redirecting to: " + redirectUrl);
	
	    try {
	        // Sets 302 and then calls sendRedirect to write the Location header.
	        response.setStatus(HttpServletResponse.SC_FOUND);
	        response.sendRedirect(redirectUrl);
	
	    } catch (IOException e) {
        	// A failed redirect renders the error page and returns IN_PROGRESS instead of
        	// throwing.
        	return errorResponse(request, response, "unknown_error", "Could not redirect to: " + redirectUrl);
	    }
	    authnAdapterResponse = new AuthnAdapterResponse();
	    // IN_PROGRESS rather than SUCCESS, because the user still has to come back through the
	    // callback.
	    authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS);
	
	    return authnAdapterResponse;
	}

	/**
	 * The verifier is stored before the challenge is returned, and the challenge is derived from
	 * that same verifier, so the return leg can prove it made the request.
	 */
	private String getPKCECodeChallenge(TransactionalStateSupport session, HttpServletRequest request, HttpServletResponse response) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        String codeVerifier = PkceUtil.generateCodeVerifier();

        session.setAttribute("SESSION_CONNECTID_PKCE_CODEVERIFIER", codeVerifier, request, response);

        return PkceUtil.generateCodeChallange(codeVerifier);
	}
	
    /**
     * Takes the discovery URL either from the participant map, keyed by the auth server id, or
     * straight from the discovery request parameter, then lets OIDCHelper fetch it or serve it
     * from the cache.
     */
    private JSONObject getDiscoveryEndpoint(Map<String, Object> inParameters) throws ConnectIDException {
        // check if we use the ConnectID Directory Service or an ad-hoc discovery endpoint
    	String discoveryEndpoint;
        if (this.connectIDParticipantEndpoint != null && !this.connectIDParticipantEndpoint.isEmpty()) {
            // check the list of authorisation servers from the ConnectID Directory Service
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Getting discovery from %s parameter", Constants.PARAM_AUTHSERVER_ID));
            }
            
            String authServerId = this.getTrackedParameter(Constants.PARAM_AUTHSERVER_ID, inParameters);
            if(authServerId == null) {
            	LOGGER.error(String.format("Unable to read %s parameter", Constants.PARAM_AUTHSERVER_ID));
            	// Returns null with only an error log; processFAPIRequest carries on and stores
            	// the null.
            	return null;
            }
            
            // Otherwise find the discovery url
            discoveryEndpoint = this.authorisationServerIssuerMap.get(authServerId);
        }
        else {
            // use the specified discovery url as indicated in the incoming request
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Getting discovery from %s parameter", Constants.PARAM_IDP_DISCOVERY));
            }
            
            discoveryEndpoint = this.getTrackedParameter(Constants.PARAM_IDP_DISCOVERY, inParameters);
        }
        
        // Refresh the discovery object as necessary
        return this.oidcHelper.getDiscoveryEndpoint(cachedDiscoveryObjects, discoveryEndpoint, discoveryObjectCacheSeconds);
    }
    
    /**
     * Signed request claims win over tracked HTTP parameters; for a tracked parameter only its
     * first value is used, and null is returned when neither source has it.
     */
    private String getTrackedParameter(String parameter, Map<String, Object> inParameters) {
    	// Check the signed request params first
        Map<String, Object> signedRequestParameters =
                        (Map<String, Object>) inParameters.get("com.teltatec.adapter.input.parameter.signed.request.claims");
        if (signedRequestParameters != null && signedRequestParameters.containsKey(parameter)) {
            return String.valueOf(signedRequestParameters.get(parameter));
        }
        
        // Then check the tracked request parameters
        Map<String, Collection<String>> trackedParameters =
                    (Map<String, Collection<String>>) inParameters.get("com.teltatec.adapter.tracked.http.request.params");

        if (trackedParameters != null && trackedParameters.containsKey(parameter)) {
            return trackedParameters.get(parameter).iterator().next();
        }
        
        // Unless we know otherwise, default to null
        return null;
    }
    
	/**
	 * The deprecated signature returns null.
	 */
	@Deprecated
    public Map lookupAuthN(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse,
            String partnerSpEntityId, AuthnPolicy authnPolicy, String resumePath)
            throws AuthnAdapterException, IOException {
        return null;
    }
	
	/**
	 * Parses the template anew on every call, so each request gets its own object to add nonce,
	 * PKCE and state to; a template that is not valid JSON fails every login.
	 */
	private JSONObject getRequestObject() throws ConnectIDException {
		JSONObject requestObject = null;
		try {
			requestObject = new JSONObject(this.requestObjectTemplate);
		} catch (JSONException e) {
			throw new ConnectIDException("Could not parse Request Object Template", e);
		}
		
		return requestObject;
	}

    /**
     * Synchronised on the class, so concurrent constructors register the callback handler exactly
     * once.
     */
    static synchronized void initHandlers() {
        if (!initialized) {
            callbackHandler = new ConnectIDRelyingPartyCallbackHandler();

            HandlerRegistry.registerHandler(Constants.DEFAULT_CALLBACK_EXT, callbackHandler);

            initialized = true;
        }
    }
    
	/**
	 * Writes a 400 status with the error page template filled with errorCode and message, and
	 * returns IN_PROGRESS because the response body has already been written.
	 */
	private AuthnAdapterResponse errorResponse(HttpServletRequest req, HttpServletResponse resp, String errorCode, String message)
	        throws AuthnAdapterException {
	    LOGGER.debug(String.format("Error code: %s, Error msg: %s", errorCode, message));
	    Map<String, Object> params = new HashMap<>();
	    params.put("errorCode", errorCode);
	    params.put("message", message);
	    resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
	    try {
	        TemplateRendererUtil.render(req, resp, "http.error.page.template.html", params);
	    } catch (TemplateRendererUtilException e) {
	        throw new AuthnAdapterException("Could not render error template", e);
	    }
	    AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();
	    authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS);
	    return authnAdapterResponse;
	}
}
