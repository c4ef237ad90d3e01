/*
 * Lets a user pick a data holder, sends them through that holder's OpenID Connect authorization
 * with a signed request object and PKCE, and stores the arrangement and tokens it gets back as a
 * SCIM record. Optional PAR and JARM are used when the holder supports them, and the code is
 * exchanged over mutual TLS. configure() reads the admin settings and calls refreshDataHolders(),
 * which builds the holder list from the configured table, SCIM client records, each holder's
 * well-known document and the CDR register. It keeps active holders in an issuer-keyed cache and
 * writes their state back to SCIM, and a shared timer repeats this refresh. lookupAuthN() runs
 * once per step of a login and dispatches on what the request carries: a code or JWT response, an
 * error, a chosen holder, or nothing. Values needed across steps (selected holder, PKCE verifier,
 * nonce, user reference) travel in transaction state keyed by the resume path, and most are
 * removed as they are read back.
 */
package com.teltatec.ps.cdr.data.in.pf;

import com.teltatec.access.JwksEndpointKeyAccessor;
import com.teltatec.access.KeyAccessor;
import com.teltatec.ps.cdr.data.in.pf.action.ActionDownloadClientConfiguration;
import com.teltatec.ps.cdr.data.in.pf.action.ActionExecuteClientConfiguration;
import com.teltatec.ps.cdr.data.in.pf.action.ActionSCIMConfigurationStorage;
import com.teltatec.ps.cdr.data.in.pf.api.ActionSpec;
import com.teltatec.ps.cdr.data.in.pf.api.DataHolderAuthCodeRequired;
import com.teltatec.ps.cdr.data.in.pf.api.DataHolderAuthJWTRequired;
import com.teltatec.ps.cdr.data.in.pf.api.DataHolderSelectionRequired;
import com.teltatec.ps.cdr.data.in.pf.api.ReducedDataHolder;
import com.teltatec.ps.cdr.data.in.pf.api.StateSpec;
import com.teltatec.ps.cdr.data.in.pf.api.SubmitDataHolderAuthCode;
import com.teltatec.ps.cdr.data.in.pf.api.SubmitDataHolderAuthJWT;
import com.teltatec.ps.cdr.data.in.pf.api.SubmitDataHolderSelection;
import com.teltatec.ps.cdr.data.in.pf.model.DataHolder;
import com.teltatec.ps.cdr.data.in.pf.utils.CDRException;
import com.teltatec.ps.cdr.data.in.pf.utils.DCRConfigException;
import com.teltatec.ps.cdr.data.in.pf.utils.DCRConfigUtils;
import com.teltatec.ps.cdr.data.in.pf.utils.DCRLogException;
import com.teltatec.ps.cdr.data.in.pf.utils.DCRRequestCreator;
import com.teltatec.ps.cdr.data.in.pf.utils.JWTUtilities;
import com.teltatec.ps.cdr.data.in.pf.utils.PkceUtil;
import com.teltatec.ps.cdr.data.in.pf.utils.RegisterUtil;
import com.teltatec.ps.cdr.data.in.pf.utils.SCIMHelper;
import com.teltatec.ps.cdr.data.in.pf.utils.SimpleStateEncryptionUtil;
import com.teltatec.ps.connectid.pds.utilities.HttpResponseObj;
import com.teltatec.ps.cdr.data.in.pf.utils.http.KeyStoreCreatorUtil;
import com.teltatec.ps.connectid.pds.utilities.MASSLClientUtils;
import com.teltatec.sdk.AuthnAdapterResponse;
import com.teltatec.sdk.IdpAuthenticationAdapterV2;
import com.teltatec.sdk.api.authn.AuthnApiPlugin;
import com.teltatec.sdk.api.authn.common.CommonErrorSpec;
import com.teltatec.sdk.api.authn.exception.AuthnErrorException;
import com.teltatec.sdk.api.authn.model.AuthnError;
import com.teltatec.sdk.api.authn.model.AuthnErrorDetail;
import com.teltatec.sdk.api.authn.model.AuthnState;
import com.teltatec.sdk.api.authn.spec.AuthnErrorDetailSpec;
import com.teltatec.sdk.api.authn.spec.AuthnStateSpec;
import com.teltatec.sdk.api.authn.spec.PluginApiSpec;
import com.teltatec.sdk.api.authn.util.AuthnApiSupport;
import com.teltatec.sdk.template.TemplateRendererUtil;
import com.teltatec.sdk.template.TemplateRendererUtilException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.security.auth.x500.X500PrivateCredential;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpException;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.lang.JoseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.conf.Row;
import org.sourceid.saml20.adapter.conf.Table;
import org.sourceid.saml20.adapter.gui.ActionDescriptor;
import org.sourceid.saml20.adapter.gui.AdapterConfigurationGuiDescriptor;
import org.sourceid.saml20.adapter.gui.BearerAccessTokenFieldDescriptor;
import org.sourceid.saml20.adapter.gui.CheckBoxFieldDescriptor;
import org.sourceid.saml20.adapter.gui.ClientCertKeypairFieldDescriptor;
import org.sourceid.saml20.adapter.gui.SelectFieldDescriptor;
import org.sourceid.saml20.adapter.gui.TableDescriptor;
import org.sourceid.saml20.adapter.gui.TextAreaFieldDescriptor;
import org.sourceid.saml20.adapter.gui.TextFieldDescriptor;
import org.sourceid.saml20.adapter.gui.validation.impl.IntegerValidator;
import org.sourceid.saml20.adapter.gui.validation.impl.RequiredFieldValidator;
import org.sourceid.saml20.adapter.idp.authn.AuthnPolicy;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthnAdapterDescriptor;
import org.sourceid.saml20.adapter.state.TransactionalStateSupport;
import org.sourceid.websso.servlet.adapter.HandlerRegistry;

/**
 * One instance serves both the browser flow and the authentication API. apiSupport.isApiRequest()
 * decides, in every response path, whether to write an API state or error object or to redirect
 * and render HTML templates.
 */
public class DataHolderSelector implements IdpAuthenticationAdapterV2, AuthnApiPlugin {

	final static Log LOGGER = LogFactory.getLog(DataHolderSelector.class);

	/**
	 * Static, so a single refresh timer is shared by every adapter instance in the JVM. The
	 * constructor (in clustered engine mode) and configure() cancel and replace it, so the timer
	 * in use always belongs to the latest replacement.
	 */
	private static Timer timer = new Timer("RefreshDataHolderListTimer");

	/**
	 * Used by almost every request-handling method to tell API calls from browser requests and to
	 * read, deserialize and write API payloads.
	 */
	private final AuthnApiSupport apiSupport = AuthnApiSupport.getDefault();
	/**
	 * Built once in the constructor from the form and the attribute contract, and returned
	 * unchanged by getAdapterDescriptor().
	 */
	private final IdpAuthnAdapterDescriptor descriptor;

	private String requestObjectTemplate;
	private String brandId;
	private String softwareId;
	private String scimBaseURL;
	private String scimATM;
	private String scimScope;
	private String scimTokenInstanceEndpoint;
	private String scimTokenInstanceSchema;
	private String scimDataHolderEndpoint;
	private String scimDataHolderSchema;
	private String[] metadataParams;
	/**
	 * Rows of the admin "Data Holder List" table, captured in configure(). Each row drives one
	 * lookup pass in getDataHolderForUpdates().
	 */
	private List<Row> dataHolderRows;
	private boolean isIgnoreSSL;

	private String cdrBaseUrl;
	/**
	 * Key store built from the configured network certificate. It is passed as the client key
	 * store to every mutual TLS call in this class: token exchange, introspection, PAR and the
	 * register client. It is left unset when no certificate alias is configured.
	 */
	private KeyStore masslNetworkKeystore;
	/**
	 * Cache of selectable data holders keyed by configured issuer. refreshDataHolders() adds
	 * active holders and evicts inactive or unconfigured ones. processSelectedDataHolder() and
	 * presentDataHolderSelection() read it while serving requests.
	 */
	private final Map<String, DataHolder> dataHoldersByIssuer;
	/**
	 * Static together with initialized below, so the callback handler is created and registered at
	 * most once per JVM, however many adapter instances are built.
	 */
	private static DataHolderCallbackHandler callbackHandler;
	private static boolean initialized;

	// User ID config
	private String jwtUserHeader;
	private String jwtUserJWKSEndpoint;
	private String jwtUserAudience;
	/**
	 * Set to true in configure() only when both the header name and the JWKS endpoint are
	 * non-empty. It turns on the last fallback in getUserRef(), reading the user from a signed
	 * header.
	 */
	private boolean isJwtUserId;

	/**
	 * The one redirect URI used in the authorization request object, the token request and the
	 * stored arrangement. OAuth token endpoints reject a code when the token request's
	 * redirect_uri differs from the authorization request's, so all three must stay in step.
	 */
	private String redirectUri;
	/**
	 * When true, checkForDataHolderUpdates() ORs this into the register status, so a holder the
	 * register reports inactive is still treated as active.
	 */
	private boolean defaultToActive;
	/**
	 * Enable makes processSelectedDataHolder() ask for a JWT response mode when the holder
	 * advertises one. Require turns a holder without any JWT mode into a configuration error
	 * instead of falling back to "code id_token".
	 */
	private boolean isEnableJARM;
	private boolean isRequireJARM;

	private final JWTUtilities jwtUtils = new JWTUtilities();
	private String cfgRegisterReadScope;
	private String brandsXVHeaderValue;
	private int brandsPageSize;
	private String cdrRegisterSSAContextPath;
	private String cdrRegisterIDPContextPath;
	private String cdrRegisterBaseUrlMtls;
	private String cdrRegisterBaseUrlMtlsLocalOverride;
	private RegisterUtil registerUtil;

	/**
	 * Only builds the form and the descriptor; nothing is read from configuration here. The field
	 * labels used below are the exact keys configure() and getDataHolderForUpdates() read back, so
	 * a label renamed here must be renamed there too.
	 */
	public DataHolderSelector() {

		// Registers the shared callback endpoint first. The static flag inside initHandlers()
		// makes repeated construction a no-op for that step.
		initHandlers();

		String pfOperationMode = System.getProperty("pf.operational.mode");

		// The system property is compared case-insensitively, so "clustered_engine" also matches.
		// Any other value, or no value, leaves the running timer untouched.
		if ((pfOperationMode != null && pfOperationMode.equalsIgnoreCase("CLUSTERED_ENGINE"))) {
			LOGGER.info("Configuring the adapter in CLUSTERED_ENGINE mode. Resetting RefreshDataHolderListTimer.");
			try {
				// Drops any refresh task scheduled by an earlier adapter instance before this one
				// is configured. The replacement timer carries no task until configure() schedules
				// one.
				timer.cancel();
			} catch (IllegalStateException e) {
				LOGGER.debug("Nothing for timer to cancel");
			}
			timer = new Timer("RefreshDataHolderListTimer");

		} else {
			LOGGER.info("Configuring the adapter in CLUSTERED_CONSOLE/STANDALONE mode. Not resetting RefreshDataHolderListTimer.");
		}
		// A new instance starts with an empty cache; holders appear only after configure() runs
		// the first refresh.
		this.dataHoldersByIssuer = new HashMap<>();

		AdapterConfigurationGuiDescriptor guiDescriptor = new AdapterConfigurationGuiDescriptor(
				"CDR Data-In DataHolder Selector Configuration");
		RequiredFieldValidator requiredField = new RequiredFieldValidator();

		TextFieldDescriptor cfgDataRecipientIssuer = new TextFieldDescriptor("Data Recipient Issuer",
				"Data Recipient issuer / base url");
		// RequiredFieldValidator makes the admin form refuse to save while the field is blank; the
		// same validator instance is reused for every required field.
		cfgDataRecipientIssuer.addValidator(requiredField);

		TextFieldDescriptor cfgDataHolderBrandId = new TextFieldDescriptor("Brand ID",
				"Data Holder issuer / base url");
		cfgDataHolderBrandId.addValidator(requiredField);

		TextFieldDescriptor cfgDataHolderIssuer = new TextFieldDescriptor("Issuer", "Data Holder issuer / base url");
		cfgDataHolderIssuer.addValidator(requiredField);

		TextFieldDescriptor cfgDataHolderLocalBaseUrl = new TextFieldDescriptor("Local Base URL",
                "Local base url when communicating indirectly to the data holders.");

		TextFieldDescriptor cfgDataHolderSector = new TextFieldDescriptor("Sector",
                "Sector of the Data Holder. E.g. banking|energy");
		cfgDataHolderSector.addValidator(requiredField);

		CheckBoxFieldDescriptor enableForDCR = new CheckBoxFieldDescriptor("Enable For DCR", "Enables the DataHolder to be used when triggering the Execute Dynamic Client Registration action");

		// Each row describes one data holder. Brand ID, Issuer and Sector are required per row.
		// Local Base URL is optional and is passed with each back-channel endpoint to
		// DCRConfigUtils.getConfidentialEndpoint().
		TableDescriptor tdDataHolderConfig = new TableDescriptor("Data Holder List", "Data Holder discovery configuration");
		tdDataHolderConfig.addRowField(cfgDataHolderBrandId);
		tdDataHolderConfig.addRowField(cfgDataHolderIssuer);
		tdDataHolderConfig.addRowField(cfgDataHolderSector);
		tdDataHolderConfig.addRowField(cfgDataHolderLocalBaseUrl);
		tdDataHolderConfig.addRowField(enableForDCR);

		TextFieldDescriptor cdrRegisterBaseUrlConf = new TextFieldDescriptor("CDR Register Base URL",
				"CDR Register Base URL for client registration");
		cdrRegisterBaseUrlConf.setDefaultValue("https://mockregister.data-holder.local");
		// The plain register base URL is required because configure() also uses it as the fallback
		// when the MTLS register URL is left blank.
		cdrRegisterBaseUrlConf.addValidator(requiredField);

		TextFieldDescriptor cdrRegisterBaseUrlMtlsConf = new TextFieldDescriptor("CDR Register Base URL (MTLS)",
				"CDR Register Base URL (MTLS) for client registration");
		cdrRegisterBaseUrlMtlsConf.setDefaultValue("https://mockregister.data-holder.local");

		TextFieldDescriptor cdrSoftwareBrandIdConf = new TextFieldDescriptor("CDR Brand ID",
				"Brand ID of the Data Recipient Software");
		cdrSoftwareBrandIdConf.addValidator(requiredField);

		TextFieldDescriptor cdrSoftwareIdConf = new TextFieldDescriptor("CDR Software ID",
				"Software ID of the Data Recipient Software");
		cdrSoftwareIdConf.addValidator(requiredField);

		TextAreaFieldDescriptor cdrJwtRequestObjectTemplate = new TextAreaFieldDescriptor("Request Object Template",
				"CDR Request Object template", 25, 15);

		// Starting request object for every authorization. getAllowedScopes() narrows its scope
		// per holder, and compareACR() accepts only id_tokens whose acr is listed under
		// claims.id_token.acr.values. getRequestObject() may override scope and
		// claims.sharing_duration per request.
		cdrJwtRequestObjectTemplate.setDefaultValue("{\n" + " \"response_type\": \"code id_token\",\n"
				+ "  \"scope\": \"openid bank:accounts.basic:read bank:transactions:read\",\n" + "  \"claims\": {\n"
				+ "    \"sharing_duration\": 5184000,\n" + "    \"id_token\": {\n" + "      \"acr\": {\n"
				+ "        \"values\": [\n" + "          \"urn:cds.au:cdr:2\"\n" + "        ],\n"
				+ "        \"essential\": true\n" + "      },\n" + "      \"auth_time\": {\n"
				+ "        \"essential\": true\n" + "      }\n" + "    },\n" + "    \"userinfo\": {\n"
				+ "      \"family_name\": {\n" + "        \"essential\": true\n" + "      },\n"
				+ "      \"given_name\": {\n" + "        \"essential\": true\n" + "      }\n" + "    }\n"
				+ "  }\n" + "}");
		// The template must be present and must parse as JSON: getRequestObject() and compareACR()
		// both parse it on every use and fail the step when it does not.
		cdrJwtRequestObjectTemplate.addValidator(requiredField);

		// Holds only an alias; configure() resolves it through KeyAccessor into the key store used
		// for mutual TLS.
		ClientCertKeypairFieldDescriptor networkCertConf = new ClientCertKeypairFieldDescriptor(
				"CDR MTLS Network Certificate", "CDR Network Certificate. Required if communicating directly to data holders.");

		CheckBoxFieldDescriptor cfgIsIgnoreSSL = new CheckBoxFieldDescriptor("Ignore SSL Errors",
				"Ignore SSL errors (Dev only).");
		// Defaults to false. Once checked, the flag is passed to every outbound HTTP and SCIM
		// helper called from this class.
		cfgIsIgnoreSSL.setDefaultValue(false);

		CheckBoxFieldDescriptor cfgIsIgnoreSSAValidation = new CheckBoxFieldDescriptor("Bypass Local SSA Validation",
                "Ignore SSA errors (Dev only).");
		cfgIsIgnoreSSAValidation.setDefaultValue(false);

		BearerAccessTokenFieldDescriptor storageSCIMAtm = new BearerAccessTokenFieldDescriptor(
				"SCIM Storage Access Token Issuer", "Access Token Manager instance to issue SCIM access tokens.");
		// Names the token issuer that SCIMHelper.getAccessToken() uses together with the scope
		// below for every SCIM call.
		storageSCIMAtm.addValidator(requiredField);

		TextFieldDescriptor storageSCIMBaseUrl = new TextFieldDescriptor("SCIMv2 Base URL",
				"SCIMv2 Base URL e.g. https://pingdirectory/scim/v2/.");
		storageSCIMBaseUrl.setDefaultValue("https://pingdirectory/scim/v2/");
		storageSCIMBaseUrl.addValidator(requiredField);

		TextFieldDescriptor storageSCIMTokenSchema = new TextFieldDescriptor("SCIMv2 Token Schema",
				"SCIMv2 software schema e.g. urn:teltatec:adr:token:instance");
		storageSCIMTokenSchema.setDefaultValue("urn:teltatec:adr:token:instance");
		storageSCIMTokenSchema.addValidator(requiredField);

		TextFieldDescriptor storageSCIMTokenEndpoint = new TextFieldDescriptor("SCIMv2 Token Endpoint",
				"SCIMv2 software endpoint e.g. adr-token");
		storageSCIMTokenEndpoint.setDefaultValue("adr-token");
		storageSCIMTokenEndpoint.addValidator(requiredField);

		TextFieldDescriptor storageSCIMSoftwareSchema = new TextFieldDescriptor("SCIMv2 Software Schema",
				"SCIMv2 software schema e.g. urn:teltatec:adr:software");
		storageSCIMSoftwareSchema.setDefaultValue("urn:teltatec:adr:software");
		storageSCIMSoftwareSchema.addValidator(requiredField);

		TextFieldDescriptor storageSCIMSoftwareEndpoint = new TextFieldDescriptor("SCIMv2 Software Endpoint",
				"SCIMv2 software endpoint e.g. adr-software");
		storageSCIMSoftwareEndpoint.setDefaultValue("adr-software");
		storageSCIMSoftwareEndpoint.addValidator(requiredField);

		TextFieldDescriptor storageSCIMClientSchema = new TextFieldDescriptor("SCIMv2 DataHolder Schema",
				"SCIMv2 client endpoint e.g. urn:teltatec:adr:client");
		// Default schema and endpoint here differ from the example text in the descriptions;
		// configure() reads whatever value is saved.
		storageSCIMClientSchema.setDefaultValue("urn:teltatec:adr:dataholder");
		storageSCIMClientSchema.addValidator(requiredField);

		TextFieldDescriptor storageSCIMClientEndpoint = new TextFieldDescriptor("SCIMv2 DataHolder Endpoint",
				"SCIMv2 client endpoint e.g. adr-client");
		storageSCIMClientEndpoint.setDefaultValue("adr-dataholder");
		storageSCIMClientEndpoint.addValidator(requiredField);

		TextFieldDescriptor storageSCIMScope = new TextFieldDescriptor("SCIM Storage Access Token Admin Scope",
				"Required admin SCIM scope.");
		storageSCIMScope.setDefaultValue("consent_admin");
		storageSCIMScope.addValidator(requiredField);

		TextFieldDescriptor refreshDataHolderIntervalSecs = new TextFieldDescriptor("Data Holder List Refresh Seconds",
				"Refresh data holder interval seconds.");
		refreshDataHolderIntervalSecs.setDefaultValue("60");
		refreshDataHolderIntervalSecs.addValidator(requiredField);
		// Limited to 0..86400 seconds. A value of 0 skips the periodic schedule in configure(),
		// while the one refresh at configure time still runs.
		refreshDataHolderIntervalSecs.addValidator(new IntegerValidator(0, 86400));

		// CDR Register Scope
		TextFieldDescriptor cdrRegisterScope = new TextFieldDescriptor("CDR Register Scope",
				"Required scope value to call CDR Register APIs.");
		cdrRegisterScope.setDefaultValue(Constants.DEFAULT_CDRREGISTER_SCOPE);
		cdrRegisterScope.addValidator(requiredField);

		// Optional comma-separated list of request parameter names; processDHCodeExchange() copies
		// each one found into the stored arrangement metadata and into the returned attributes.
		TextFieldDescriptor cdrMetadataParams = new TextFieldDescriptor("Metadata Params",
                "Comma delimited list of parameters to store as metadata.");

		TextFieldDescriptor cdrRegisterSSAContextPath = new TextFieldDescriptor("CDR Register SSA Retrieval Context Path",
                "Context path for SSA retrieval from CDR Register - e.g. /cdr-register/v1");
		cdrRegisterSSAContextPath.setDefaultValue("/cdr-register/v1");

		TextFieldDescriptor cdrRegisterIDPContextPath = new TextFieldDescriptor("CDR Register IDP Context Path",
                "Context path for IDP from CDR Register - e.g. /idp");

		TextFieldDescriptor cdrRegisterStatusUpdateContextPath = new TextFieldDescriptor(
				"CDR Register Status Update Context Path", "Context path for data holder status retrieval from CDR Register - e.g. /cdr-register/v1");
		// Status context path is part of the form but configure() does not read it into a field.
		cdrRegisterStatusUpdateContextPath.setDefaultValue("/cdr-register/v1");

		// User JWT ID
		TextFieldDescriptor cfgUserJWTHeader = new TextFieldDescriptor("JWT User ID Header",
				"JWT HTTP Header which contains sub claim for user ID");
		TextFieldDescriptor cfgUserJWTJWKS = new TextFieldDescriptor("JWT User ID JWKS Endpoint",
				"JWKS Endpoint to validate JWT HTTP Header");
		TextFieldDescriptor cfgUserJWTAudience = new TextFieldDescriptor("JWT User ID Audience", "Expected JWT Audience");

		// When blank, configure() derives the redirect URI from the Data Recipient Issuer; when
		// set, the given value is used verbatim in every request and stored arrangement.
		TextFieldDescriptor cfgRedirectOverride = new TextFieldDescriptor("Override redirect uri",
                "Override redirection uri to data holder for registration and consent. "
                        + "This is to better support AuthN API as the callback will be handled by the app.");
		// Feeds defaultToActive; see checkForDataHolderUpdates().
		CheckBoxFieldDescriptor defaultStatusHandling = new CheckBoxFieldDescriptor(
				"Default Data Holder Status To Active",
                "Default data holder's status to \"active\" when found to be inactive in the register (Dev only).");

		// Read into cdrRegisterBaseUrlMtlsLocalOverride and handed to RegisterUtil together with
		// the MTLS base URL.
		TextFieldDescriptor cdrRegisterMTLSBaseUrlOverride = new TextFieldDescriptor(
				"CDR Register Base URL (MTLS) Local Override", "CDR Register Base URL (MTLS) Local Override");

		// x-v header values for the register endpoints
		TextFieldDescriptor statusEndpointXVHeaderValue = new TextFieldDescriptor("Status Endpoint X-V Header Value",
				"The x-v header value to use when calling the status endpoint");
		TextFieldDescriptor ssaEndpointXVHeaderValue = new TextFieldDescriptor("SSA Endpoint X-V Header Value",
                "The x-v header value to use when calling the ssa endpoint");
		TextFieldDescriptor brandsEndpointXVHeaderValue = new TextFieldDescriptor("Brands Endpoint X-V Header Value",
                "The x-v header value to use when calling the brands endpoint");

		// JARM
		CheckBoxFieldDescriptor enableJARM = new CheckBoxFieldDescriptor("ENABLE JARM", "Enable JARM");
		// Both JARM boxes default to unchecked, giving the plain "code id_token" flow.
		CheckBoxFieldDescriptor requireJARM = new CheckBoxFieldDescriptor("REQUIRE JARM", "Require JARM");

		// Brands pagination
		TextFieldDescriptor brandsPageSize = new TextFieldDescriptor("Brands page-size parameter",
				"Brands page-size parameter");
		// The default comes from Constants and the value must be an integer; configure() reads it
		// with getIntFieldValue() and passes it to RegisterUtil.
		brandsPageSize.setDefaultValue(String.valueOf(Constants.CONFIG_BRANDS_PAGE_SIZE_DEFAULT));
		brandsPageSize.addValidator(new RequiredFieldValidator());
		brandsPageSize.addValidator(new IntegerValidator());

		// Algos
		SelectFieldDescriptor preferredIdTokenAlg = new SelectFieldDescriptor("Preferred Id Token Encrypted Response Alg",
				"The preferred id token encrypted response alg algorithm", Constants.ALG);
		preferredIdTokenAlg.setDefaultValue("RSA-OAEP");
		SelectFieldDescriptor preferredIdTokenEnc = new SelectFieldDescriptor("Preferred Id Token Encrypted Response Enc",
				"The preferred id token encrypted response enc algorithm", Constants.ENC);
		preferredIdTokenEnc.setDefaultValue("A256GCM");
		SelectFieldDescriptor preferredAuthorizeAlg = new SelectFieldDescriptor("Preferred Authorization Encrypted Alg",
				"The preferred authorization encrypted alg algorithm", Constants.ALG);
		preferredAuthorizeAlg.setDefaultValue("RSA-OAEP");
		SelectFieldDescriptor preferredAuthorizeEnc = new SelectFieldDescriptor("Preferred Authorization Encrypted Response Enc",
				"The preferred authorization encrypted response enc algorithm", Constants.ENC);
		preferredAuthorizeEnc.setDefaultValue("A256GCM");

		// The data holder table is attached first; the fields follow in the order they are added
		// here.
		guiDescriptor.addTable(tdDataHolderConfig);
		guiDescriptor.addField(cfgDataRecipientIssuer);
		guiDescriptor.addField(cdrRegisterBaseUrlConf);
		guiDescriptor.addField(cdrRegisterBaseUrlMtlsConf);
		guiDescriptor.addField(cdrSoftwareBrandIdConf);
		guiDescriptor.addField(cdrSoftwareIdConf);
		guiDescriptor.addField(storageSCIMBaseUrl);
		guiDescriptor.addField(enableJARM);
		guiDescriptor.addField(requireJARM);
		guiDescriptor.addField(brandsPageSize);

		guiDescriptor.addAdvancedField(networkCertConf);
		guiDescriptor.addAdvancedField(cdrJwtRequestObjectTemplate);
		guiDescriptor.addAdvancedField(cfgIsIgnoreSSL);
		guiDescriptor.addAdvancedField(cfgIsIgnoreSSAValidation);
		guiDescriptor.addAdvancedField(storageSCIMAtm);
		guiDescriptor.addAdvancedField(storageSCIMScope);
		guiDescriptor.addAdvancedField(storageSCIMTokenEndpoint);
		guiDescriptor.addAdvancedField(storageSCIMTokenSchema);
		guiDescriptor.addAdvancedField(storageSCIMSoftwareEndpoint);
		guiDescriptor.addAdvancedField(storageSCIMSoftwareSchema);
		guiDescriptor.addAdvancedField(storageSCIMClientEndpoint);
		guiDescriptor.addAdvancedField(storageSCIMClientSchema);
		guiDescriptor.addAdvancedField(refreshDataHolderIntervalSecs);
		guiDescriptor.addAdvancedField(cdrRegisterScope);
		guiDescriptor.addAdvancedField(cdrRegisterSSAContextPath);
		guiDescriptor.addAdvancedField(cdrRegisterIDPContextPath);
		guiDescriptor.addAdvancedField(cdrRegisterStatusUpdateContextPath);
		guiDescriptor.addAdvancedField(cdrMetadataParams);
		guiDescriptor.addAdvancedField(cfgUserJWTHeader);
		guiDescriptor.addAdvancedField(cfgUserJWTJWKS);
		guiDescriptor.addAdvancedField(cfgUserJWTAudience);
		guiDescriptor.addAdvancedField(cfgRedirectOverride);
		guiDescriptor.addAdvancedField(defaultStatusHandling);
		guiDescriptor.addAdvancedField(cdrRegisterMTLSBaseUrlOverride);
		guiDescriptor.addAdvancedField(statusEndpointXVHeaderValue);
		guiDescriptor.addAdvancedField(ssaEndpointXVHeaderValue);
		guiDescriptor.addAdvancedField(brandsEndpointXVHeaderValue);
		guiDescriptor.addAdvancedField(preferredIdTokenAlg);
		guiDescriptor.addAdvancedField(preferredIdTokenEnc);
		guiDescriptor.addAdvancedField(preferredAuthorizeAlg);
		guiDescriptor.addAdvancedField(preferredAuthorizeEnc);

		// Attaches admin-triggered operations to the configuration screen; each runs against the
		// saved configuration, which is why the descriptions ask for a save first.
		guiDescriptor.addAction(new ActionDescriptor("Execute Dynamic Client Registration",
				"Run Dynamic Client Configuration against DCR enabled data holders.\n"
						+ "Ensure the adapter configuration has been saved before invoking this action.",
				new ActionExecuteClientConfiguration()));

		// This action declares a JSON content type and file name, so its result is offered as a
		// downloadable file rather than a message.
		guiDescriptor.addAction(new ActionDescriptor("Download Updated Client Configuration",
				"Download configuration json containing all the data holder client details.\n"
						+ "Ensure the adapter configuration has been saved before invoking this action.",
				"application/json", "data-holder-config.json", new ActionDownloadClientConfiguration()));

		guiDescriptor.addAction(new ActionDescriptor("Persist Configuration",
                "Persist configuration into PingDirectory using SCIMv2.\n"
                        + "Ensure the adapter configuration has been saved before invoking this action.",
                new ActionSCIMConfigurationStorage()));

		// Attribute names this adapter declares it returns. processDHCodeExchange() fills all
		// seven. The "none" selection fills only software_id and context. Configured metadata
		// parameters add extra "metadata_" keys beyond this set.
		Set<String> contract = new HashSet<>();
		contract.add("user_key");
		contract.add("dataholder_arrangement_key");
		contract.add("dataholder_id");
		contract.add("software_id");
		contract.add("context");
		contract.add("approved_scopes");
		contract.add("sharing_expires_at");

		// The descriptor ties this instance, its display name, the contract and the form together.
		descriptor = new IdpAuthnAdapterDescriptor(this, "CDR Data-In DataHolder Selector", contract, true,
				guiDescriptor, false);
	}

	@Override
	public IdpAuthnAdapterDescriptor getAdapterDescriptor() {
		// Returns the descriptor built in the constructor, including the attribute contract
		// declared there.
		return descriptor;
	}

	@Override
	public boolean logoutAuthN(Map inParameters, HttpServletRequest request, HttpServletResponse response,
			String logoutKey) {
		// This adapter keeps no login session of its own, so logout has nothing to undo and always
		// reports success.
		return true;
	}

	/**
	 * Reads every setting into fields, builds the mutual TLS key store, resolves the redirect URI,
	 * refreshes the holder cache once and then reschedules the shared refresh timer. Request
	 * handling depends on these fields, so it sees the last saved configuration.
	 */
	@Override
	public void configure(Configuration configuration) {

		// Register read scope, x-v header value, page size and context paths are not used here
		// directly; they are passed to the RegisterUtil built on each refresh.
		cfgRegisterReadScope = configuration.getFieldValue("CDR Register Scope");
		brandsXVHeaderValue = configuration.getFieldValue("Brands Endpoint X-V Header Value");
		brandsPageSize = configuration.getIntFieldValue("Brands page-size parameter");
		cdrRegisterSSAContextPath = configuration.getFieldValue("CDR Register SSA Retrieval Context Path");
		cdrRegisterIDPContextPath = configuration.getFieldValue("CDR Register IDP Context Path");

		cdrRegisterBaseUrlMtls = configuration.getFieldValue("CDR Register Base URL (MTLS)");
		// A blank MTLS register URL falls back to the plain register base URL, so register calls
		// always have a target.
		if (cdrRegisterBaseUrlMtls == null || cdrRegisterBaseUrlMtls.isEmpty()) {
            LOGGER.warn("CDR Register MTLS endpoint not configured. Using TLS endpoint.");
            cdrRegisterBaseUrlMtls = configuration.getFieldValue("CDR Register Base URL");
        }
		// Optional; passed to RegisterUtil unchanged, blank or not.
		cdrRegisterBaseUrlMtlsLocalOverride = configuration.getFieldValue("CDR Register Base URL (MTLS) Local Override");

		if (cdrRegisterBaseUrlMtls == null  || cdrRegisterBaseUrlMtls.isEmpty()) {
			LOGGER.warn("CDR Register MTLS endpoint not configured. Using TLS endpoint.");
			cdrRegisterBaseUrlMtls = configuration.getFieldValue("CDR Register Base URL");
		}

		isIgnoreSSL = configuration.getBooleanFieldValue("Ignore SSL Errors");
		brandId = configuration.getFieldValue("CDR Brand ID");
		softwareId = configuration.getFieldValue("CDR Software ID");
		scimBaseURL = configuration.getFieldValue("SCIMv2 Base URL");
		scimATM = configuration.getFieldValue("SCIM Storage Access Token Issuer");
		scimScope = configuration.getFieldValue("SCIM Storage Access Token Admin Scope");
		scimTokenInstanceEndpoint = configuration.getFieldValue("SCIMv2 Token Endpoint");
		scimTokenInstanceSchema = configuration.getFieldValue("SCIMv2 Token Schema");
		scimDataHolderEndpoint = configuration.getFieldValue("SCIMv2 DataHolder Endpoint");
		scimDataHolderSchema = configuration.getFieldValue("SCIMv2 DataHolder Schema");
		// Kept local: the Data Recipient Issuer only serves to derive the default redirect URI
		// below.
		String cdrDRIssuer = configuration.getFieldValue("Data Recipient Issuer");
		requestObjectTemplate = configuration.getFieldValue("Request Object Template");

		cdrBaseUrl = configuration.getFieldValue("CDR Register Base URL");

		jwtUserHeader = configuration.getFieldValue("JWT User ID Header");
		jwtUserJWKSEndpoint = configuration.getFieldValue("JWT User ID JWKS Endpoint");
		jwtUserAudience = configuration.getFieldValue("JWT User ID Audience");
		defaultToActive = configuration.getBooleanFieldValue("Default Data Holder Status To Active");
		isRequireJARM = configuration.getBooleanFieldValue("REQUIRE JARM");
		isEnableJARM = configuration.getBooleanFieldValue("ENABLE JARM");

		// Both header name and JWKS endpoint are needed to verify a user JWT; the audience may be
		// blank.
		if (jwtUserHeader != null && !jwtUserHeader.isEmpty() && jwtUserJWKSEndpoint != null
				&& !jwtUserJWKSEndpoint.isEmpty()) {
			isJwtUserId = true;
		}

		String metadataParamCfg = configuration.getFieldValue("Metadata Params");
		// Splits on commas without trimming, so "a, b" yields "a" and " b". A blank setting gives
		// an empty array, which still makes processDHCodeExchange() store a metadata object
		// containing only the update time.
		metadataParams = (metadataParamCfg != null && !metadataParamCfg.isBlank()) ? configuration.getFieldValue("Metadata Params").split(",") : new String[0];
		int refreshSeconds = configuration.getIntFieldValue("Data Holder List Refresh Seconds");

		// The certificate alias is optional; without it masslNetworkKeystore is not set here.
		String clientCertificateAlias = configuration.getFieldValue("CDR MTLS Network Certificate");

		if (!StringUtils.isEmpty(clientCertificateAlias)) {
			KeyAccessor keyAccessor = new KeyAccessor();
			X500PrivateCredential masslPrivateCredential = keyAccessor.getClientSslKeypair(clientCertificateAlias);
			try {
				// Converts the platform key pair into a KeyStore usable by the HTTP helpers. On
				// failure the error is logged at fatal level, configuration continues, and the
				// field keeps whatever it held before.
				this.masslNetworkKeystore = KeyStoreCreatorUtil.getKeystoreFromX500(masslPrivateCredential);
			} catch (IOException | CertificateException | NoSuchAlgorithmException | KeyStoreException e) {
				String msg = "Could not transform network MTLS certificate into a Keystore object. "
						+ ExceptionUtils.getMessage(e) + " | " + ExceptionUtils.getStackTrace(e);
				LOGGER.fatal(msg, e);
			}
		}

		// Without an override, the data holder redirects back to this server's callback handler
		redirectUri = configuration.getFieldValue("Override redirect uri");
		// Example: an issuer value X gives X followed by "/ext/cdr/data-in/callback", whose tail
		// is the path initHandlers() registers.
		if (redirectUri == null || redirectUri.isEmpty()) {
			redirectUri = cdrDRIssuer + "/ext/cdr/data-in/callback";
		}

		Table dataHolderTable = configuration.getTable("Data Holder List");
		// Captured rather than re-read, so later timer runs work from this configuration until
		// configure() runs again.
		dataHolderRows = dataHolderTable.getRows();

		try {
			// Runs synchronously, so the cache is filled before configure() returns. A failure is
			// only logged, and the adapter starts with whatever the cache already held.
			refreshDataHolders();
		} catch (JSONException | DCRConfigException e) {
			LOGGER.error("Error refreshing data holders | " + ExceptionUtils.getMessage(e) + " | "
					+ ExceptionUtils.getStackTrace(e), e);
		}

		LoopRefreshDataHolderTask task = new LoopRefreshDataHolderTask();

		// A cancelled java.util.Timer cannot take new tasks, so a fresh Timer is created after the
		// old one, and any task bound to an older configuration, is stopped.
		timer.cancel();
		LOGGER.info("Timer canceled");
		timer = new Timer("RefreshDataHolderListTask");
		LOGGER.info("Timer created");

		// Example: refreshSeconds 60 gives a fixed period of 60000 ms. The first run is scheduled
		// for now, so the list is refreshed again right after the synchronous refresh above. With
		// 0, no task is scheduled.
		if (refreshSeconds > 0) {
			Date executionDate = new Date();
			timer.scheduleAtFixedRate(task, executionDate, refreshSeconds * 1000);
		}

	}

	/**
	 * Non-static inner class, so each run refreshes through the adapter instance that scheduled it
	 * and uses that instance's current fields.
	 */
	private class LoopRefreshDataHolderTask extends TimerTask {

		public LoopRefreshDataHolderTask() {
		}

		@Override
		public void run() {

			LOGGER.debug("Refreshing dataholder cache");

			try {
				// Errors are caught and logged so the exception does not escape run(); an uncaught
				// exception would kill the timer thread and stop every later refresh.
				refreshDataHolders();
			} catch (JSONException | DCRConfigException e) {
				LOGGER.error("Error refreshing data holders. " + ExceptionUtils.getMessage(e) + " | "
						+ ExceptionUtils.getStackTrace(e), e);
			}

		}

	}

	/**
	 * Refresh pipeline: build holders from the table and SCIM, enrich them from the register,
	 * update the in-memory cache, then write the results back to SCIM. An early return at any step
	 * leaves the cache as it stands.
	 */
	void refreshDataHolders() throws DCRConfigException, JSONException {

        LOGGER.trace("refreshDataHolders() :: START");

        List<DataHolder> dataHoldersToRefresh = null;

        try {
            // An HttpException from the SCIM lookup stops the whole refresh.
            dataHoldersToRefresh = getDataHolderForUpdates();
        } catch (HttpException e) {
            LOGGER.error("Unexpected response code when searching for client ids in PingDirectory. "
                    + "Update stopped. " + ExceptionUtils.getMessage(e) + " | " + ExceptionUtils.getStackTrace(e));
            return;
        }

        // Empty when the table has no rows or every row failed its SCIM or well-known lookup. By
        // then getDataHolderForUpdates() has already evicted issuers missing from the table.
        if (dataHoldersToRefresh.isEmpty()) {
            LOGGER.warn("The are no data holders to process. Update stopped.");
            LOGGER.trace("refreshDataHolders() :: END");
            return;
        }

        LOGGER.debug(String.format("Processing %s data holders for update", dataHoldersToRefresh.size()));

        // Returns null when RegisterUtil cannot be built or the register data cannot be fetched;
        // the refresh then stops with the cache unchanged by register status.
        dataHoldersToRefresh = checkForDataHolderUpdates(dataHoldersToRefresh);

        if (dataHoldersToRefresh == null) {
            LOGGER.debug("The list of data holders to refresh is null. Update stopped.");
            LOGGER.trace("refreshDataHolders() :: END");
            return;
        }

        // Evicts cached holders the register now reports inactive. contains() and indexOf() match
        // entries through DataHolder.equals(). Removal goes through the iterator because removing
        // from the map directly while iterating its key set would throw
        // ConcurrentModificationException.
        Iterator<String> issuerIterator = dataHoldersByIssuer.keySet().iterator();
        while (issuerIterator.hasNext()) {
            String issuer = issuerIterator.next();
            DataHolder dataHolderToLookFor = dataHoldersByIssuer.get(issuer);
            if (dataHoldersToRefresh.contains(dataHolderToLookFor)) {
                int dataHolderIndex = dataHoldersToRefresh.indexOf(dataHolderToLookFor);
                if (!dataHoldersToRefresh.get(dataHolderIndex).isActive()) {
                    LOGGER.debug(String.format(
                            "Data Holder with brand id: %s is no longer active. %s has been " + "removed as an available data holder.",
                            dataHoldersToRefresh.get(dataHolderIndex).getBrandId(),
                            dataHoldersToRefresh.get(dataHolderIndex).getBrandId()));
                    issuerIterator.remove();
                }
            }
        }

        // Active holders replace any cached entry with the same issuer, so fresh endpoints, logos
        // and client ids from this run take effect.
        for (DataHolder dh : dataHoldersToRefresh) {
            if (dh.isActive()) {
                LOGGER.debug(String.format(
                        "Data Holder with brand id: %s is active. %s has been " + "added as an available data holder.",
                        dh.getBrandId(), dh.getBrandId()));
                dataHoldersByIssuer.put(dh.getIssuer(), dh);
            }
        }

        // Every refreshed holder, active or not, goes to SCIM: active ones are updated and
        // inactive ones are revoked.
        performUpdate(dataHoldersToRefresh);

        LOGGER.trace("refreshDataHolders() :: END");
    }

	/**
	 * Pushes each refreshed holder to its SCIM record. A failed lookup or a missing record skips
	 * that holder, while a token failure stops the remaining ones.
	 */
	private void performUpdate(List<DataHolder> dataHoldersToUpdate) throws JSONException {
        // Concatenated directly, so the base URL must end with a separator (see the form
        // defaults).
        String scimEndpoint = scimBaseURL + scimDataHolderEndpoint;

        for (DataHolder dataHolderToUpdate : dataHoldersToUpdate) {

            LOGGER.debug("\"" + dataHolderToUpdate.getBrandId() + "\": Processing...");

            String accessToken;

            try {
                // A new SCIM access token is requested for each holder; the first failure ends the
                // loop, leaving later holders unwritten in this run.
                accessToken = SCIMHelper.getAccessToken(brandId, scimATM, scimScope);
            } catch (DCRLogException e) {
                LOGGER.error(e.getMessage() + " Update stopped.");
                return;
            }

            LOGGER.debug("\"" + dataHolderToUpdate.getBrandId() + "\": Successfully acquired access token");

            JSONObject foundDataHolder = null;

            try {
                // Finds the record whose dh_brand_id equals this holder's brand id under this
                // software id. Transport and key store errors are logged and leave foundDataHolder
                // null, which skips the holder below.
                foundDataHolder = SCIMHelper.searchObjectId(scimEndpoint, accessToken, softwareId, "dh_brand_id",
                        dataHolderToUpdate.getBrandId(), isIgnoreSSL);
            } catch (UnrecoverableKeyException | KeyManagementException | NoSuchAlgorithmException
                    | KeyStoreException | HttpException | IOException e) {
                LOGGER.error("Could not query data holder record | " + ExceptionUtils.getMessage(e) + " | "
                        + ExceptionUtils.getStackTrace(e), e);
            }

            if (foundDataHolder == null) {
                LOGGER.debug("\"" + dataHolderToUpdate.getBrandId()
                        + "\": Could not retrieve data holder data from SCIM endpoint. Skipping this data holder...");
                continue;
            }

            LOGGER.debug(
                    "\"" + dataHolderToUpdate.getBrandId() + "\": Successfully retrieved data holder data from SCIM endpoint.");

            String dataHolderId = null;

            try {
                // The SCIM resource id identifies the record that is revoked or updated below.
                dataHolderId = foundDataHolder.getString("id");
                LOGGER.debug("\"" + dataHolderToUpdate.getBrandId() + "\": Data holder ID: " + dataHolderId);
            } catch (JSONException e) {
                LOGGER.error("Could not determine data holder id value | " + ExceptionUtils.getMessage(e) + " | "
                        + ExceptionUtils.getStackTrace(e), e);
            }

            if (!dataHolderToUpdate.isActive()) {
                LOGGER.debug(
                        "\"" + dataHolderToUpdate.getBrandId() + "\": Data holder ID: " + dataHolderId + " is NOT ACTIVE. Revoking...");
                // Inactive holders are revoked by SCIM id and are not updated; the continue skips
                // the update path.
                SCIMHelper.revoke(scimEndpoint, dataHolderId, accessToken, isIgnoreSSL);
                LOGGER.info(String.format("Data Holder with brand id:  %s has been revoked ",
                        dataHolderToUpdate.getBrandId()));
                continue;
            }

            LOGGER.debug(
                    "\"" + dataHolderToUpdate.getBrandId() + "\": Data holder ID: " + dataHolderId + " is ACTIVE. Updating...");
            LOGGER.debug("\"" + dataHolderToUpdate.getBrandId() + "\": Data holder ID: " + dataHolderId
                    + " | Converting Data Holder POJO to JSONObject...");

            // Converts the refreshed holder into the JSON shape stored in SCIM, stamped with this
            // recipient's brand and software ids.
            JSONObject dataHolderToUpdateAsJsonObject = SCIMHelper.convertDataHolderToJsonObject(dataHolderToUpdate,
                    brandId, softwareId);

            LOGGER.debug("\"" + dataHolderToUpdate.getBrandId() + "\": Data holder ID: " + dataHolderId
                    + " | Successfully converted Data Holder POJO to JSONObject...");

            try {

                LOGGER.debug("\"" + dataHolderToUpdate.getBrandId() + "\": Data holder ID: " + dataHolderId
                        + " | Attempting to update DataHolder in PingDirectory...");

                // Passes both the found record and the new JSON so the helper can change the
                // existing record. A false result or an exception is logged, and the loop moves on
                // to the next holder.
                boolean objectWasUpdated = SCIMHelper.updateExistingObject(scimBaseURL + scimDataHolderEndpoint,
                        accessToken, softwareId, foundDataHolder, dataHolderToUpdateAsJsonObject, scimDataHolderSchema,
                        isIgnoreSSL);

                if (objectWasUpdated) {
                    LOGGER.debug("\"" + dataHolderToUpdate.getBrandId() + "\": Data holder ID: " + dataHolderId
                            + " | DataHolder was successfully updated in PingDirectory.");
                } else {
                    LOGGER.error("\"" + dataHolderToUpdate.getBrandId() + "\": Data holder ID: " + dataHolderId
                            + " | Error updating DataHolder in PingDirectory.");
                }

            } catch (HttpException | JSONException e) {
                LOGGER.error("\"" + dataHolderToUpdate.getBrandId() + "\": Data holder ID: " + dataHolderId
                        + " | Critical error attempting to update DataHolder in PingDirectory. | "
                        + ExceptionUtils.getMessage(e) + " | " + ExceptionUtils.getStackTrace(e), e);
            }

        }
    }


	/**
	 * Asks the CDR register for status, logos and JWKS endpoints and writes them onto the given
	 * holders. It returns the same list, changed in place, or null when the register cannot be
	 * used.
	 */
	private List<DataHolder> checkForDataHolderUpdates(List<DataHolder> dataHolderList) throws JSONException {

        JwksEndpointKeyAccessor jwksKeyAccessor = JwksEndpointKeyAccessor.newInstance();

        // Register calls are signed with the current PS256 RSA key and its key id from the
        // platform JWKS accessor.
        PrivateKey signingPrivateKey = jwksKeyAccessor.getCurrentRsaKey("PS256").getPrivateKey();
        String signingKid = jwksKeyAccessor.getCurrentRsaKey("PS256").getKeyId();

        RegisterUtil registerUtil;

        try {
            // Rebuilt on every refresh, so changes to the register URLs, scope, header value and
            // page size take effect on the next run.
            registerUtil = new RegisterUtil(cdrBaseUrl, masslNetworkKeystore, "changeit",
                    signingPrivateKey, signingKid, cfgRegisterReadScope, brandsXVHeaderValue, cdrRegisterIDPContextPath,
                    cdrRegisterBaseUrlMtls, cdrRegisterBaseUrlMtlsLocalOverride, cdrRegisterSSAContextPath, isIgnoreSSL, softwareId,
                    brandsPageSize);
        } catch (DCRConfigException e) {
            LOGGER.error("Error building RegisterUtil | " + ExceptionUtils.getMessage(e) + " | "
                    + ExceptionUtils.getStackTrace(e), e);
            return null;
        }

        JSONObject dataHolderDataFromRegister;

        try {
            // A single register query covers all brands in the list; each holder is then resolved
            // against the stored response instead of calling the register once per holder.
            dataHolderDataFromRegister = registerUtil.getAllSectorsBrandData(dataHolderList);
        } catch (DCRConfigException e) {
            LOGGER.error("Error retrieving statuses from CDR register. Stopping. | " + ExceptionUtils.getMessage(e)
                    + " | " + ExceptionUtils.getStackTrace(e), e);
            return null;
        }

        if (dataHolderDataFromRegister == null) {
            LOGGER.error("Error retrieving statuses from CDR register. Stopping.");
            return null;
        }

        for (DataHolder dh : dataHolderList) {

            String currentBrandId = dh.getBrandId();

            try {
                boolean statusFromRegister = registerUtil.getCDRBrandStatusFromStoredBrandData(dh, dataHolderDataFromRegister);
                // Example: the register says inactive and defaultToActive is true, so the holder
                // is marked active; with the flag false the register status decides alone.
                dh.setActive(statusFromRegister || defaultToActive); // default to active for non-prod

                String logoUri = registerUtil.getCDRLogoUriFromStoredBrandData(dh, dataHolderDataFromRegister);
                // Logo, JWKS and legal-entity logo values are written only when the register
                // supplies a non-blank value, so a missing register field keeps the value already
                // on the holder.
                if (StringUtils.isNotBlank(logoUri)) {
                    dh.setLogoUri(logoUri);
                }

                String jwksEndpoint = registerUtil.getCDRJwksEndpointFromStoredBrandData(dh, dataHolderDataFromRegister);
                if (StringUtils.isNotBlank(jwksEndpoint)) {
                    dh.setJwksEndpoint(jwksEndpoint);
                }

                String legalEntityLogoUri = registerUtil.getCDRLegalEntityLogoUriFromStoredBrandData(dh, dataHolderDataFromRegister);
                if (StringUtils.isNotBlank(legalEntityLogoUri)) {
                    dh.setLegalEntityLogoUri(legalEntityLogoUri);
                }

            } catch (DCRConfigException e) {
                LOGGER.warn(String.format(
                        "Status for data holder brand %s will remain active. | " + ExceptionUtils.getMessage(e)
                                + " | " + ExceptionUtils.getStackTrace(e),
                        currentBrandId));
                // A brand the stored register data cannot resolve is forced active rather than
                // dropped, so a partial register answer does not remove holders from selection.
                dh.setActive(true);
            }
        }

        return dataHolderList;
    }




	/**
	 * Builds a new DataHolder for each table row that has both a SCIM client id and a readable
	 * well-known document, and evicts cached issuers that are no longer in the table.
	 */
	private List<DataHolder> getDataHolderForUpdates() throws JSONException, HttpException {

		List<DataHolder> dataHolderListFromPD = new ArrayList<>();
		List<String> issuers = new ArrayList<>();

		for (Row dataHolder : dataHolderRows) {
			String dhBrandId = dataHolder.getFieldValue("Brand ID");
			String issuer = dataHolder.getFieldValue("Issuer");
			// Each configured issuer is recorded before any lookup, so a row whose lookup fails
			// below still counts as configured and is not evicted from the cache.
			issuers.add(issuer);
			String baseUriOverride = dataHolder.getFieldValue("Local Base URL");
			String sector = dataHolder.getFieldValue("Sector");

			// The client id must already be stored in SCIM; rows without one are skipped, so an
			// unregistered holder never becomes selectable.
			String clientId = getDataHolderFromSCIM(issuer, dhBrandId);

			if (clientId == null) {
				LOGGER.error(String.format("Client Id for data holder %s was not found. Skipping data holder", dhBrandId));
				continue;
			}

			JSONObject oidcConfig;

			try {
				// Fetches the holder's OpenID discovery document; an exception or a null result
				// both skip the row.
				oidcConfig = DCRConfigUtils.getWellknownConfigObject(issuer, isIgnoreSSL);
			} catch (DCRConfigException e) {
				LOGGER.error(
						String.format(
								"The well known configuration for data holder %s was not found. Skipping data holder | "
										+ ExceptionUtils.getMessage(e) + " | " + ExceptionUtils.getStackTrace(e),
								dhBrandId));
                continue;
            }

			if (oidcConfig == null) {
                LOGGER.error(String.format("The well known configuration for data holder %s was not found. "
                        + "Skipping data holder", dhBrandId));
				continue;
			}

            // The constructor takes the configured values; everything set afterwards comes from
            // the discovery document.
            DataHolder currentDataHolder = new DataHolder(dhBrandId, issuer, clientId, baseUriOverride, sector);

            // The document's issuer is kept separately as the discovery issuer. Request objects
            // and client assertions use it as the audience, while the configured issuer stays the
            // cache key and the value users select.
            currentDataHolder.setDiscoveryIssuer(DCRConfigUtils.getString(oidcConfig, "issuer"));
            currentDataHolder.setResponseModesSupported(DCRConfigUtils.getStringArray(oidcConfig, "response_modes_supported"));
            currentDataHolder.setAcrValuesSupported(DCRConfigUtils.getStringArray(oidcConfig, "acr_values_supported"));
            currentDataHolder.setAuthorizationEndpoint(DCRConfigUtils.getString(oidcConfig, "authorization_endpoint"));
            currentDataHolder.setCdrArrangementEndpoint(DCRConfigUtils.getString(oidcConfig, "cdr_arrangement_revocation_endpoint"));
            currentDataHolder.setClaimsParameterSupported(DCRConfigUtils.getBoolean(oidcConfig, "claims_parameter_supported"));
            currentDataHolder.setGrantTypesSupported(DCRConfigUtils.getStringArray(oidcConfig, "grant_types_supported"));
            currentDataHolder.setIdTokenEncryptionAlgValuesSupported(DCRConfigUtils.getStringArray(oidcConfig, "id_token_encryption_alg_values_supported"));
            currentDataHolder.setIdTokenEncryptionEncValuesSupported(DCRConfigUtils.getStringArray(oidcConfig, "id_token_encryption_enc_values_supported"));
            currentDataHolder.setIdTokenSigningAlgSupported(DCRConfigUtils.getStringArray(oidcConfig, "id_token_signing_alg_values_supported"));
            currentDataHolder.setIntrospectionEndpoint(DCRConfigUtils.getString(oidcConfig, "introspection_endpoint"));
            currentDataHolder.setPushedAuthorizationRequestEndpoint(DCRConfigUtils.getString(oidcConfig, "pushed_authorization_request_endpoint"));
            currentDataHolder.setRegistrationEndpoint(DCRConfigUtils.getString(oidcConfig, "registration_endpoint"));
            currentDataHolder.setRequestObjectSigningAlgValuesSupported(DCRConfigUtils.getStringArray(oidcConfig, "request_object_signing_alg_values_supported"));
            currentDataHolder.setScopesSupported(DCRConfigUtils.getStringArray(oidcConfig, "scopes_supported"));
            currentDataHolder.setTokenEndpoint(DCRConfigUtils.getString(oidcConfig, "token_endpoint"));
            currentDataHolder.setTokenEndpointAuthMethodsSupported(DCRConfigUtils.getStringArray(oidcConfig, "token_endpoint_auth_methods_supported"));
            currentDataHolder.setTokenEndpointSigningAlgsSupported(DCRConfigUtils.getStringArray(oidcConfig, "token_endpoint_auth_signing_alg_values_supported"));
            currentDataHolder.setUserinfoEndpoint(DCRConfigUtils.getString(oidcConfig, "userinfo_endpoint"));

			dataHolderListFromPD.add(currentDataHolder);
		}

		// Evicts cached holders whose issuer was removed from the table. Iterator removal avoids
		// ConcurrentModificationException.
		Iterator<String> issuerIterator = dataHoldersByIssuer.keySet().iterator();
		while (issuerIterator.hasNext()) {
			String issuer = issuerIterator.next();
			if (!issuers.contains(issuer)) {
				LOGGER.debug(String.format("Data Holder with issuer of %s was not found in the adapter's configuration. "
						+ "Data Holder is being removed. ", issuer));
				issuerIterator.remove();
			}
		}

		return dataHolderListFromPD;

	}

	/**
	 * Returns the client id stored in SCIM for the issuer, or null when no token, no record or no
	 * non-empty client_id is available.
	 */
	private String getDataHolderFromSCIM(String issuer, String dhBrandId) throws JSONException, HttpException {

		String accessToken;

		try {
			// Each row requests its own SCIM token; a token failure returns null, so only this row
			// is skipped.
			accessToken = SCIMHelper.getAccessToken(brandId, scimATM, scimScope);
		} catch (DCRLogException e) {
			LOGGER.error(
					"Error getting access token | " + ExceptionUtils.getMessage(e) + " | " + ExceptionUtils.getStackTrace(e));
			return null;
		}

		JSONObject scimDataHolderObject = SCIMHelper.getDataHolderClientId(issuer, scimBaseURL + scimDataHolderEndpoint, accessToken,
				softwareId, isIgnoreSSL);

		if (scimDataHolderObject == null) {
            LOGGER.warn(String.format("SCIM search for data holder %s returned null", issuer));
			return null;
		}

		// A brand id mismatch is only logged; the stored client id is still returned and used.
		if (scimDataHolderObject.has("dh_brand_id")) {
			if (!scimDataHolderObject.get("dh_brand_id").equals(dhBrandId)) {
                LOGGER.error(String.format("The configured brand id of %s does not match the brand id of %s that is "
                        + "stored in PingDirectory.", dhBrandId, scimDataHolderObject.get("dh_brand_id")));
			}
		}

		if (scimDataHolderObject.has("client_id")) {
			String clientId = scimDataHolderObject.getString("client_id");

			// An empty client_id is treated like a missing one and falls through to the error log
			// and null.
			if (!StringUtils.isEmpty(clientId)) {
				return clientId;
			}
		}

		LOGGER.error(String.format("SCIM search for data holder %s provided no client_id value", issuer));
		return null;
	}

	@Override
	public Map<String, Object> getAdapterInfo() {
		// Returns no adapter information map.
		return null;
	}

	/**
	 * Called for each step of one login. Required inputs are a user reference and, except for the
	 * "none" choice, a selected data holder. The first matching branch below decides the step.
	 */
	@Override
	public AuthnAdapterResponse lookupAuthN(HttpServletRequest request, HttpServletResponse response,
			Map<String, Object> inParameters) throws AuthnAdapterException, IOException {
		// Without a user reference no arrangement can be stored, so the step ends in an error
		// before anything else is inspected.
		String userRef = getUserRef(request, response, inParameters);

		if (userRef == null || userRef.isEmpty()) {
			return errorResponse(request, response, "invalid_configuration", "Missing user ID");
		}

		String selectedDataHolder = null;

		// A holder passed as a signed or tracked "data-holder" parameter, or submitted through the
		// API, wins over the browser form field selected_dataholder.
		if (getSubmittedDataHolder(request, inParameters) != null) {
			selectedDataHolder = getSubmittedDataHolder(request, inParameters).getDataHolder();
		} else {
			selectedDataHolder = request.getParameter("selected_dataholder");
		}

		String trackedRequestedContext;

		try {
			// The context may come from a signed claim or a tracked parameter. An oversized value
			// aborts the step with an exception instead of an error page.
			trackedRequestedContext = getParameter(inParameters, "cdr-ctx", Constants.DEFAULT_PARAM_MAX_SIZE);
		} catch (CDRException e) {
			throw new AuthnAdapterException("CDR CTX parameter value is too large", e);
		}

		// Without an explicit context, the requesting OAuth client id is used, or the partner
		// entity id when no client id is present, so every arrangement carries some context value.
		if (StringUtils.isEmpty(trackedRequestedContext)) {
			trackedRequestedContext = inParameters.containsKey("com.teltatec.adapter.input.parameter.oauth.client.id")
					? String.valueOf(inParameters.get("com.teltatec.adapter.input.parameter.oauth.client.id"))
					: String.valueOf(inParameters.get("com.teltatec.adapter.input.parameter.partner.entityid"));
		}

		// "none" completes the login straight away with only software_id and context and no holder
		// authorization, so nothing is stored in SCIM.
		if ("none".equals(selectedDataHolder)) {
			AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();
			authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.SUCCESS);
			Map<String, Object> responseMap = new HashMap<>();
			responseMap.put("software_id", softwareId);
			responseMap.put("context", trackedRequestedContext);
			authnAdapterResponse.setAttributeMap(responseMap);
			authnAdapterResponse.setUsername(userRef);
			return authnAdapterResponse;
		}

		String resumePath = (String) inParameters.get("com.teltatec.adapter.input.parameter.resume.path");
		// Transaction state is keyed by the resume path, so everything set in one step (holder,
		// verifier, nonce, user) is visible when the same login resumes.
		TransactionalStateSupport session = new TransactionalStateSupport(resumePath);

		// Order matters: a returned code or JARM response is handled before an error parameter,
		// and both before any holder selection. A callback that also carries a selected holder
		// therefore completes the exchange instead of starting a new authorization.
		if (getSubmittedAuthCode(request) != null
				&& !StringUtils.isEmpty(getSubmittedAuthCode(request).getCode())) {
			String code = getSubmittedAuthCode(request).getCode();
			return processDHCodeExchange(session, request, response, inParameters, trackedRequestedContext,
					userRef, code);
		} else if (getSubmittedAuthJWT(request) != null
				&& !StringUtils.isEmpty(getSubmittedAuthJWT(request).getResponse())) {
			String jarmResponse = getSubmittedAuthJWT(request).getResponse();
			// The JARM response is decrypted and parsed to read its code claim; when the claim is
			// missing the code is null.
			String code = getCodeFromJWT(jarmResponse);
			return processDHCodeExchange(session, request, response, inParameters, trackedRequestedContext,
					userRef, code);
		} else if (!StringUtils.isEmpty(request.getParameter("error"))) {
			return processDHError(request, response);
		} else if (!StringUtils.isEmpty(selectedDataHolder)) {
			return processSelectedDataHolder(session, request, response, inParameters, selectedDataHolder,
					trackedRequestedContext, userRef);
		} else if (StringUtils.isEmpty(selectedDataHolder)) {
			// No code, no error and no holder selected means this is the first visit, so the
			// selection page or API state is returned.
			return presentDataHolderSelection(request, response, resumePath);
		} else {
			return processSelectedDataHolder(session, request, response, inParameters, selectedDataHolder,
					trackedRequestedContext, userRef);
		}

	}

	/**
	 * Unwraps the JARM response from JWE to JWS through JWTUtilities, parses its payload and
	 * returns the code claim, or null when absent.
	 */
	private String getCodeFromJWT(String jarmResponse) {
		String jwt = jwtUtils.getJWSFromJWE(jarmResponse);
		JSONObject jarmObject = jwtUtils.getJSONObjectFromJWT(jwt);
		return getString(jarmObject, "code", null);
	}

	/**
	 * For API requests the code is taken only when the action id is SUBMIT_DATAHOLDER_CODE. For
	 * browser requests any "code" parameter counts. Returns null when neither applies.
	 */
	private SubmitDataHolderAuthCode getSubmittedAuthCode(HttpServletRequest req) throws AuthnAdapterException {
		if (apiSupport.isApiRequest(req)) {
			if (!ActionSpec.SUBMIT_DATAHOLDER_CODE.getId().equals(apiSupport.getActionId(req))) {
				return null;
			}
			try {
				return apiSupport
						.deserializeAsModel(req, SubmitDataHolderAuthCode.class);
			}
			catch (IOException | AuthnErrorException e) {
				// Deserialization failures become an AuthnAdapterException, ending the step
				// instead of showing an error page.
				throw new AuthnAdapterException(e);
			}
		}
		else {
			if (req.getParameter("code") != null) {
				SubmitDataHolderAuthCode result = new SubmitDataHolderAuthCode();
				result.setCode(req.getParameter("code"));
				return result;
			}
		}

		return null;
	}

	/**
	 * Same pattern as getSubmittedAuthCode(), for the JARM "response" value and the
	 * SUBMIT_DATAHOLDER_JWT action.
	 */
	private SubmitDataHolderAuthJWT getSubmittedAuthJWT(HttpServletRequest req) throws AuthnAdapterException {
		if (apiSupport.isApiRequest(req)) {
			if (!ActionSpec.SUBMIT_DATAHOLDER_JWT.getId().equals(apiSupport.getActionId(req))) {
				return null;
			}
			try {
				return apiSupport.deserializeAsModel(req,
						SubmitDataHolderAuthJWT.class);
			}
			catch (IOException | AuthnErrorException e) {
				throw new AuthnAdapterException(e);
			}
		}
		else {
			if (req.getParameter("response") != null) {
				SubmitDataHolderAuthJWT result = new SubmitDataHolderAuthJWT();
				result.setResponse(req.getParameter("response"));
				return result;
			}
		}
		return null;
	}

	/**
	 * Finds a holder chosen through a signed or tracked "data-holder" parameter first, then
	 * through the SUBMIT_DATAHOLDER_SELECTION API action. Returns null otherwise; the browser form
	 * field is read by the caller.
	 */
	private SubmitDataHolderSelection getSubmittedDataHolder(HttpServletRequest req,
			Map<String, Object> inParameters) throws AuthnAdapterException {
		String trackedRequestedDataHolder = null;
		try {
			// A size failure on this first read is only logged and leaves the value null.
			trackedRequestedDataHolder = getParameter(inParameters, "data-holder", Constants.DEFAULT_PARAM_MAX_SIZE);
        } catch (CDRException e) {
            LOGGER.error("Issue getting tracked request data holder " + ExceptionUtils.getMessage(e) + " | "
                    + ExceptionUtils.getStackTrace(e), e);
        }

		if (trackedRequestedDataHolder != null) {
            try {
                // Reads the same parameter again under the same limit; a size failure here ends
                // the step with an exception.
                trackedRequestedDataHolder = getParameter(inParameters, "data-holder", Constants.DEFAULT_PARAM_MAX_SIZE);
            } catch (CDRException e) {
                throw new AuthnAdapterException("Data Holder parameter value is too large | "
                        + ExceptionUtils.getMessage(e) + " | " + ExceptionUtils.getStackTrace(e), e);
            }

			// An empty tracked value counts as no selection, and the API action is not consulted
			// then.
			if (trackedRequestedDataHolder == null || trackedRequestedDataHolder.isEmpty()) {
				return null;
			}

			SubmitDataHolderSelection result = new SubmitDataHolderSelection();
			result.setDataHolder(trackedRequestedDataHolder);
			return result;
		}

		if (apiSupport.isApiRequest(req)) {
			// API requests only count as a selection when the action id is
			// SUBMIT_DATAHOLDER_SELECTION.
			if (!ActionSpec.SUBMIT_DATAHOLDER_SELECTION.getId().equals(apiSupport.getActionId(req))) {
				return null;
			}
			try {
				return apiSupport.deserializeAsModel(req,
						SubmitDataHolderSelection.class);
			} catch (IOException | AuthnErrorException e) {
				throw new AuthnAdapterException(e);
			}
		}

		return null;
	}

	/**
	 * Resolves the user in priority order: an authenticated user id from the input parameters, a
	 * reference stored in the transaction state by an earlier step, then a verified JWT header
	 * when isJwtUserId is set. Returns null when none applies.
	 */
	private String getUserRef(HttpServletRequest request, HttpServletResponse response,
			Map<String, Object> inParameters) {
		String userRef = (String) inParameters.get("com.teltatec.adapter.input.parameter.userid");

		if (userRef != null && !userRef.isEmpty()) {

			// The user id is used only when the flag is present and true; an unauthenticated user
			// id falls through to the other sources.
			Boolean userAuthenticated = inParameters.containsKey("com.teltatec.adapter.input.parameter.userid.authenticated")
					&& (Boolean) inParameters.get("com.teltatec.adapter.input.parameter.userid.authenticated");

			if (userAuthenticated) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Retrieved userRef from inparameters: " + userRef);
				}
				return userRef;
			}

		}

		String resumePath = (String) inParameters.get("com.teltatec.adapter.input.parameter.resume.path");
		TransactionalStateSupport session = new TransactionalStateSupport(resumePath);

		// Holds the subject stored by getUserFromJWTHeader() in an earlier step, so later steps of
		// the same login resolve the user without the header.
		Object userRefObj = session.getAttribute("ADR_USERREF", request, response);

		if (userRefObj != null && !String.valueOf(userRefObj).isEmpty()) {
			userRef = String.valueOf(userRefObj);

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Retrieved userRef from inparameters: " + userRef);
			}

			return userRef;
		}

		if (isJwtUserId) {
			return getUserFromJWTHeader(request, response, session);
		}

		return null;

	}

	/**
	 * Verifies the header JWT against the configured JWKS endpoint and audience and uses its sub
	 * claim. The subject is stored in the transaction state as ADR_USERREF, where getUserRef()
	 * finds it on later steps. Returns null when the header is absent or verification fails.
	 */
	private String getUserFromJWTHeader(HttpServletRequest request, HttpServletResponse response,
			TransactionalStateSupport session) {

		if (request.getHeader(jwtUserHeader) != null && !request.getHeader(jwtUserHeader).isEmpty()) {
			String userJwt = request.getHeader(jwtUserHeader);

			try {
				// A null issuer is passed, so only signature (through the JWKS endpoint) and
				// audience are given for checking.
				JwtClaims userClaims = DCRRequestCreator.verifySoftwareStatement(userJwt, jwtUserJWKSEndpoint,
						null, jwtUserAudience, isIgnoreSSL);
				String userSubject = userClaims.getSubject();

				session.setAttribute("ADR_USERREF", userSubject, request, response);

				return userSubject;
			} catch (DCRConfigException | MalformedClaimException e) {
				LOGGER.error(
						"Unable to get user subject | " + ExceptionUtils.getMessage(e) + " | " + ExceptionUtils.getStackTrace(e),
						e);
				return null;
			}

		}

		return null;

	}

	/**
	 * A non-empty signed request claim wins over a tracked HTTP parameter. Only the tracked value
	 * is size-checked, and a restrictedSize of zero or less disables the check. Returns null when
	 * neither source has a value.
	 */
	private String getParameter(Map<String, Object> inParameters, String paramName, int restrictedSize)
            throws CDRException {

		String signedValue = getSignedParameter(inParameters, paramName);

		if (signedValue != null && !signedValue.isEmpty()) {
			return signedValue;
		}

		Map<String, Collection<String>> trackedParameters = (Map<String, Collection<String>>) inParameters
                .get("com.teltatec.adapter.tracked.http.request.params");

		if (trackedParameters != null && trackedParameters.containsKey(paramName)
				&& trackedParameters.get(paramName).size() >= 1) {
			Iterator<String> paramValues = trackedParameters.get(paramName).iterator();
			// Only the first value is used when a parameter was sent more than once.
			String trackedParameter = paramValues.hasNext() ? paramValues.next() : null; // get
																							// first

			if (trackedParameter == null) {
				return null;
			}

			// Example: with a limit of 100, a 101-character value throws a CDRException naming the
			// parameter, while exactly 100 characters pass.
			if (restrictedSize > 0 && trackedParameter.length() > restrictedSize) {
				throw new CDRException("Parameter value exceeded size restriction: " + paramName);
			}

			return trackedParameter;
		}

		return null;
	}

	/**
	 * Reads a claim from the signed request, mapping hyphens to underscores in the name. Example:
	 * "data-holder" is looked up as "data_holder". Non-string claims are turned into text through
	 * String.valueOf(), so a number 5 becomes "5".
	 */
	private String getSignedParameter(Map<String, Object> inParameters, String paramName) {

		Map<String, Object> jwtObject = (Map<String, Object>) inParameters
				.get("com.teltatec.adapter.input.parameter.signed.request.claims");
		String paramNameSigned = paramName.replace("-", "_");

		if (jwtObject != null && jwtObject.containsKey(paramNameSigned)) {
			return String.valueOf(jwtObject.get(paramNameSigned));
		}

		return null;
	}

	/**
	 * Passes the holder's error and error_description straight to errorResponse(), which logs them
	 * and shows them to the user.
	 */
	private AuthnAdapterResponse processDHError(HttpServletRequest request, HttpServletResponse response)
			throws AuthnAdapterException, IOException {
		return errorResponse(request, response, request.getParameter("error"),
				request.getParameter("error_description"));
	}

	/**
	 * Finishes a holder authorization. It checks the stored verifier and holder, exchanges the
	 * code over mutual TLS, checks the id_token's nonce and acr, introspects the refresh token,
	 * stores the arrangement in SCIM and returns the contract attributes.
	 */
	private AuthnAdapterResponse processDHCodeExchange(TransactionalStateSupport session,
                                                       HttpServletRequest request, HttpServletResponse response, Map<String, Object> inParameters, String trackedRequestedContext,
                                                       String userRef, String code) throws AuthnAdapterException, IOException {

        LOGGER.debug("OIDC Code Returned");

        // Both values are removed from the transaction state as they are read, so a repeated
        // callback for the same login finds nothing and ends in an error.
        Object codeVerifier = getSessionAttribute(session, "PKCE_CODEVERIFIER", request,
                response);
        Object selectedDataHolder = getSessionAttribute(session, "SELECTED_DATAHOLDER",
                request, response);

        if (codeVerifier == null) {
            return errorResponse(request, response, "invalid_request", "Could not determine code_verifier value");
        }

        // instanceof also covers null, so one check handles both a missing and a wrongly typed
        // stored holder.
        if (!(selectedDataHolder instanceof DataHolder)) {
            return errorResponse(request, response, "invalid_request", "Could not determine selected data holder");
        }

        DataHolder selectedDataHolderObj = (DataHolder) selectedDataHolder;

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        headers.put("Accept", "application/json");
        String clientAssertionJwt;

        try {
            // The token request assertion has the holder's discovery issuer and advertised token
            // endpoint as audience; null adds no third audience.
            clientAssertionJwt = getClientAssertion(selectedDataHolderObj.getClientId(),
                    selectedDataHolderObj.getDiscoveryIssuer(), selectedDataHolderObj.getTokenEndpoint(), null);
        } catch (CDRException e1) {
            return errorResponse(request, response, "unknown_error", "Unable to create client assertion");
        }

        // Sent as form parameters and authenticated by private_key_jwt. The code_verifier must
        // match the challenge sent in processSelectedDataHolder(), which is why it was kept in the
        // transaction state.
        Map<String, String> requestParameters = new HashMap<>();
        requestParameters.put("code", code);
        requestParameters.put("client_id", selectedDataHolderObj.getClientId());
        requestParameters.put("grant_type", "authorization_code");
        requestParameters.put("redirect_uri", redirectUri);
        requestParameters.put("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer");
        requestParameters.put("client_assertion", clientAssertionJwt);
        requestParameters.put("code_verifier", (String) codeVerifier);

        // The call may be sent to the row's Local Base URL instead of the advertised token
        // endpoint, while the assertion audience above still names the advertised endpoint.
        String tokenEndpoint = DCRConfigUtils.getConfidentialEndpoint(selectedDataHolderObj.getTokenEndpoint(),
                selectedDataHolderObj.getLocalBaseUrl());
        HttpResponseObj tokenRespObj;

        try {
            // Mutual TLS POST with the network key store, TLS 1.2 or 1.1 and a 30000 ms (30 s)
            // timeout; the same settings are used for introspection and PAR.
            tokenRespObj = MASSLClientUtils.executeHTTP(tokenEndpoint, "POST", null, requestParameters,
                    new String[] { "TLSv1.2", "TLSv1.1" }, masslNetworkKeystore, "changeit", isIgnoreSSL, 30000);

        } catch (IOException | KeyManagementException | KeyStoreException | UnrecoverableKeyException
                | NoSuchAlgorithmException e) {
            String msg = "Error exchanging auth code | " + ExceptionUtils.getMessage(e);
            String logMsg = msg + " | " + ExceptionUtils.getStackTrace(e);
            LOGGER.error(logMsg, e);
            return errorResponse(request, response, "unknown_error", msg);
        }

        // Only 200 counts as success; the response body is logged but only the status code reaches
        // the user-facing message.
        if (tokenRespObj.getStatusCode() != HttpServletResponse.SC_OK) {
            String errorMessage = "Could not exchange code for access token - invalid status code: "
                    + tokenRespObj.getStatusCode();
            String logErrorMessage = errorMessage + " | responseBody: " + tokenRespObj.getResponseBody();
            LOGGER.error(logErrorMessage);
            return errorResponse(request, response, "unknown_error", errorMessage);
        }

        String tokenResponseBody = tokenRespObj.getResponseBody();

        // A blank body falls through to the "empty response" error at the end of the method.
        if (tokenResponseBody != null && !tokenResponseBody.trim().equals("")) {

			JSONObject jsonRespObj;

			try {
                jsonRespObj = new JSONObject(tokenResponseBody);
            } catch (JSONException e) {
                return errorResponse(request, response, "invalid_request", "Unable to parse json response");
            }

            String idToken = getString(jsonRespObj, "id_token", null);
            // The id_token is unwrapped from JWE to JWS. The JWS string is kept for storage and
            // its parsed payload is used for the nonce, acr and sharing checks.
            String idtokenJwsJwt = jwtUtils.getJWSFromJWE(idToken);
            JSONObject idTokenObject = jwtUtils.getJSONObjectFromJWT(idtokenJwsJwt);

            // The nonce is consumed from the transaction state here, so the check can pass at most
            // once per authorization.
            if (!compareNonce(session, idTokenObject, request, response)) {
                return errorResponse(request, response, "invalid_request", "Invalid nonce value in id_token");
            }

            if (!compareACR(idTokenObject)) {
                return errorResponse(request, response, "invalid_request", "Invalid acr value in id_token");
            }

            String accessToken = getString(jsonRespObj, "access_token", null);
            String refreshToken = getString(jsonRespObj, "refresh_token", null);
            String arrangementId = getString(jsonRespObj, "cdr_arrangement_id", null);
            Long accessTokenExpires = getLong(jsonRespObj, "expires_in", null);
            // Expiry is stored as absolute epoch seconds. Example: at 1700000000 s with expires_in
            // 600 the stored value is 1700000600. Without expires_in it stays at the current time.
            Long accessTokenExpiresSeconds = Instant.now().toEpochMilli() / 1000;

            if (accessTokenExpires != null) {
                accessTokenExpiresSeconds += accessTokenExpires;
            }

            JSONObject refreshTokenIntrospect = null;

            try {
                // Introspection failure is logged but does not fail the login. The scope and exp
                // fallbacks below then apply.
                refreshTokenIntrospect = introspectRefreshToken(selectedDataHolderObj, refreshToken);
            } catch (CDRException e) {
                LOGGER.error("Unable to introspect RT after code exchange | " + ExceptionUtils.getMessage(e) + " | "
                        + ExceptionUtils.getStackTrace(e), e);
            }

			// Example: introspection exp 1707776000 gives that value unless the id_token carries
			// sharing_expires_at, which wins. With neither, the value is 0.
			Integer sharingExpiresAt = getInteger(refreshTokenIntrospect, "exp", 0);
			if (idTokenObject.has("sharing_expires_at")) sharingExpiresAt = getInteger(idTokenObject,
					"sharing_expires_at", 0);
			// "not-provided" marks a missing or failed introspection in both the stored record and
			// the returned approved_scopes.
			String scope = getString(refreshTokenIntrospect, "scope", "not-provided");

			// These keys are exactly the attribute contract declared in the constructor.
			Map<String, Object> responseMap = new HashMap<>();
			responseMap.put("software_id", softwareId);
			responseMap.put("dataholder_id", selectedDataHolderObj.getIssuer());
			responseMap.put("dataholder_arrangement_key", arrangementId);
			responseMap.put("user_key", userRef);
			responseMap.put("context", trackedRequestedContext);
			responseMap.put("approved_scopes", scope);
			responseMap.put("sharing_expires_at", sharingExpiresAt);

			JSONObject metadata = null;
			// Each configured parameter found in the request, under the same size limit, goes both
			// into the stored metadata and into the response as "metadata_" plus its name. A
			// failing parameter is logged and skipped.
			if (metadataParams != null) {
				metadata = new JSONObject();
				for (String metadataParam : metadataParams) {
					try {
						String metadataValue = getParameter(inParameters, metadataParam, Constants.DEFAULT_PARAM_MAX_SIZE);
						if (metadataValue != null && !metadataValue.isBlank()) {
							metadata.put(metadataParam, metadataValue);
							responseMap.put("metadata_" + metadataParam, metadataValue);
						}
					} catch (CDRException | JSONException e) {
						LOGGER.error("Error obtaining metadata value | " + ExceptionUtils.getMessage(e) + " | "
								+ ExceptionUtils.getStackTrace(e), e);
					}
				}
			}
			// The arrangement is written to SCIM before the success response is built.
			manageArrangement(selectedDataHolderObj, userRef, arrangementId, accessToken, accessTokenExpiresSeconds,
					refreshToken, idtokenJwsJwt, idTokenObject, trackedRequestedContext, metadata, sharingExpiresAt,
					scope);

			AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();
			authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.SUCCESS);
			authnAdapterResponse.setAttributeMap(responseMap);
			authnAdapterResponse.setUsername(userRef);
			return authnAdapterResponse;

		}

		// Reached only when the 200 response had a blank body.
		return errorResponse(request, response, "unknown_error",
				"Could not exchange code for access token - empty response");
	}

	/**
	 * Builds a signed client assertion JWT for the given client.
	 *
	 * @param clientId the client id used as iss, sub and client_id
	 * @param discoveryIssuer the data holder issuer, added to the audience
	 * @param endpoint the endpoint the assertion is sent to, added to the audience
	 * @param tokenEndpoint optional token endpoint, added to the audience when not null
	 * @throws CDRException if the assertion cannot be built or signed
	 */
	private String getClientAssertion(String clientId, String discoveryIssuer, String endpoint, String tokenEndpoint)
			throws CDRException {
		try {

			// Audiences are de-duplicated; see getClientAssertionAudiences().
			JSONArray audience = getClientAssertionAudiences(discoveryIssuer, endpoint, tokenEndpoint);

			JSONObject clientAssertion = new JSONObject();
			// iss, sub and client_id all carry the client id, as private_key_jwt client
			// authentication expects.
			clientAssertion.put("aud", audience);
			clientAssertion.put("iss", clientId);
			clientAssertion.put("sub", clientId);
			clientAssertion.put("client_id", clientId);

			JwksEndpointKeyAccessor jwksKeyAccessor = JwksEndpointKeyAccessor.newInstance();

			// Signed with the current PS256 RSA key, and its key id is passed along for the JWT
			// header.
			PrivateKey signingPrivateKey = jwksKeyAccessor.getCurrentRsaKey("PS256").getPrivateKey();
			String signingKid = jwksKeyAccessor.getCurrentRsaKey("PS256").getKeyId();

			return DCRRequestCreator.createRequestJWT(clientAssertion.toString(), signingKid, signingPrivateKey);
		} catch (JSONException | JoseException | InvalidJwtException e) {
			throw new CDRException("Unable to create client assertion JWT", e);
		}
	}

	/**
	 * Builds the aud array from a set, so duplicates collapse. Example: the same value for issuer
	 * and endpoint, with a null token endpoint, gives one entry. Element order follows HashSet
	 * iteration and is not fixed.
	 */
	private JSONArray getClientAssertionAudiences(String discoveryIssuer, String endpoint, String tokenEndpoint) {

		Set<String> audiences = new HashSet<>();
		audiences.add(discoveryIssuer);
		audiences.add(endpoint);

		if (tokenEndpoint != null) {
			audiences.add(tokenEndpoint);
		}

		JSONArray returnArray = new JSONArray();
		for (String audience : audiences) {
			returnArray.put(audience);
		}

		return returnArray;
	}

	/**
	 * Builds the SCIM token record for one arrangement and creates or modifies it by
	 * cdr_arrangement_id. It returns false when the JSON cannot be built, no SCIM token is
	 * available or the SCIM call fails.
	 */
	private boolean manageArrangement(DataHolder selectedDataHolderObj, String userRef, String cdrArrangementId,
			String cdrAccessToken, Long accessTokenExpiresAt, String cdrRefreshToken, String cdrIDTokenJwsJwt,
			JSONObject idTokenObject, String trackedRequestedContext, JSONObject metadata, Integer sharingExpiresAt,
			String approvedScope) {

		JSONObject newObject = new JSONObject();
		try {
			newObject.put("data_holder_issuer", selectedDataHolderObj.getIssuer());
			newObject.put("cdr_arrangement_id", cdrArrangementId);
			newObject.put("client_id", selectedDataHolderObj.getClientId());
			newObject.put("redirect_uri", redirectUri);
			newObject.put("access_token", cdrAccessToken);
			// Stored as a string of epoch seconds, not as a number.
			newObject.put("expires_at", String.valueOf(accessTokenExpiresAt));
			// Both the JWS string and its decoded claims are stored, so readers need not parse the
			// token again.
			newObject.put("id_token", cdrIDTokenJwsJwt);
			newObject.put("id_token_json", idTokenObject);
			newObject.put("software_id", softwareId);
			newObject.put("brand_id", brandId);
			newObject.put("user_ref", userRef);
			newObject.put("context", trackedRequestedContext);
			// Written as data_holder_issuer, user_ref, context, status and
			// sharing_duration_expires_at, the fields getArrangementId() filters on when looking
			// for an active arrangement to reuse.
			newObject.put("sharing_duration_expires_at", sharingExpiresAt);
			newObject.put("approved_scopes", approvedScope);

			if (metadata == null) metadata = new JSONObject();
			// Every write stamps the metadata with the update time in epoch seconds, even when no
			// metadata parameters are configured.
			metadata.put("updated", Instant.now().getEpochSecond());
			newObject.put("metadata", metadata);

			// A refresh token is stored as a one-element array and only when present; otherwise
			// the attribute is left out.
			if (cdrRefreshToken != null && !cdrRefreshToken.isEmpty()) {
				JSONArray refreshTokenArray = new JSONArray();
				refreshTokenArray.put(cdrRefreshToken);
				newObject.put("refresh_token", refreshTokenArray);
			}

			JSONArray schemaArray = new JSONArray();
			schemaArray.put(scimTokenInstanceSchema);
			newObject.put("schemas", schemaArray);

		} catch (JSONException e) {
            LOGGER.error("Error putting value when creating arrangement: " + cdrArrangementId + " | "
                    + ExceptionUtils.getMessage(e) + " | " + ExceptionUtils.getStackTrace(e), e);
            return false;
        }

		String accessToken;
		try {
			accessToken = SCIMHelper.getAccessToken(brandId, scimATM, scimScope);
		} catch (DCRLogException e) {
			LOGGER.error("Error getting access token | " + ExceptionUtils.getMessage(e) + " | "
					+ ExceptionUtils.getStackTrace(e));
			return false;
		}

		try {
			// cdr_arrangement_id and its value are passed as the match attribute, so a repeated
			// consent for the same arrangement id targets the record stored earlier.
			return SCIMHelper.createOrModify(scimBaseURL + scimTokenInstanceEndpoint, accessToken, softwareId,
					newObject, scimTokenInstanceSchema, "cdr_arrangement_id", cdrArrangementId, isIgnoreSSL);
		} catch (IOException | UnrecoverableKeyException | HttpException | KeyStoreException
				| KeyManagementException | NoSuchAlgorithmException | JSONException e) {
			LOGGER.error("Error when creating or modifying the arrangement record | " + ExceptionUtils.getMessage(e)
					+ " | " + ExceptionUtils.getStackTrace(e), e);
			return false;
		}

	}

	/**
	 * Introspects the refresh token at the holder's introspection endpoint. It returns the parsed
	 * JSON answer and throws CDRException on any transport error, non-200 status or unparsable
	 * body.
	 */
	private JSONObject introspectRefreshToken(DataHolder selectedDataHolderObj, String cdrRefreshToken) throws CDRException {

		Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        headers.put("Accept", "application/json");


        String introspectionEndpoint = DCRConfigUtils.getConfidentialEndpoint(
				selectedDataHolderObj.getIntrospectionEndpoint(), selectedDataHolderObj.getLocalBaseUrl());

		// The audience holds the discovery issuer, the advertised introspection endpoint and the
		// token endpoint. The request itself may go to the local-base variant computed above.
		String clientAssertionJwt = getClientAssertion(selectedDataHolderObj.getClientId(),
				selectedDataHolderObj.getDiscoveryIssuer(),
				selectedDataHolderObj.getIntrospectionEndpoint(), selectedDataHolderObj.getTokenEndpoint());

		Map<String, String> requestParameters = new HashMap<>();
        requestParameters.put("client_id", selectedDataHolderObj.getClientId());
        requestParameters.put("token", cdrRefreshToken);
        requestParameters.put("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer");
        requestParameters.put("client_assertion", clientAssertionJwt);

		try {
			HttpResponseObj tokenRespObj = MASSLClientUtils.executeHTTP(introspectionEndpoint, "POST", null,
					requestParameters, new String[] { "TLSv1.2", "TLSv1.1" }, masslNetworkKeystore, "changeit",
					isIgnoreSSL, 30000);

			// Any status other than 200 is a failure; the caller then falls back to default scope
			// and expiry values.
			if (tokenRespObj.getStatusCode() != HttpServletResponse.SC_OK) {
				throw new CDRException("Bad introspection status code: " + tokenRespObj.getStatusCode());
			}

			try {
				return new JSONObject(tokenRespObj.getResponseBody());
			} catch (JSONException e) {
				throw new CDRException("Bad introspection response body", e);
			}

		} catch (UnrecoverableKeyException | KeyManagementException | NoSuchAlgorithmException | KeyStoreException
				| IOException e) {
			String msg = "Unable to exchange refresh token | " + ExceptionUtils.getMessage(e) + " | "
					+ ExceptionUtils.getStackTrace(e);
			LOGGER.error(msg, e);
			throw new CDRException(msg, e);
		}

	}

	/**
	 * Read-once access: returns the stored value and removes it, so each one-time value (verifier,
	 * holder, nonce) can be consumed only once.
	 */
	private Object getSessionAttribute(TransactionalStateSupport session, String sessionAttrName,
			HttpServletRequest request, HttpServletResponse response) {
		Object returnValue = session.getAttribute(sessionAttrName, request, response);
		session.removeAttribute(sessionAttrName, request, response);
		return returnValue;
	}

	/**
	 * Accepts the id_token only when its acr equals one of the values the request object template
	 * asked for under claims.id_token.acr.values. Example: template values ["urn:cds.au:cdr:2"]
	 * with id_token acr "urn:cds.au:cdr:2" passes. Any missing level in the template fails the
	 * check.
	 */
	private boolean compareACR(JSONObject idTokenObject) {

		String idTokenACR = getString(idTokenObject, "acr", null);

		if (StringUtils.isEmpty(idTokenACR)) {
			LOGGER.error("Returned id_token does not contain acr value");
			return false;
		}

		JSONObject requestObject;

		try {
			// The template is parsed again on each check, so a template edited in configuration
			// applies to the next callback.
			requestObject = new JSONObject(requestObjectTemplate);
		} catch (JSONException e) {
			LOGGER.error("Could not parse request object template | " + ExceptionUtils.getMessage(e) + " | "
					+ ExceptionUtils.getStackTrace(e), e);
			return false;
		}

		JSONObject requestClaimsObject = getJSONObject(requestObject, "claims");

		if (requestClaimsObject == null) {
			LOGGER.error("Request Object template missing claims member");
			return false;
		}

		JSONObject requestIdTokenObject = getJSONObject(requestClaimsObject, "id_token");

		if (requestIdTokenObject == null) {
			LOGGER.error("Request Object template missing claims id_token member");
			return false;
		}

		JSONObject requestACRObject = getJSONObject(requestIdTokenObject, "acr");

		if (requestACRObject == null) {
			LOGGER.error("Request Object template missing claims id_token acr member");
			return false;
		}

		JSONArray requestACRValuesArray = getJSONArray(requestACRObject, "values");

		if (requestACRValuesArray == null) {
			LOGGER.error("Request Object template missing claims id_token acr values member");
			return false;
		}

		for (int count = 0; count < requestACRValuesArray.length(); count++) {

			String currentACR;

			try {
				currentACR = requestACRValuesArray.getString(count);
			} catch (JSONException e) {
				LOGGER.error("Error getting current ACR error | " + ExceptionUtils.getMessage(e) + " | "
						+ ExceptionUtils.getStackTrace(e));
				// A non-string entry is logged and skipped; the remaining values are still
				// compared.
				continue;
			}

			if (idTokenACR.equals(currentACR)) {
				return true;
			}
		}

		return false;

	}

	/**
	 * Keeps only the template scopes the holder advertises, writes the result back into the
	 * request object and returns it. Example: "openid bank:accounts.basic:read
	 * bank:transactions:read" against supported ["openid", "bank:accounts.basic:read"] gives
	 * "openid bank:accounts.basic:read". No overlap gives an empty scope.
	 */
	private String getAllowedScopes(JSONObject requestObject, DataHolder selectedDataHolder) {
		String defaultScopes = getString(requestObject, "scope", "");
		String[] defaultScopesSplit = defaultScopes.split(" ");
		StringBuilder returnScopesBuffer = new StringBuilder();
		List<String> supportedScopes = Arrays.asList(selectedDataHolder.getScopesSupported());
		for (String defaultScope : defaultScopesSplit) {
			if (supportedScopes.contains(defaultScope)) {
				// The leading space before each kept scope is removed by trim() below, so the
				// result has single spaces between scopes.
				returnScopesBuffer.append(' ').append(defaultScope);
			}
		}

		String returnScopes = returnScopesBuffer.toString().trim();

		try {
			requestObject.put("scope", returnScopes);
			return returnScopes;
		} catch (JSONException e) {
            LOGGER.error("Unable to rewrite scope with supported dataholder scopes | " + ExceptionUtils.getMessage(e)
                    + " | " + ExceptionUtils.getStackTrace(e));
		}

		// Reached only when writing the narrowed scope fails; the unfiltered template scope is
		// then returned.
		return defaultScopes;

	}

	/**
	 * Compares the nonce stored by processSelectedDataHolder() with the id_token's nonce claim.
	 * The stored value is removed before any check, so a failed comparison cannot be retried.
	 */
	private boolean compareNonce(TransactionalStateSupport session, JSONObject idTokenObject,
			HttpServletRequest request, HttpServletResponse response) {

		Object nonce = getSessionAttribute(session, "CDR_DATAIN_NONCE", request, response);

		if (nonce == null) {
			return false;
		}

		if (StringUtils.isEmpty((String) nonce)) {
			LOGGER.error("Expected nonce is null - cannot compare nonce");
			return false;
		}

		if (idTokenObject == null) {
			LOGGER.error("ID Token is null - cannot compare nonce");
			return false;
		}

		if (!idTokenObject.has("nonce")) {
			LOGGER.error("ID Token does not contain nonce value - cannot compare nonce");
			return false;
		}

		String idTokenNonce = getString(idTokenObject, "nonce", "");

		// Exact string comparison; a nonce claim of another JSON type reads as the empty default
		// and fails.
		if (!nonce.equals(idTokenNonce)) {
			LOGGER.error("ID Token does not contain correct nonce value.");
			return false;
		}

		return true;

	}

	/**
	 * Starts the holder authorization. It validates the selection against the cache, stores the
	 * holder, builds and signs the request object (JARM mode, state, nonce, PKCE, reuse of an
	 * existing arrangement), then redirects directly or through PAR.
	 */
	private AuthnAdapterResponse processSelectedDataHolder(TransactionalStateSupport session,
			HttpServletRequest request, HttpServletResponse response, Map<String, Object> inParameters,
			String trackedRequestedDataHolder, String trackedRequestedContext, String userRef) throws AuthnAdapterException, IOException {

		// The caller's resolved selection is normally used; the browser form field is the fallback
		// when it is empty.
		String requestedDataHolder = StringUtils.isEmpty(trackedRequestedDataHolder)
				? request.getParameter("selected_dataholder")
				: trackedRequestedDataHolder;

		// Only issuers currently cached and active can be chosen; anything else, including an
		// issuer evicted by a refresh, is rejected.
		if (!dataHoldersByIssuer.containsKey(requestedDataHolder) || !dataHoldersByIssuer.get(requestedDataHolder).isActive()) {
			return errorResponse(request, response, "invalid_dataholder", "Selected data holder does not exist");
		}

		DataHolder selectedDataHolder = dataHoldersByIssuer.get(requestedDataHolder);

		if (!selectedDataHolder.isActive()) {
			return errorResponse(request, response, "invalid_dataholder", "Selected data holder is not active");
		}

		// Stored for processDHCodeExchange(), which reads it back and removes it when the code
		// returns.
		session.setAttribute("SELECTED_DATAHOLDER", selectedDataHolder, request, response);

		// Create Params
		JSONObject requestObject = null;
		try {
			// An unparsable template ends the step with an exception rather than an error page.
			requestObject = getRequestObject(inParameters);
		} catch (CDRException e) {
			throw new AuthnAdapterException("Could not parse request object template", e);
		}

		if (requestObject == null) {
			return errorResponse(request, response, "invalid_configuration", "Error rendering request object from template");
		}

		final String responseType;
		final String nonce;
		String responseMode = null;
		boolean isJARMRequest = false;
		List<String> responseModesSupported = Arrays.asList(selectedDataHolder.getResponseModesSupported());

		// Preference order when JARM is enabled: fragment.jwt, jwt, query.jwt, form_post.jwt. With
		// JARM the response type is plain "code" and the code returns inside the signed response.
		if (isEnableJARM && responseModesSupported.contains("fragment.jwt")) {
			responseType = "code";
			responseMode = "fragment.jwt";
			isJARMRequest = true;
		} else if (isEnableJARM && responseModesSupported.contains("jwt")) {
			responseType = "code";
			responseMode = "jwt";
			isJARMRequest = true;
		} else if (isEnableJARM && responseModesSupported.contains("query.jwt")) {
			responseType = "code";
			responseMode = "query.jwt";
			isJARMRequest = true;
		} else if (isEnableJARM && responseModesSupported.contains("form_post.jwt")) {
			responseType = "code";
			responseMode = "form_post.jwt";
			isJARMRequest = true;
		} else if (isRequireJARM) {
			return errorResponse(request, response, "invalid_configuration",
					"The data holder does not support jwt, query.jwt, form_post.jwt, or fragment.jwt");
		} else {
			// Normal request
			responseType = "code id_token";
		}

		// PAR is used whenever the data holder advertises a pushed authorization request endpoint
		boolean isSupportsPAR = !StringUtils.isEmpty(selectedDataHolder.getPushedAuthorizationRequestEndpoint());

		try {
			String resumeUrl = (String) inParameters.get("com.teltatec.adapter.input.parameter.resume.path");

			String state = null;

			// API clients supply their own state through a parameter with no size limit (-1).
			// Browser flows carry the resume path in encrypted form instead.
			if (apiSupport.isApiRequest(request)) {
				try {
					state = getParameter(inParameters, "state", -1);
				} catch (CDRException e) {
					LOGGER.error("Could not pass through state parameter to data holder | " + ExceptionUtils.getMessage(e) + " | " + ExceptionUtils.getStackTrace(e), e);
				}
			} else {
				state = SimpleStateEncryptionUtil.encrypt(resumeUrl);
			}

			// A fresh random nonce per authorization, kept in the transaction state for
			// compareNonce().
			nonce = UUID.randomUUID().toString();
			session.setAttribute("CDR_DATAIN_NONCE", nonce, request, response);

			// The audience is the discovery issuer and the issuer is this recipient's client id at
			// the holder; these fields replace any template values of the same name.
			requestObject.put("aud", selectedDataHolder.getDiscoveryIssuer());
			requestObject.put("iss", selectedDataHolder.getClientId());
			requestObject.put("client_id", selectedDataHolder.getClientId());
			requestObject.put("redirect_uri", redirectUri);
			requestObject.put("nonce", nonce);
			requestObject.put("response_type", responseType);

			if (responseMode != null) {
				requestObject.put("response_mode", responseMode);
			}

			if (state != null && !state.isEmpty()) {
				requestObject.put("state", state);
			}

			// Creates and stores a new PKCE verifier, then puts its S256 challenge into the signed
			// request object.
			String codeChallenge = getPKCECodeChallenge(session, request, response);
			requestObject.put("code_challenge_method", "S256");
			requestObject.put("code_challenge", codeChallenge);

			if (isSupportsPAR) {
				// Reuse an existing active arrangement for this user, data holder and context
				JSONObject claimsObject = requestObject.getJSONObject("claims");

				// The selected issuer is compared with data_holder_issuer; a match makes the
				// holder amend that arrangement instead of creating a new one.
				String cdrArrangementId = getArrangementId(userRef, trackedRequestedDataHolder,
						trackedRequestedContext);

				if (!StringUtils.isEmpty(cdrArrangementId)) {
					claimsObject.put("cdr_arrangement_id", cdrArrangementId);
				}
			}

		} catch (JSONException | UnsupportedEncodingException | NoSuchAlgorithmException e) {
			// Any failure while filling the request object ends the step with a generic payload
			// error.
			return errorResponse(request, response, "invalid_request", "Unable to create request object payload");
		} catch (DCRLogException e) {
			// A failed SCIM token for the arrangement lookup is reported as temporarily
			// unavailable.
			return errorResponse(request, response, "temporarily_unavailable", "Unable to perform this request. Please try again later.");
		}

		// Must run before signing: it rewrites the scope inside the request object, so the signed
		// JWT and the plain scope parameter agree.
		String scope = getAllowedScopes(requestObject, selectedDataHolder);

		String requestObjectJwt;

		try {
			JwksEndpointKeyAccessor jwksKeyAccessor = JwksEndpointKeyAccessor.newInstance();

            PrivateKey signingPrivateKey = jwksKeyAccessor.getCurrentRsaKey("PS256").getPrivateKey();
            String signingKid = jwksKeyAccessor.getCurrentRsaKey("PS256").getKeyId();

            // The whole request object, including the PKCE challenge and nonce, is signed with the
            // current PS256 key.
            requestObjectJwt = DCRRequestCreator.createRequestJWT(requestObject.toString(), signingKid,
                    signingPrivateKey);

		} catch (JoseException | InvalidJwtException e) {
			return errorResponse(request, response, "invalid_request", "Unable to create request jwt");
		}

		// The signed JWT carries every authorization detail; response_type, scope and client_id
		// are repeated as plain parameters next to it.
		Map<String, String> requestParameters = new HashMap<>();
		requestParameters.put("response_type", responseType);
		requestParameters.put("scope", scope);
		requestParameters.put("client_id", selectedDataHolder.getClientId());
		requestParameters.put("request", requestObjectJwt);

		if (isSupportsPAR) {
			return processPAR(selectedDataHolder, request, response, requestParameters, isJARMRequest);
		} else {
			return processStandardRequest(session, selectedDataHolder, request, response, requestParameters, isJARMRequest);
		}

	}

	/**
	 * Parses the template into a new JSON object per request and applies optional per-request
	 * overrides of scope and sharing duration; the saved template itself is not changed.
	 */
	private JSONObject getRequestObject(Map<String, Object> inParameters) throws CDRException {

		JSONObject requestObject = null;

		try {
			requestObject = new JSONObject(requestObjectTemplate);
		} catch (JSONException e) {
			throw new CDRException("Could not parse Request Object Template", e);
		}

		String scopeOverride = getParameter(inParameters, "override_scope", Constants.DEFAULT_PARAM_MAX_SIZE);

		if (scopeOverride != null && !scopeOverride.isEmpty()) {
			try {
				// The override replaces the template scope entirely; getAllowedScopes() still
				// narrows it to what the holder supports.
				requestObject.put("scope", scopeOverride);
			} catch (JSONException e) {
				throw new CDRException("Unable to add scope override", e);
			}
		}

		String sharingDurationOverride = getParameter(inParameters, "override_sharing_duration", Constants.DEFAULT_PARAM_MAX_SIZE);

		if (sharingDurationOverride != null && !sharingDurationOverride.isEmpty()) {
			try {
				// Example: an override of "7776000" sets claims.sharing_duration to 7776000. The
				// template must have a claims object for the override to be applied.
				Long sharingDurationOverrideLong = Long.parseLong(sharingDurationOverride);
				JSONObject claimsObject = requestObject.getJSONObject("claims");
				claimsObject.put("sharing_duration", sharingDurationOverrideLong);
			} catch (JSONException e) {
				throw new CDRException("Unable to add sharing_duration override", e);
			}
		}

		return requestObject;

	}

	/**
	 * Looks for an active, unexpired arrangement in SCIM for this software, user, holder and
	 * context. It returns its cdr_arrangement_id or null when there is none or the search fails;
	 * only a SCIM token failure throws.
	 */
	private String getArrangementId(String userRef, String trackedRequestedDataHolder,
			String trackedRequestedContext) throws DCRLogException {

		String accessToken = SCIMHelper.getAccessToken(brandId, scimATM, scimScope);

		// Example: the current time 1700000000 finds records whose sharing_duration_expires_at is
		// greater than 1700000000, so expired arrangements are never reused. Each string value is
		// escaped before it goes between the quotes.
		String filter = String.format(
				"software_id eq \"%s\" and user_ref eq \"%s\" "
                        + "and data_holder_issuer eq \"%s\" and context eq \"%s\" and "
                        + "status eq \"active\" and sharing_duration_expires_at gt %s",
				escapeFilterValue(softwareId), escapeFilterValue(userRef),
				escapeFilterValue(trackedRequestedDataHolder), escapeFilterValue(trackedRequestedContext),
				Instant.now().getEpochSecond());

		try {
			JSONObject tokenObj = SCIMHelper.searchObjectId(scimBaseURL + scimTokenInstanceEndpoint, accessToken, filter,
					isIgnoreSSL);

			if (tokenObj == null) {
				return null;
			}

			// A record without cdr_arrangement_id makes getString() throw, and the catch below
			// then returns null.
			return tokenObj.getString("cdr_arrangement_id");
		} catch (JSONException | IOException | UnrecoverableKeyException | HttpException | KeyStoreException
				| KeyManagementException | NoSuchAlgorithmException e) {
			LOGGER.error("Issue searching for cdr arrangement id | " + ExceptionUtils.getMessage(e)
                    + " | " + ExceptionUtils.getStackTrace(e), e);
			return null;
		}

	}

	// Escapes a value for use inside a quoted SCIM filter string
	private static String escapeFilterValue(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are escaped before quotes so the backslashes added for quotes are not
		// doubled. Example: a"b\c becomes a\"b\\c.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * Sends the browser, or API client, straight to the holder's advertised authorization endpoint
	 * with the signed request object and the PKCE challenge in the query string.
	 */
	private AuthnAdapterResponse processStandardRequest(TransactionalStateSupport session, DataHolder selectedDataHolder,
			HttpServletRequest request, HttpServletResponse response, Map<String, String> requestParameters,
			boolean isJARMRequest) throws AuthnAdapterException, IOException {

		LOGGER.debug("Processing Standard");
		String codeChallenge;

		try {
			// Recomputed from the verifier stored just before, so it equals the challenge inside
			// the signed request object.
			codeChallenge = PkceUtil.generateCodeChallange((String) session.getAttribute("PKCE_CODEVERIFIER", request, response));
		} catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
			return errorResponse(request, response, "invalid_request", "Unable to create request object payload");
		}

		StringBuilder queryParameters = new StringBuilder();

		// Each value is URL-encoded and followed by '&', so the code_challenge parameters appended
		// after the loop need no separator of their own.
		for (String paramName : requestParameters.keySet()) {
			String paramValue = requestParameters.get(paramName);
			queryParameters.append(paramName).append('=');

			try {
				queryParameters.append(URLEncoder.encode(paramValue, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				queryParameters.append(paramValue);
			}

			queryParameters.append('&');
		}

		queryParameters.append("code_challenge_method=S256&code_challenge=").append(codeChallenge);

		// The front-channel URL uses the advertised authorization endpoint, never the Local Base
		// URL, since the user's browser must reach it.
		String redirectUrl = String.format("%s?%s", selectedDataHolder.getAuthorizationEndpoint(), queryParameters);
		LOGGER.debug("Returning in progress response");

		return renderResponseDHRedirect(request, response, redirectUrl, isJARMRequest);

	}

	/**
	 * For API requests, writes an authorization-required state holding the redirect URL, choosing
	 * the JWT or code variant by isJARMRequest. For browser requests, sends a 302 redirect. Either
	 * way IN_PROGRESS is returned, so the login waits for the holder's callback.
	 */
	private AuthnAdapterResponse renderResponseDHRedirect(HttpServletRequest request, HttpServletResponse response,
			String redirectUrl, boolean isJARMRequest) throws AuthnAdapterException, IOException {

		if (apiSupport.isApiRequest(request)) {
			LOGGER.debug("Returning redirect Url API response: " + redirectUrl);
			AuthnState<?> authnState;
			if (isJARMRequest) {
				DataHolderAuthJWTRequired model = new DataHolderAuthJWTRequired();
				model.setRedirectUrl(redirectUrl);
				authnState = apiSupport.makeAuthnState(request, StateSpec.DATAHOLDER_AUTHJWT_REQUIRED, model);
			} else {
				DataHolderAuthCodeRequired model = new DataHolderAuthCodeRequired();
				model.setRedirectUrl(redirectUrl);
				authnState = apiSupport.makeAuthnState(request, StateSpec.DATAHOLDER_AUTHCODE_REQUIRED, model);
			}
			try {
				apiSupport.writeAuthnStateResponse(request, response, authnState);
			} catch (IOException e) {
				// A failure writing the API response becomes an exception, because no error body
				// could be written either.
				throw new AuthnAdapterException(e);
			}
		}
		else {

			LOGGER.debug("Redirecting to: " + redirectUrl);

			try {
				response.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
				response.sendRedirect(redirectUrl);
			} catch (IOException e) {
				return errorResponse(request, response, "unknown_error", "Could not redirect to: " + redirectUrl);
			}

		}

		AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();
		authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS);

		return authnAdapterResponse;
	}

	/**
	 * Pushes the authorization parameters to the holder's PAR endpoint over mutual TLS. It then
	 * redirects with only client_id, response_type, scope and the returned request_uri, so the
	 * signed request and client assertion never appear in the front channel.
	 */
	private AuthnAdapterResponse processPAR(DataHolder selectedDataHolder, HttpServletRequest request,
			HttpServletResponse response, Map<String, String> requestParameters, boolean isJARMRequest) throws AuthnAdapterException, IOException {

		LOGGER.debug("Processing PAR");
		String parEndpoint = DCRConfigUtils.getConfidentialEndpoint(
				selectedDataHolder.getPushedAuthorizationRequestEndpoint(), selectedDataHolder.getLocalBaseUrl());

		try {
			// Adds client_id and the assertion into requestParameters itself. The audience names
			// the advertised PAR and token endpoints even when the call goes to the local-base
			// variant.
			addClientAssertion(selectedDataHolder.getClientId(), selectedDataHolder.getDiscoveryIssuer(), selectedDataHolder.getPushedAuthorizationRequestEndpoint(), selectedDataHolder.getTokenEndpoint(), requestParameters);
		} catch (CDRException e1) {
			return errorResponse(request, response, "invalid_configuration",
					"Unable to generate client assertion for PAR request.");
		}

		HttpResponseObj parResponse;

		try {
			LOGGER.debug("Processing PAR endpoint: " + parEndpoint);
			parResponse = MASSLClientUtils.executeHTTP(parEndpoint, "POST", null, requestParameters,
					new String[] { "TLSv1.2", "TLSv1.1" }, masslNetworkKeystore, "changeit", isIgnoreSSL, 30000);
		} catch (IOException | NoSuchAlgorithmException | UnrecoverableKeyException | KeyStoreException
				| KeyManagementException e) {
			return errorResponse(request, response, "unknown_error", "Unable to initiate request using PAR");
		}

		if (parResponse == null) {
			return errorResponse(request, response, "unknown_error", "PAR response returned null");
		}

		// PAR success is 201 Created; any other status, including 200, is treated as a failure.
		if (parResponse.getStatusCode() != HttpServletResponse.SC_CREATED) {
			return errorResponse(request, response, "unknown_error",
					"PAR response returned incorrect status response: " + parResponse.getStatusCode());
		}

		if (parResponse.getResponseBody() == null) {
			return errorResponse(request, response, "unknown_error", "PAR response returned null body");
		}

		JSONObject parJSON;
		try {
			parJSON = new JSONObject(parResponse.getResponseBody());
		} catch (JSONException e) {
			LOGGER.error("JSON parse error processing response: " + parResponse.getResponseBody() + " | "
					+ ExceptionUtils.getMessage(e) + " | " + ExceptionUtils.getStackTrace(e), e);
			return errorResponse(request, response, "unknown_error", "Unable to process PAR response");
		}

		try {
			// Pretty-printed with an indent of 4 for the debug log only; a failure to print does
			// not affect the flow.
			LOGGER.debug("Processing PAR JSON: " + parJSON.toString(4));
		} catch (JSONException e) {
			LOGGER.debug("Unable to log the PAR JSON Object | " + ExceptionUtils.getMessage(e) + " | "
					+ ExceptionUtils.getStackTrace(e));
		}

		// A missing or empty request_uri means the pushed request cannot be referenced, so the
		// step fails.
		String requestUri = getString(parJSON, "request_uri", null);

		if (StringUtils.isEmpty(requestUri)) {
			return errorResponse(request, response, "unknown_error", "PAR response missing request_uri");
		}

		String urlEncodedRequestUri = URLEncoder.encode(requestUri, "UTF-8");
		StringBuilder queryParameters = new StringBuilder();

		List<String> requestParametersAsList = new ArrayList<>(requestParameters.keySet());
		for (int i = 0; i < requestParametersAsList.size(); i++) {

			String paramName = requestParametersAsList.get(i);

			// The assertion, its type and the signed request JWT stay in the pushed body; only
			// these three names are copied into the redirect.
			if (!("client_id".equals(paramName) || "response_type".equals(paramName)
					|| "scope".equals(paramName))) {
				continue;
			}

			if (i != 0) {
				queryParameters.append("&");
			}

			String paramValue = requestParameters.get(paramName);
			queryParameters.append(paramName).append('=');

			try {
				queryParameters.append(URLEncoder.encode(paramValue, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				queryParameters.append(paramValue);
			}

		}

		// The request_uri is URL-encoded once above and appended after the selected parameters.
		String redirectUrl = String.format("%s?%s&request_uri=%s", selectedDataHolder.getAuthorizationEndpoint(),
				queryParameters, urlEncodedRequestUri);

		LOGGER.debug("Redirecting to: " + redirectUrl);
		return renderResponseDHRedirect(request, response, redirectUrl, isJARMRequest);
	}

	/**
	 * Changes the caller's map: it adds client_id, the jwt-bearer assertion type and a new signed
	 * assertion for the given endpoint.
	 */
	private void addClientAssertion(String clientId,
			String discoveryIssuer, String endpoint, String tokenEndpoint, Map<String, String> requestParameters)
			throws CDRException {
		LOGGER.debug("Adding client assertion for client_id: " + clientId);

		requestParameters.put("client_id", clientId);
		requestParameters.put("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer");
		String clientAssertionJwt = getClientAssertion(clientId, discoveryIssuer, endpoint, tokenEndpoint);
		LOGGER.debug("Client assertion created");
		requestParameters.put("client_assertion", clientAssertionJwt);
	}

	/**
	 * Generates a new verifier for each authorization, stores it under PKCE_CODEVERIFIER and
	 * returns its S256 challenge. processStandardRequest() and processDHCodeExchange() both read
	 * it back, and only the exchange removes it.
	 */
	private String getPKCECodeChallenge(TransactionalStateSupport session, HttpServletRequest request,
			HttpServletResponse response) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		final String codeVerifier = PkceUtil.generateCodeVerifier();
		session.setAttribute("PKCE_CODEVERIFIER", codeVerifier, request, response);
		return PkceUtil.generateCodeChallange(codeVerifier);
	}

	/**
	 * Lists the active cached holders. API clients receive issuer and sector pairs; browsers get
	 * the selection template with the resume path and the full holder objects. The order follows
	 * HashMap iteration and is not fixed.
	 */
	private AuthnAdapterResponse presentDataHolderSelection(HttpServletRequest request,
			HttpServletResponse response, String resumePath) throws TemplateRendererUtilException, AuthnAdapterException {
		if (apiSupport.isApiRequest(request)) {
			List<ReducedDataHolder> reducedDataHolders = new ArrayList<>();
			for (DataHolder dataHolder : this.dataHoldersByIssuer.values()) {
				if (dataHolder.isActive()) {
					ReducedDataHolder reducedDataHolder = new ReducedDataHolder(dataHolder.getIssuer(), dataHolder.getSector());
					reducedDataHolders.add(reducedDataHolder);
				}
			}
			DataHolderSelectionRequired model = new DataHolderSelectionRequired();
			model.setDataHolder(reducedDataHolders);
			AuthnState<DataHolderSelectionRequired> authnState = apiSupport.makeAuthnState(request,
					StateSpec.DATAHOLDER_SELECTION_REQUIRED, model);
			try {
				apiSupport.writeAuthnStateResponse(request, response, authnState);
			} catch (IOException e) {
				throw new AuthnAdapterException(e);
			}
		} else {
			Map<String, Object> params = new HashMap<>();
			params.put("resumePath", resumePath);
			List<DataHolder> dataHolderList = new ArrayList<>();
			for (String dataHolderIss : this.dataHoldersByIssuer.keySet()) {
				DataHolder dataHolder = this.dataHoldersByIssuer.get(dataHolderIss);
				if (dataHolder.isActive()) {
					dataHolderList.add(dataHolder);
				}
			}
			params.put("dataHolderList", dataHolderList);
			// The template receives the resume path so the submitted choice resumes the same
			// transaction and lookupAuthN() picks it up.
			TemplateRendererUtil.render(request, response, "html.cdr.data.in.select.dataholder.html", params);
		}
		AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();
		authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS);
		return authnAdapterResponse;
	}

	/**
	 * Logs the error, then writes it as an API validation error with one detail or as a 400 HTML
	 * error page. It returns IN_PROGRESS in both cases, since a response body has already been
	 * written.
	 */
	private AuthnAdapterResponse errorResponse(HttpServletRequest req, HttpServletResponse resp, String errorCode, String message)
			throws AuthnAdapterException, IOException {

		LOGGER.error(String.format("Error code: %s, Error msg: %s", errorCode, message));
		if (apiSupport.isApiRequest(req)) {

			List<AuthnErrorDetail> errorDetails = new ArrayList<>();
			AuthnErrorDetail errorDetail = new AuthnErrorDetailSpec.Builder().code(errorCode).message(message)
					.parentCode(CommonErrorSpec.VALIDATION_ERROR.getCode()).build().makeInstance();
			errorDetails.add(errorDetail);
			AuthnError authnError = CommonErrorSpec.VALIDATION_ERROR.makeInstance();

			authnError.setDetails(errorDetails);
			AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();
			apiSupport.writeErrorResponse(req, resp, authnError);
			authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS);
			return authnAdapterResponse;
		} else {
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

	/**
	 * The JSON getters below share one rule: a null object, a missing key or a value of the wrong
	 * type yields the fallback (null or the given default) instead of an exception.
	 */
	private JSONObject getJSONObject(JSONObject jsonObject, String key) {

		if (jsonObject != null && jsonObject.has(key)) {
			try {
				return jsonObject.getJSONObject(key);
			} catch (JSONException e) {
				return null;
			}
		} else {
			return null;
		}

	}

	private JSONArray getJSONArray(JSONObject jsonObject, String key) {

		if (jsonObject != null && jsonObject.has(key)) {
			try {
				return jsonObject.getJSONArray(key);
			} catch (JSONException e) {
				return null;
			}
		} else {
			return null;
		}

	}

	/**
	 * Example: expires_in given as the string "600" is converted where the JSON library allows it,
	 * while a non-numeric value gives the default.
	 */
	private Long getLong(JSONObject jsonObject, String key, Long defaultValue) {

		if (jsonObject != null && jsonObject.has(key)) {
			try {
				return jsonObject.getLong(key);
			} catch (JSONException e) {
				return defaultValue;
			}
		} else {
			return defaultValue;
		}

	}

	/**
	 * Used with a null introspection result in processDHCodeExchange(), which this rule turns into
	 * the default 0.
	 */
	private Integer getInteger(JSONObject jsonObject, String key, Integer defaultValue) {

		if (jsonObject != null && jsonObject.has(key)) {
			try {
				return jsonObject.getInt(key);
			} catch (JSONException e) {
				return defaultValue;
			}
		} else {
			return defaultValue;
		}

	}

	private static String getString(JSONObject jsonObject, String key, String defaultValue) {

		if (jsonObject != null && jsonObject.has(key)) {
			try {
				return jsonObject.getString(key);
			} catch (JSONException e) {
				return defaultValue;
			}
		} else {
			return defaultValue;
		}

	}

	@Override
	public Map lookupAuthN(HttpServletRequest request, HttpServletResponse response, String partnerSpEntityId,
			AuthnPolicy authnPolicy, String resumePath) {
		// The older lookup signature is not used by this adapter and always returns null; the
		// map-based lookupAuthN() above does the work.
		return null;
	}

	/**
	 * Synchronized and guarded by a static flag, so concurrent constructors register the callback
	 * path at most once per JVM.
	 */
	static synchronized void initHandlers() {
		if (!initialized) {
			callbackHandler = new DataHolderCallbackHandler();
			// The path registered here is the tail of the default redirect URI built in
			// configure().
			HandlerRegistry.registerHandler("/cdr/data-in/callback", callbackHandler);
			initialized = true;
		}
	}

	@Override
	public PluginApiSpec getApiSpec() {
		// Declares the authorization-code and selection states to the API framework.
		return new PluginApiSpec(Arrays.asList(new AuthnStateSpec[] { StateSpec.DATAHOLDER_AUTHCODE_REQUIRED,
				StateSpec.DATAHOLDER_SELECTION_REQUIRED }));
	}
}
