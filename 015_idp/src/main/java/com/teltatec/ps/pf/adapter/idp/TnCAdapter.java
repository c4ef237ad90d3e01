package com.teltatec.ps.pf.adapter.idp;

import com.teltatec.sdk.AuthnAdapterResponse;
import com.teltatec.sdk.IdpAuthenticationAdapterV2;
import com.teltatec.sdk.locale.LanguagePackMessages;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.sourceid.common.ResponseTemplateRenderer;
import org.sourceid.common.ResponseTemplateRendererException;
import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.attribute.AttributeValue;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.idp.authn.AuthnPolicy;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthnAdapterDescriptor;

/**
 * Authentication adapter that passes a user through only after they have accepted the latest T&C
 * version, rendering the T&C page otherwise.
 */
public class TnCAdapter implements IdpAuthenticationAdapterV2 {
	private static final Log logger = LogFactory.getLog(TnCAdapter.class);

	private static final String TNC_CONTENT = "tncContent";
	private static final String TNC_TITLE = "tncTitle";
	
	private static final String LANGUAGE_PACKS_NAME = "idp-tnc-adapter";

	private final TnCAdapterConfiguration config;

	public TnCAdapter() {
		debug("TnCAdapter()", "START");
		config = new TnCAdapterConfiguration();
		debug("TnCAdapter()", "END");
	}

	public AuthnAdapterResponse lookupAuthN(HttpServletRequest req,
			HttpServletResponse resp, Map<String, Object> inParameters)
			throws AuthnAdapterException, IOException {

		debug("lookupAuthN()", "START");

		AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();
		
		String username;
		String userInitialConsent;
		Map<String, Object> templateParams = new HashMap<String, Object>();

		//Step 1: try to get a username from the adapter inParameters
		username = getUserIDFromAuthenticationAdapter(inParameters);
		// Empty rather than null, so the template and the "".equals check below never see null.
		if (username == null) {
			username = "";
		}
		
		//Step 1: try to get the initial consent from the adapter inParameters
		userInitialConsent = getInitConsentFromAuthenticationAdapter(inParameters);
		// Made non-null so the equals comparison against consentID has a non-null argument.
		if (userInitialConsent == null) {
			userInitialConsent = "";
		}

		// Goes into the template as "url" so the rendered form can post back to the resume path.
		String resumeUrl = (String) inParameters
				.get("com.teltatec.adapter.input.parameter.resume.path");
	

		templateParams.put("username", username);
		templateParams.put("url", resumeUrl);
		
		authnAdapterResponse.setAttributeMap(templateParams);
		
		//Step 2: determine if T&C has been accepted
		String tncAccept = req.getParameter("tncAccept");

		try {
			
			// are there any consents associated with the app that this adapter is married to?
			if (!config.checkTnCisValid(getUserLoc(req))) {
				debug("lookupAuthN()", "Consent definition not found.  Continue.");
				authnAdapterResponse
						.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.SUCCESS);				
			} else { 			
			
			// Each getUserLoc call fetches the supported locales again through the config.
			TnC userTNC = this.config.getUserTnC(username, getUserLoc(req));
			String consentID = this.config.getTnCDefinitionIdentifier(getUserLoc(req));

			// Passes through only when the user accepted and their version equals the current one,
			// in both major and minor parts.
			if (userTNC.isAccepted() && userTNC.isLatest()) {
				debug("lookupAuthN()", "tncAccept == accepted.  Continue.");
				authnAdapterResponse
						.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.SUCCESS);
			} else if (tncAccept == null) {
				//check if this TnC is the one used by the registration...
				
				if (consentID.equals(userInitialConsent)) {
					
					//then create a consent in _any case_.  
					this.config.createUserTnC(username, getUserLoc(req));
					//and continue...
					authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.SUCCESS);	
					
				} else {
					debug("lookupAuthN()", "tncAccept == null.  Show TnC template.");
					authnAdapterResponse
							.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS);
					// IN_PROGRESS with the page written into the response; the form's post returns
					// here with tncAccept set.
					renderTnC(req, resp, templateParams);
				}
			} else if ("accept".equals(tncAccept)) {
				debug("lookupAuthN()", "tncAccept == accepted.  Continue.");
				
				
				// With no username there is nothing to store, so the consent ID leaves through the
				// "consent" contract attribute instead.
				if ("".equals(username)) {
					templateParams.put("consent", consentID);
					authnAdapterResponse.setAttributeMap(templateParams);
					
					authnAdapterResponse
					.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.SUCCESS);
				} else {
					// A 0.0 version is handled by creating a record; any other version updates the
					// existing one.
					if (userTNC.isNullConsent()) {
						this.config.createUserTnC(username, getUserLoc(req));
						authnAdapterResponse
								.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.SUCCESS);				
					} else {
						this.config.updateUserTnC(username, getUserLoc(req));
						authnAdapterResponse
								.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.SUCCESS);
					}			
				}
				
			} else if ("decline".equals(tncAccept)) {
				// Declining fails the authentication.
				authnAdapterResponse
						.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
			}
			}
		} catch (AuthnAdapterException | ResponseTemplateRendererException e) {
			logger.error("lookupAuthN() :: Exception!!!", e);
			throw e;
		} catch (KeyManagementException e) {
			logger.error("lookupAuthN() :: Exception!!!", e);
		} catch (NoSuchAlgorithmException e) {
			logger.error("lookupAuthN() :: Exception!!!", e);
		} finally {
			debug("lookupAuthN()", "authentication status :: " + authnAdapterResponse.getAuthnStatus());
			debug("lookupAuthN()", "END");
		}
		return authnAdapterResponse;
	}

	@Override
	public IdpAuthnAdapterDescriptor getAdapterDescriptor() {
		return this.config.getDescriptor(this);
	}

	public void configure(Configuration configuration) {
		this.config.configure(configuration);
	}

	public Map<String, Object> getAdapterInfo() {
		return null;
	}

	/**
	 * The deprecated lookupAuthN() is not supported.
	 * 
	 * @see org.sourceid.saml20.adapter.idp.authn.IdpAuthenticationAdapter#lookupAuthN(javax.servlet
	 *      .http.HttpServletRequest, javax.servlet.http.HttpServletResponse,
	 *      java.lang.String, org.sourceid.saml20.adapter.idp.authn.AuthnPolicy,
	 *      java.lang.String)
	 */
	@Deprecated
	public Map lookupAuthN(HttpServletRequest req, HttpServletResponse resp,
			String partnerSpEntityId, AuthnPolicy authnPolicy, String resumePath)
			throws AuthnAdapterException, IOException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Required for logging out of the authentication session.
	 * 
	 * @see org.sourceid.saml20.adapter.idp.authn.IdpAuthenticationAdapter#logoutAuthN(java.util.Map,
	 *      javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse, java.lang.String)
	 * @param authnIdentifiers
	 *            Will contain the authentication attributes
	 * @param req
	 *            HTTP request
	 * @param resp
	 *            HTTP response
	 * @param resumePath
	 *            The path to return to if logoutAuthN should display an
	 *            interactive page to the user.
	 * @return true if logoutAuthN is complete; false if it displayed an
	 *         interactive page to the user.
	 */
	public boolean logoutAuthN(Map authnIdentifiers, HttpServletRequest req,
			HttpServletResponse resp, String resumePath)
			throws AuthnAdapterException, IOException {
		return true;
	}

	/**
	 * Renders the HTML file, injecting template messages.
	 * 
	 * @param req
	 *            HTTP request
	 * @param resp
	 *            HTTP response
	 * @param templateParams
	 *            Template meta data
	 * @throws ResponseTemplateRendererException
	 *             if the template cannot be rendered
	 */
	private void renderTnC(HttpServletRequest req, HttpServletResponse resp,
			Map<String, Object> templateParams)
			throws ResponseTemplateRendererException, AuthnAdapterException {
		debug("renderTnC()", "START");
		
		Locale userLocale = getUserLoc(req);
		
		// Localised template strings come from the "idp-tnc-adapter" language pack.
		LanguagePackMessages lpm = new LanguagePackMessages( LANGUAGE_PACKS_NAME, userLocale);
		templateParams.put("pluginTemplateMessages", lpm);
		
		try {
			templateParams.put(TNC_CONTENT, this.config.getTnCDefinition(userLocale));
			templateParams.put(TNC_TITLE, this.config.getTnCTitle(userLocale));
			
		} catch (KeyManagementException | NoSuchAlgorithmException e) {
			logger.error("lookupAuthN() :: Exception!!!", e);
		}

		ResponseTemplateRenderer renderer = ResponseTemplateRenderer
				.getInstance();

		debug("renderTnC()",
				"About to render tnc template: " + this.config.getTnCTemplate());
		
		// render the template with the parameters into the response

		renderer.render(req, resp, this.config.getTnCTemplate(), templateParams);

		debug("renderTnC()", "END");
	}

	/**
	 * Null and blank both become null; " bob " becomes "bob".
	 */
	private String objToString(Object o) {
		String s = o != null ? o.toString() : null;
		return StringUtils.trimToNull(s);
	}
	
	/**
	 * Gets the user's initial consent from the chained attributes
	 * 
	 * @param inParameters
	 *            Input parameters from PingFederate server
	 * @return A consent String
	 */
	private String getInitConsentFromAuthenticationAdapter(Map<String, Object> inParameters) {
		// Reads the configured register attribute from chained attributes, either as an
		// AttributeValue or as a HashMap with a "consent" key. Returns null when the attribute is
		// absent.
		debug("getInitConsentFromAuthenticationAdapter()", "START");
		
		// An attribute of any other type leaves this value unchanged, and it is returned as the
		// empty string rather than null.
		String consent = "";
		
		Map<String, Object> chainedAttributes = (Map) inParameters
				.get("com.teltatec.adapter.input.parameter.chained.attributes");
		if (chainedAttributes != null) {
			debug("getInitConsentFromAuthenticationAdapter()",
					"IN_PARAMETER_NAME_CHAINED_ATTRIBUTES");
			Object o = chainedAttributes.get(this.config.getRegisterAttribute());

			if (o != null) {
				if (o instanceof AttributeValue) {
					AttributeValue attributeValue = (AttributeValue) o;
					consent = attributeValue.getValue();
				} else if (o instanceof HashMap) {
					HashMap<String, Object> hashMap = (HashMap) o;
					consent = objToString(hashMap.get("consent"));
				}
				if (consent != null) {
					debug("getUserIDFromAuthenticationAdapter()",
							"consent found: " + consent);
					return consent;
				}
			}
			
			
		}
		
		debug("getInitConsentFromAuthenticationAdapter()", "No username found!!!");
		
		return null;
	}
	
	/**
	 * Gets the User Id from PingFederate
	 * 
	 * @param inParameters
	 *            Input parameters from PingFederate server
	 * @return A username String
	 */
	private String getUserIDFromAuthenticationAdapter(Map<String, Object> inParameters) {
		// The userid input parameter takes precedence over a chained "username" attribute.
		debug("getUserIDFromAuthenticationAdapter()", "START");
		
		String username = 
				objToString(inParameters
				 .get("com.teltatec.adapter.input.parameter.userid"));

		if (username != null) {
			debug("getUserIDFromAuthenticationAdapter()", "username found: "
					+ username);
			return username;
		}

		Map<String, Object> chainedAttributes = (Map) inParameters
				.get("com.teltatec.adapter.input.parameter.chained.attributes");
		if (chainedAttributes != null) {
			debug("getUserIDFromAuthenticationAdapter()",
					"IN_PARAMETER_NAME_CHAINED_ATTRIBUTES");
			Object o = chainedAttributes.get("username");

			if (o != null) {
				if (o instanceof AttributeValue) {
					AttributeValue attributeValue = (AttributeValue) o;
					username = attributeValue.getValue();
				} else if (o instanceof HashMap) {
					HashMap<String, Object> hashMap = (HashMap) o;
					username = objToString(hashMap.get("username"));
				}
				if (username != null) {
					debug("getUserIDFromAuthenticationAdapter()",
							"username found: " + username);
					return username;
				}
			}
		}
		
		debug("getUserIDFromAuthenticationAdapter()", "No username found!!!");
		
		return null;
	}
	
	private List<Locale> getSupportedLocales() {
		try {

			return this.config.getSupportedLocales();
		} catch (KeyManagementException | NoSuchAlgorithmException e) {
			logger.error("lookupAuthN() :: Exception!!!", e);
			// An empty list makes getUserLoc fall back to en_US.
			return new ArrayList<Locale>();
		}
		
	}
	
	private Locale getUserLoc(HttpServletRequest request) {
		
		// getLocales follows Accept-Language preference order. Matching uses Locale.equals, so
		// "en" does not match a supported "en_US". The first match wins, and en_US is used when
		// nothing matches.
		Enumeration<Locale> locales = request.getLocales();
		List<Locale> supportedLanguages = this.getSupportedLocales();
		
		Locale result = new Locale("en", "US");
		
		while (locales.hasMoreElements()) {
			Locale locale = locales.nextElement();
			if (supportedLanguages.contains(locale)) {
				result = locale;
				break;
			}
		}

		return result;
	}	
	
	/**
	 * Clean way to add debug messages to the logs
	 * 
	 * @param method
	 *            String with the name of the method
	 * @param message
	 *            The message to be written
	 */
	private void debug(String method, String message) {
		if (logger.isDebugEnabled()) {
			logger.debug(method + " :: " + message);
		}
	}
}
