/*
 * Holds the adapter's admin settings and fronts a ConsentRESTAccessor that reads and writes the
 * consent service. getDescriptor publishes the admin fields and the attribute contract, and
 * configure reads the same fields back, stores the template names and register attribute, and
 * builds the accessor. Every data method turns its Locale into a string and hands it to that
 * accessor, so configure must run before any of them. The adapter calls these methods from
 * lookupAuthN and renderTnC to decide whether to let the user through, show the terms, or record
 * consent.
 */
package com.teltatec.ps.pf.adapter.idp;

import com.teltatec.ps.pf.adapter.idp.ds.ConsentRESTAccessor;
import com.teltatec.sdk.GuiConfigDescriptor;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.ConfigurableAuthnAdapter;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.AdapterConfigurationGuiDescriptor;
import org.sourceid.saml20.adapter.gui.TextFieldDescriptor;
import org.sourceid.saml20.adapter.gui.validation.impl.RequiredFieldValidator;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthnAdapterDescriptor;

public class TnCAdapterConfiguration {

	/**
	 * These names form the contract built in getDescriptor(adapter); the adapter writes the same
	 * literal keys "username" and "consent" into its attribute map.
	 */
	public static final String ATTRIBUTE_USERNAME = "username";
	// contract field for the Consent ID
	public static final String ATTRIBUTE_CONSENT = "consent";
	public static final String ATTRIBUTE_URL = "url";
	

	private static final Log logger = LogFactory.getLog(TnCAdapterConfiguration.class);

	// Adapter UI fields

	private static final String CONSENT_API_URL = "Consent API Base URL";
	/**
	 * Each field label here is also the key configure passes to getFieldValue, so editing a label
	 * changes which saved value is read back.
	 */
	private static final String CONSENT_API_URL_DESC = "Consent API Base URL (e.g https://localhost:443)";
	
	private static final String CONSENT_API_ENDPOINT = "Consent API Endpoint";
	private static final String CONSENT_API_ENDPOINT_DESC = "Consent API Endpoint (e.g /consent/v1/consent)";

	private static final String CONSENT_DEFINITION_API_ENDPOINT = "Consent Definition API Endpoint";
	private static final String CONSENT_DEFINITION_API_ENDPOINT_DESC = "Consent Definition API Endpoint (e.g /consent/v1/definition)";	

	private static final String CONSENT_API_UNAVAILABLE_BEHAVIOUR = "Behaviour if API is not available";
	private static final String CONSENT_API_UNAVAILABLE_BEHAVIOUR_DESC = "How should the adapter respond in cas the Consent API is not available";

	private static final String CONSENT_MISSING_DEFINITION_BEHAVIOUR = "Behaviour if the configured definition is not available";
	private static final String CONSENT_MISSING_DEFINITION_BEHAVIOUR_DESC = "How should the adapter respond in case the selected consent definition is not available";

	private static final String CONSENT_DEFINITION = "Consent Definition ID for this Adapter";
	private static final String CONSENT_DEFINITION_DESC = "Consent Definition ID for this Adapter (e.g TnC)";

	private static final String CONSENT_API_SERVICE_ACCOUNT = "Consent API Service Account";
	private static final String CONSENT_API_SERVICE_ACCOUNT_DESC = "Consent API Service Account (e.g cn=Consent Admin)";

	private static final String CONSENT_API_SERVICE_ACCOUNT_PASSWORD = "Consent API Service Account Password";
	private static final String CONSENT_API_SERVICE_ACCOUNT_PASSWORD_DESC = "Consent API Service Account Password";

	private static final String CONSENT_REGISTRATION_USER_ATTRIBUTE = "Initial consent attribute";
	private static final String CONSENT_REGISTRATION_USER_ATTRIBUTE_DESC = "Name of the attribute used to store registering users' initial granted consent";
	/**
	 * This is only the default shown in the admin field; configure keeps whatever value is saved,
	 * and the adapter looks up the chained attribute under that name to find a registration
	 * consent ID.
	 */
	private static final String CONSENT_REGISTRATION_USER_ATTRIBUTE_DEFAULT = "carLicense";

	private static final String TNC_TEMPLATE_FIELD = "Terms & Conditions Template";
	private static final String TNC_TEMPLATE_DESC = "Name of the Terms & Conditions template that will be displayed to the user.";
	private static final String TNC_TEMPLATE_DEFAULT = "tnc.template.html";
	
	private static final String TNC_ERROR_TEMPLATE_FIELD = "Terms & Conditions Error Template";
	private static final String TNC_ERROR_TEMPLATE_DESC = "Name of the Terms & Conditions error template that will be displayed to the user.";
	private static final String TNC_ERROR_TEMPLATE_DEFAULT = "tnc_error.template.html";	

	// Adapter information
	private ConsentRESTAccessor accessor;

	/**
	 * Set by configure; the adapter's renderTnC passes this name to ResponseTemplateRenderer when
	 * the terms must be shown.
	 */
	private String tncTemplate;
	private String tncErrorTemplate;
	
	/**
	 * Name of the chained attribute whose value the adapter compares with the definition ID,
	 * creating a consent without prompting when they match.
	 */
	private String tncRegisterAttribute;

	/**
	 * The display name comes from buildName, the GUI fields from the overload below, and the
	 * contract holds two attributes, username and consent.
	 */
	public IdpAuthnAdapterDescriptor getDescriptor(ConfigurableAuthnAdapter adapter) {
		AdapterConfigurationGuiDescriptor guiDescriptor = new AdapterConfigurationGuiDescriptor(buildName());
		this.getDescriptor(guiDescriptor);
		Set<String> contract = new HashSet<String>();
		contract.add(ATTRIBUTE_USERNAME);
		contract.add(ATTRIBUTE_CONSENT);
		return new IdpAuthnAdapterDescriptor(adapter, buildName(), contract, false, guiDescriptor, false);
	}

	/**
	 * Each of the nine fields gets a RequiredFieldValidator, so the admin must fill all of them;
	 * only the two template fields and the attribute field start with defaults.
	 */
	public void getDescriptor(GuiConfigDescriptor guiDescriptor) {
		TextFieldDescriptor consentAPIHostname = new TextFieldDescriptor(CONSENT_API_URL, CONSENT_API_URL_DESC);
		consentAPIHostname.addValidator(new RequiredFieldValidator());
		guiDescriptor.addField(consentAPIHostname);

		TextFieldDescriptor consentAPIEndpoint = new TextFieldDescriptor(CONSENT_API_ENDPOINT, CONSENT_API_ENDPOINT_DESC);
		consentAPIEndpoint.addValidator(new RequiredFieldValidator());
		guiDescriptor.addField(consentAPIEndpoint);
		

		TextFieldDescriptor consentDefinitionAPIEndpoint = new TextFieldDescriptor(CONSENT_DEFINITION_API_ENDPOINT, CONSENT_DEFINITION_API_ENDPOINT_DESC);
		consentDefinitionAPIEndpoint.addValidator(new RequiredFieldValidator());
		guiDescriptor.addField(consentDefinitionAPIEndpoint);
		
		TextFieldDescriptor consentAPIServiceAccount = new TextFieldDescriptor(CONSENT_API_SERVICE_ACCOUNT,
				CONSENT_API_SERVICE_ACCOUNT_DESC);
		consentAPIServiceAccount.addValidator(new RequiredFieldValidator());
		guiDescriptor.addField(consentAPIServiceAccount);

		TextFieldDescriptor consentAPIServiceAccountSecret = new TextFieldDescriptor(CONSENT_API_SERVICE_ACCOUNT_PASSWORD,
				CONSENT_API_SERVICE_ACCOUNT_PASSWORD_DESC, true);
		consentAPIServiceAccountSecret.addValidator(new RequiredFieldValidator());
		guiDescriptor.addField(consentAPIServiceAccountSecret);

		TextFieldDescriptor consentDefinitionID = new TextFieldDescriptor(CONSENT_DEFINITION, CONSENT_DEFINITION_DESC);
		consentDefinitionID.addValidator(new RequiredFieldValidator());
		guiDescriptor.addField(consentDefinitionID);
		
		TextFieldDescriptor tncTemplateField = new TextFieldDescriptor(TNC_TEMPLATE_FIELD,	TNC_TEMPLATE_DESC);		
		tncTemplateField.setDefaultValue(TNC_TEMPLATE_DEFAULT);
		tncTemplateField.addValidator(new RequiredFieldValidator());
		guiDescriptor.addField(tncTemplateField);		
		
		TextFieldDescriptor tncAttributeField = new TextFieldDescriptor(CONSENT_REGISTRATION_USER_ATTRIBUTE,	CONSENT_REGISTRATION_USER_ATTRIBUTE_DESC);		
		tncAttributeField.setDefaultValue(CONSENT_REGISTRATION_USER_ATTRIBUTE_DEFAULT);
		tncAttributeField.addValidator(new RequiredFieldValidator());
		guiDescriptor.addField(tncAttributeField);
		

		TextFieldDescriptor tncErrorTemplateField = new TextFieldDescriptor(TNC_ERROR_TEMPLATE_FIELD, TNC_ERROR_TEMPLATE_DESC);
		tncErrorTemplateField.setDefaultValue(TNC_ERROR_TEMPLATE_DEFAULT);
		tncErrorTemplateField.addValidator(new RequiredFieldValidator());
		guiDescriptor.addField(tncErrorTemplateField);
	}

	/**
	 * Values passed to the accessor are trimmed with trimToNull, so whitespace-only input becomes
	 * null; template names and the register attribute are stored as entered.
	 */
	public void configure(Configuration configuration) {
		String consentAPIURL = StringUtils.trimToNull(configuration.getFieldValue(CONSENT_API_URL));
		String consentAPIEndpoint = StringUtils.trimToNull(configuration.getFieldValue(CONSENT_API_ENDPOINT));
		String consentDefinitionAPIEndpoint = StringUtils.trimToNull(configuration.getFieldValue(CONSENT_DEFINITION_API_ENDPOINT));
		String consentAPISA = StringUtils.trimToNull(configuration.getFieldValue(CONSENT_API_SERVICE_ACCOUNT));
		String consentAPISAP = StringUtils.trimToNull(configuration.getFieldValue(CONSENT_API_SERVICE_ACCOUNT_PASSWORD));		
		String consentAPIDefinitionID = StringUtils
				.trimToNull(configuration.getFieldValue(CONSENT_DEFINITION));
		
		this.tncTemplate = configuration.getFieldValue(TNC_TEMPLATE_FIELD);
		this.tncErrorTemplate = configuration.getFieldValue(TNC_ERROR_TEMPLATE_FIELD);
		
		this.tncRegisterAttribute = configuration.getFieldValue(CONSENT_REGISTRATION_USER_ATTRIBUTE);		
		
		// A new accessor replaces any earlier one on each configure call; until the first call it
		// is null and every data method below would throw a NullPointerException.
		this.accessor = new ConsentRESTAccessor(consentAPIURL, consentAPIEndpoint, consentDefinitionAPIEndpoint,
				consentAPISA, consentAPISAP, consentAPIDefinitionID);

		
	}
	
	public String getTnCTemplate() {
		return this.tncTemplate;
	}

	public String getTnCErrorTemplate() {
		return this.tncErrorTemplate;
	}
	public String getRegisterAttribute() {
		return this.tncRegisterAttribute;
	}

	/**
	 * The locale reaches the accessor in toString form, so new Locale("en", "US") becomes "en_US".
	 * A NumberFormatException or IOException is printed and swallowed, and the caller then
	 * receives null instead of a TnC.
	 */
	public TnC getUserTnC(String username, Locale locale) throws AuthnAdapterException, KeyManagementException, NoSuchAlgorithmException {

		try {
			return this.accessor.getConsent(username, locale.toString());
		} catch (NumberFormatException | IOException e) {
			e.printStackTrace();
		} 
		
		return null;
	}

	/**
	 * An IOException is wrapped in AuthnAdapterException, which lookupAuthN logs and rethrows, so
	 * a failed write ends the login attempt instead of returning SUCCESS.
	 */
	public void createUserTnC(String username, Locale locale) throws AuthnAdapterException, KeyManagementException, NoSuchAlgorithmException {

		try {
			this.accessor.createConsentRecord(username, locale.toString());
		} catch (IOException e) {
			e.printStackTrace();
			throw new AuthnAdapterException(e);
		} 
	}	
	
	public void updateUserTnC(String username, Locale locale) throws AuthnAdapterException, KeyManagementException, NoSuchAlgorithmException {

		try {
			this.accessor.updateConsentRecord(username, locale.toString());
		} catch (IOException e) {
			// An IOException is printed and rethrown, as in createUserTnC.
			e.printStackTrace();
			throw new AuthnAdapterException(e);
		} 
	}
	
	/**
	 * The adapter compares this identifier with the user's initial consent attribute to decide
	 * whether to create consent silently.
	 */
	public String getTnCDefinitionIdentifier(Locale locale) {
		return this.accessor.getTnCDefinitionIdentifier(locale.toString());
	}	
	
	public String getTnCDefinition(Locale locale) throws AuthnAdapterException, KeyManagementException, NoSuchAlgorithmException {
		return this.accessor.getTnCDefinition(locale.toString());
	}
	
	public String getTnCTitle(Locale locale) throws AuthnAdapterException, KeyManagementException, NoSuchAlgorithmException {
		return this.accessor.getTnCTitle(locale.toString());
	}
	
	/**
	 * The adapter scans the browser's locales in order and picks the first one in this list,
	 * falling back to en_US when none match or this call fails.
	 */
	public List<Locale> getSupportedLocales() throws KeyManagementException, NoSuchAlgorithmException {
		return this.accessor.getConsentDefLocales();
	}
	
	/**
	 * When this returns false the adapter returns SUCCESS at once, without reading the user's
	 * consent.
	 */
	public Boolean checkTnCisValid(Locale locale) throws KeyManagementException, NoSuchAlgorithmException {
		return this.accessor.isTnCValid(locale.toString());
	}	
	
	/**
	 * The manifest title and version read first are overwritten by fixed strings, so the name is
	 * always "Terms and Conditions 1.1"; the same name labels both the GUI and the adapter
	 * descriptor.
	 */
	private String buildName() {
		Package plugin = TnCAdapterConfiguration.class.getPackage();
		String title = plugin.getImplementationTitle();
		String version = plugin.getImplementationVersion();
		
		title = "Terms and Conditions";
		version = "1.1";
		
		return title + " " + version;
	}
}
