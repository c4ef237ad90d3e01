/*
 * Shared string constants: names of attributes returned to the caller, default values,
 * configuration field labels, request parameter names and session attribute keys.
 */
package com.teltatec.ps.connectid.rp.pf;

public class Constants {

    public static final String RETURNATTR_USERKEY = "userKey";

    public static final String RETURNATTR_ISSUER = "issuer";

    public static final String RETURNATTR_AT = "access_token";

    public static final String RETURNATTR_ID = "id_token";

    public static final String DEFAULT_CALLBACK_EXT = "/fapi/rp/callback";

    /**
     * Default request object template, a JSON object asking for the authorization code response
     * type with the openid scope.
     */
    public static final String DEFAULT_FAPI_REQUESTOBJECT_TEMPLATE = "{\n \"response_type\": \"code\",\n  \"scope\": \"openid\"\n}";

    /**
     * Numeric defaults are kept as strings, so whoever uses them must parse them first.
     */
    public static final String DEFAULT_REFRESHSECONDS = "60";

    public static final String DEFAULT_DISCO_CACHE_SECONDS = "600";

    public static final String DEFAULT_KEYSTOREKEY = "changeit";

    public static final String CONFIG_FAPI_REQUESTOBJECT_TEMPLATE = "Request Object Template";

    public static final String CONFIG_IGNORESSL = "Ignore SSL Errors";

    public static final String CONFIG_RP_CLIENTID = "RP Client ID";

    public static final String CONFIG_CONNECTID_PARTICIPANTENDPOINT = "ConnectID Participant Endpoint";

    public static final String CONFIG_REFRESH_IDPMETADATA_SECONDS = "ConnectID Participant Refresh Seconds";

    public static final String CONFIG_NETWORK_CERTIFICATENAME = "ConnectID MTLS Network Certificate";

    public static final String CONFIG_SIGNING_CERTIFICATENAME = "ConnectID Signing Certificate";

    public static final String PARAM_IDP_DISCOVERY = "idp_discovery";

    public static final String PARAM_ORGANISATION_ID = "organisation_id";

    public static final String PARAM_AUTHSERVER_ID = "auth_server_id";

    public static final String SESSION_CONNECTID_RP_NONCE = "SESSION_CONNECTID_RP_NONCE";

    public static final String SESSION_CONNECTID_PKCE_CODEVERIFIER = "SESSION_CONNECTID_PKCE_CODEVERIFIER";

    /**
     * The stored key text ends in TOKENENDPOINT rather than WELLKNOWNDISCO, so code that reads the
     * session by literal text must use the stored value.
     */
    public static final String SESSION_CONNECTID_WELLKNOWNDISCO = "SESSION_CONNECTID_TOKENENDPOINT";

    public static final String CONFIG_DISCOVERYOBJECT_SECONDS = "Cache IDP Discovery Service (seconds)";

}
