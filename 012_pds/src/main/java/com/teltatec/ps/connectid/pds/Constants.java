/*
 * Holds the shared string constants for this module: the CONFIG_ entries are hyphenated key names,
 * and the DEFAULT_ entries are file paths, URLs, a scope name, a server id and a base DN. In the
 * code shown here, only LOG_PREFIX and CONFIG_PINGFEDERATE_DEFAULT_CLIENT_CONFIG_FILE are read,
 * both by the mapper and ErrorHelper. The class has no state and no methods.
 */
package com.teltatec.ps.connectid.pds;

public class Constants {

    /**
     * The mapper appends this key name, not the default path below, to its error messages when the
     * client template or the mapping list is missing from the configuration.
     */
    public static final String CONFIG_PINGFEDERATE_DEFAULT_CLIENT_CONFIG_FILE = "pingfederate-default-client-config-json-file";
    public static final String DEFAULT_PINGFEDERATE_DEFAULT_CLIENT_CONFIG_FILE = "/opt/staging/configitems/config.json";
    public static final String CONFIG_PINGDIRECTORY_EXTERNALSERVER_NAME = "pingdirectory-external-server-id";
    public static final String CONFIG_IGNORE_SSL_ERRORS = "ignore-ssl-errors";
    public static final String DEFAULT_PINGDIRECTORY_EXTERNALSERVER = "pingdirectory";
    /**
     * The truststore location and its password file come as a pair of keys, each with its own
     * default below.
     */
    public static final String CONFIG_TLS_TRUSTSTORE_PASSWORD_FILE = "tls-truststore-password-file";
    public static final String CONFIG_TLS_TRUSTSTORE_LOCATION = "tls-truststore-location";
    /**
     * Both TLS defaults sit in the same instance config directory, with the password held in a
     * .pin file next to the store.
     */
    public static final String DEFAULT_TLS_TRUSTSTORE_LOCATION = "/opt/out/instance/config/truststore";
    public static final String DEFAULT_TLS_TRUSTSTORE_PASSWORD_FILE = "/opt/out/instance/config/truststore.pin";
    public static final String CONFIG_PINGFEDERATE_CLIENTS_ENDPOINT = "pingfederate-clients-endpoint";
    public static final String DEFAULT_PINGFEDERATE_CLIENTS_ENDPOINT = "https://pingfederate/pf-ws/rest/oauth/clients";
    public static final String CONFIG_PINGFEDERATE_CLIENTS_ENDPOINT_AUTHZ_B64 = "pingfederate-clients-endpoint-authz-b64";
    public static final String CONFIG_VALIDATION_ITEM = "validation-item";
    public static final String CONFIG_BLOCKED_CLIENTS = "blocked-clientid-list";
    public static final String CONFIG_PROXY_HOST = "proxy-host";
    public static final String CONFIG_PROXY_PORT = "proxy-port";
    public static final String CONFIG_PROXY_SCHEME = "proxy-scheme";

    /**
     * These keystore defaults follow the same layout as the truststore defaults: the store and its
     * .pin password file sit side by side in the instance config directory.
     */
    public static final String DEFAULT_MTLS_KEYSTORE_LOCATION = "/opt/out/instance/config/keystore";
    public static final String DEFAULT_MTLS_KEYSTORE_PASSWORD_FILE = "/opt/out/instance/config/keystore.pin";
    public static final String CONFIG_MTLS_KEYSTORE_CA_LOCATION = "mtls-keystore-ca-location";
    public static final String CONFIG_MTLS_KEYSTORE_PASSWORD_FILE = "mtls-keystore-password-file";
    public static final String CONFIG_MTLS_KEYSTORE_LOCATION = "mtls-keystore-location";
    public static final String CONFIG_MTLS_KEYSTORE_ALIAS = "mtls-keystore-alias";

    public static final String CONFIG_CONNECTID_CLIENTS_ENDPOINT = "connectid-clients-endpoint";
    public static final String DEFAULT_CONNECTID_CLIENTS_ENDPOINT = "https://matls-auth.directory.sandbox.connectid.com.au/clients";
    public static final String CONFIG_CONNECTID_AUTH_DISCOVERY_ENDPOINT= "connectid-auth-discovery-endpoint";
    public static final String DEFAULT_CONNECTID_AUTH_DISCOVERY_ENDPOINT = "https://auth.directory.sandbox.connectid.com.au/.well-known/openid-configuration";
    public static final String CONFIG_CONNECTID_AUTH_TOKEN_SCOPE ="connectid-auth-token-scope";
    public static final String DEFAULT_CONNECTID_AUTH_TOKEN_SCOPE = "directory:software";
    public static final String CONFIG_CONNECTID_AUTH_TOKEN_CLIENTID = "connectid-auth-token-clientid";

    public static final String CONFIG_CLIENT_STORAGE_BASEDN = "client-storage-basedn";
    /**
     * An LDAP-style DN string made of an organizational unit under an organization.
     */
    public static final String DEFAULT_CLIENT_STORAGE_BASEDN = "ou=clients,o=appintegrations";

    /**
     * Every message that ErrorHelper logs begins with this tag, and so does every direct log call
     * in the mapper, so one string search finds all of this code's log lines.
     */
    public static final String LOG_PREFIX = "CONNECTID-CLIENTMGT:";
}
