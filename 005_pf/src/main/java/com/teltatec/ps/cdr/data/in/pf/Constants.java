/*
 * Holds the fixed strings and numbers that the connector shares: labels for configuration fields
 * (plain phrases with spaces), their default values, request parameter and session attribute
 * names, returned attribute names, and JOSE algorithm identifiers. Nothing here runs any logic.
 * Only the ALG and ENC arrays are built from other constants. Every String and int field is a
 * compile-time constant, so Java copies its value into each class that reads it. After a value
 * changes, those classes must be recompiled or they keep the old value.
 */
package com.teltatec.ps.cdr.data.in.pf;

public class Constants {

	public static final String FILENAME_DATA_HOLDER_CONFIG_JSON = "data-holder-config.json";

	public static final String DEFAULT_CLIENTAUTH_PRIVATE_KEY_JWT = "private_key_jwt";

	public static final String DEFAULT_CDR_REGISTER_BASEURL = "https://mockregister.data-holder.local";
	/**
	 * A JSON text used as the default request object. It asks for response_type "code id_token"
	 * and for two bank read scopes. It marks acr (with value urn:cds.au:cdr:2), auth_time,
	 * family_name and given_name as essential claims. The "\n" breaks and indentation only format
	 * the text. An edit must still leave valid JSON, because quotes are escaped by hand across
	 * many concatenated pieces.
	 */
	public static final String DEFAULT_CDR_REQUESTOBJECT_TEMPLATE = "{\n" + " \"response_type\": \"code id_token\",\n"
			+ "  \"scope\": \"openid bank:accounts.basic:read bank:transactions:read\",\n" + "  \"claims\": {\n"
			+ "    \"sharing_duration\": 5184000,\n" + "    \"id_token\": {\n" + "      \"acr\": {\n"
			+ "        \"values\": [\n" + "          \"urn:cds.au:cdr:2\"\n" + "        ],\n"
			+ "        \"essential\": true\n" + "      },\n" + "      \"auth_time\": {\n"
			+ "        \"essential\": true\n" + "      }\n" + "    },\n" + "    \"userinfo\": {\n"
			+ "      \"family_name\": {\n" + "        \"essential\": true\n" + "      },\n"
			+ "      \"given_name\": {\n" + "        \"essential\": true\n" + "      }\n" + "    }\n" + "  }\n"
			+ "}";
	/**
	 * Both callback suffixes begin with "/". The JARM variant differs only by the "-jarm" segment.
	 */
	public static final String DEFAULT_CALLBACK_EXT = "/cdr/data-in/callback";
	public static final String DEFAULT_CALLBACK_JARM_EXT = "/cdr/data-in-jarm/callback";

	/**
	 * Standard JWE identifiers: RSA-OAEP is the key-management algorithm and A256GCM is the
	 * content-encryption algorithm.
	 */
	public static final String DEFAULT_DEFAULT_IDTOKEN_ALG_ALGORITHM = "RSA-OAEP";
	public static final String DEFAULT_DEFAULT_IDTOKEN_ENC_ALGORITHM = "A256GCM";

	/**
	 * These fallbacks are also standard JWE identifiers: A128CBC-HS256 for content encryption and
	 * RSA-OAEP-256 for key management.
	 */
	public static final String FALLBACK_IDTOKEN_ENC_ALGORITHM = "A128CBC-HS256";
	public static final String FALLBACK_DEFAULT_IDTOKEN_ALG_ALGORITHM = "RSA-OAEP-256";

	/**
	 * Returned attribute names are snake_case, unlike the spaced configuration labels below.
	 */
	public static final String RETURNATTR_KEY = "dataholder_arrangement_key";
	public static final String RETURNATTR_USERKEY = "user_key";
	public static final String RETURNATTR_DATAHOLDERID = "dataholder_id";
	public static final String RETURNATTR_CONTEXT = "context";
	public static final String RETURNATTR_SOFTWARE_ID = "software_id";

	/**
	 * The order is the default first, then the fallback, so ALG[0] is "RSA-OAEP" and ENC[0] is
	 * "A256GCM". Reordering these arrays changes which value sits at index 0.
	 */
	public static final String[] ALG = new String[] { Constants.DEFAULT_DEFAULT_IDTOKEN_ALG_ALGORITHM,
			Constants.FALLBACK_DEFAULT_IDTOKEN_ALG_ALGORITHM };
	public static final String[] ENC = new String[] { Constants.DEFAULT_DEFAULT_IDTOKEN_ENC_ALGORITHM,
			Constants.FALLBACK_IDTOKEN_ENC_ALGORITHM };

	/**
	 * These configuration labels are matched as exact strings, spaces and capitals included, so
	 * renaming one changes the key it names.
	 */
	public static final String CONFIG_PREFERRED_IDTOKEN_ALG_ALGORITHM = "Preferred Id Token Encrypted Response Alg";
	public static final String CONFIG_PREFERRED_IDTOKEN_ENC_ALGORITHM = "Preferred Id Token Encrypted Response Enc";

	public static final String CONFIG_PREFERRED_AUTHORIZATION_ALG_ALGORITHM = "Preferred Authorization Encrypted Alg";
	public static final String CONFIG_PREFERRED_AUTHORIZATION_ENC_ALGORITHM = "Preferred Authorization Encrypted Response Enc";

	public static final String CONFIG_CDR_NETWORK_CERTIFICATENAME = "CDR MTLS Network Certificate";

	public static final String CONFIG_CDR_REGISTER_BASEURL = "CDR Register Base URL";
	public static final String CONFIG_CDR_REGISTER_BASEURL_MTLS = "CDR Register Base URL (MTLS)";
	public static final String CONFIG_CDR_SOFTWARE_BRANDID = "CDR Brand ID";
	public static final String CONFIG_CDR_SOFTWARE_ID = "CDR Software ID";
	public static final String CONFIG_CDR_REQUESTOBJECT_TEMPLATE = "Request Object Template";

	/**
	 * Default password for the keystore.
	 */
	public static final String DEFAULT_KEYSTOREKEY = "changeit";

	public static final String CONFIG_TABLE_DATAHOLDERS = "Data Holder List";
	public static final String CONFIG_DATAHOLDER_BRANDID = "Brand ID";
	public static final String CONFIG_DATAHOLDER_ISSUER = "Issuer";
	public static final String CONFIG_DATAHOLDER_LEGALENTITYID = "Legal Entity ID";
	public static final String CONFIG_DATAHOLDER_SECTOR = "Sector";

	/**
	 * PS256 is the JWS algorithm RSASSA-PSS with SHA-256.
	 */
	public static final String DEFAULT_SIGNING_ALGORITHM = "PS256";

	public static final String CONFIG_DATARECIPIENT_ISSUER = "Data Recipient Issuer";

	public static final String CONFIG_IGNORESSL = "Ignore SSL Errors";

	public static final String CONFIG_IGNORESSAVALIDATION = "Bypass Local SSA Validation";

	public static final String CONFIG_DATAHOLDER_LOCALBASEURL = "Local Base URL";

	public static final String CONFIG_CDRREGISTER_SCOPE = "CDR Register Scope";
	/**
	 * The scope value holds two scopes separated by a single space, as OAuth scope strings
	 * require.
	 */
	public static final String DEFAULT_CDRREGISTER_SCOPE = "cdr-register:read cdr-register:bank:read";
	public static final String CONFIG_SCIM_STORAGE_ACCESS_TOKEN_ISSUER = "SCIM Storage Access Token Issuer";
	public static final String CONFIG_SCIM_STORAGE_ACCESS_TOKEN_SCOPE = "SCIM Storage Access Token Admin Scope";
	public static final String CONFIG_SCIM_STORAGE_TOKEN_ENDPOINT = "SCIMv2 Token Endpoint";
	/**
	 * The SCIM endpoint defaults have no leading slash, while DEFAULT_SCIM_BASEURL ends with one.
	 * Plain concatenation therefore joins them with exactly one slash.
	 */
	public static final String DEFAULT_SCIM_TOKEN_ENDPOINT = "adr-token";
	public static final String CONFIG_SCIM_STORAGE_TOKEN_SCHEMA = "SCIMv2 Token Schema";
	/**
	 * The SCIM schema defaults are URNs, not paths. The software and dataholder schemas lack the
	 * ":instance" suffix that the token schema has.
	 */
	public static final String DEFAULT_SCIM_TOKEN_SCHEMA = "urn:teltatec:adr:token:instance";
	public static final String CONFIG_SCIM_STORAGE_SOFTWARE_ENDPOINT = "SCIMv2 Software Endpoint";
	public static final String DEFAULT_SCIM_SOFTWARE_ENDPOINT = "adr-software";
	public static final String CONFIG_SCIM_STORAGE_SOFTWARE_SCHEMA = "SCIMv2 Software Schema";
	public static final String DEFAULT_SCIM_SOFTWARE_SCHEMA = "urn:teltatec:adr:software";
	public static final String CONFIG_SCIM_STORAGE_DATAHOLDER_ENDPOINT = "SCIMv2 DataHolder Endpoint";
	public static final String DEFAULT_SCIM_DATAHOLDER_ENDPOINT = "adr-dataholder";
	public static final String CONFIG_SCIM_STORAGE_DATAHOLDER_SCHEMA = "SCIMv2 DataHolder Schema";
	public static final String DEFAULT_SCIM_DATAHOLDER_SCHEMA = "urn:teltatec:adr:dataholder";

	public static final String DEFAULT_SCIM_SCOPE = "consent_admin";

	public static final String PARAM_REQUESTED_DATA_HOLDER = "data-holder";
	public static final String PARAM_REQUESTED_CONTEXT = "cdr-ctx";
	public static final String PARAM_SELECTED_DATAHOLDER = "selected_dataholder";

	/**
	 * Session attribute names are upper case so they stand apart from the lower-case request
	 * parameter names above.
	 */
	public static final String SESSION_CDR_DATAIN_NONCE = "CDR_DATAIN_NONCE";
	public static final String SESSION_PKCE_CODEVERIFIER = "PKCE_CODEVERIFIER";
	public static final String SESSION_SELECTED_DATAHOLDER = "SELECTED_DATAHOLDER";

	public static final String CONFIG_SCIM_STORAGE_BASEURL = "SCIMv2 Base URL";
	public static final String DEFAULT_SCIM_BASEURL = "https://pingdirectory/scim/v2/";

	/**
	 * This is the OpenID Connect discovery suffix; it is placed after an issuer URL.
	 */
	public static final String EXT_WELL_KNOWN = "/.well-known/openid-configuration";

	public static final String CONFIG_REFRESHDATAHOLDER_SECONDS = "Data Holder List Refresh Seconds";
	/**
	 * The refresh default is the String "60", not an int, so whoever reads it must parse it as a
	 * number.
	 */
	public static final String DEFAULT_REFRESHSECONDS = "60";

	public static final int DEFAULT_PARAM_MAX_SIZE = 256;

	public static final String CONFIG_METADATA_PARAMS = "Metadata Params";

	/**
	 * The prefix ends in "_", so appending a name such as "x" gives "metadata_x".
	 */
	public static final String RETURNATTR_METADATA_PREFIX = "metadata_";

	public static final String RETURNATTR_APPROVED_SCOPES = "approved_scopes";
	public static final String RETURNATTR_SHARING_EXPIRES_AT = "sharing_expires_at";

	public static final String CONFIG_CDRREGISTER_CONTEXTPATH_IDP = "CDR Register IDP Context Path";
	public static final String CONFIG_CDRREGISTER_CONTEXTPATH_SSA = "CDR Register SSA Retrieval Context Path";
	/**
	 * Both context-path defaults hold the same value, "/cdr-register/v1", but they sit behind
	 * separate labels so each can be set on its own.
	 */
	public static final String DEFAULT_CDRREGISTER_CONTEXTPATH_SSA = "/cdr-register/v1";
	public static final String CONFIG_CDRREGISTER_CONTEXTPATH_STATUSUPDATE = "CDR Register Status Update Context Path";
	public static final String DEFAULT_CDRREGISTER_CONTEXTPATH_STATUSUPDATE = "/cdr-register/v1";

	public static final String CONFIG_USER_JWT_HTTPHEADER = "JWT User ID Header";
	public static final String CONFIG_USER_JWT_JWKSENDPOINT = "JWT User ID JWKS Endpoint";
	public static final String SESSION_USERREF = "ADR_USERREF";
	public static final String CONFIG_USER_JWT_AUDIENCE = "JWT User ID Audience";

	public static final String CONFIG_REDIRECT_OVERRIDE = "Override redirect uri";

	public static final String CONFIG_DH_STATUS_DEFAULT_HANDLING = "Default Data Holder Status To Active";

	public static final String CONFIG_CDR_REGISTER_BASEURL_MTLS_OVERRIDE = "CDR Register Base URL (MTLS) Local Override";

	public static final String CONFIG_STATUS_ENDPOINT_X_V = "Status Endpoint X-V Header Value";
	public static final String CONFIG_SSA_ENDPOINT_X_V = "SSA Endpoint X-V Header Value";
	public static final String CONFIG_BRANDS_ENDPOINT_X_V = "Brands Endpoint X-V Header Value";
	
	/**
	 * These two labels are all capitals, unlike the other labels. Exact-match lookups must keep
	 * that case.
	 */
	public static final String CONFIG_ENABLEJARM = "ENABLE JARM";
	public static final String CONFIG_REQUIREJARM = "REQUIRE JARM";

	public static final String CONFIG_ENABLE_DATAHOLDER_FOR_DCR = "Enable For DCR";

	public static final String CONFIG_BRANDS_PAGE_SIZE = "Brands page-size parameter";
	/**
	 * The page-size default is an int, while the label above it is the String key.
	 */
	public static final int CONFIG_BRANDS_PAGE_SIZE_DEFAULT = 25;

}
