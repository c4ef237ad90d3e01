/*
 * Holds the settings for refresh token processing and exposes them through getters and setters for
 * serialization and the admin UI. The settings are the JWT issuer, an encryption key,
 * comma-delimited access-token decryption keys, attributes to retain, three authorization server
 * endpoint paths and the error handler settings.
 */
package com.teltatec.ps.cdr.pa;

import static com.teltatec.ps.cdr.pa.Constants.DEFAULT_INTROSPECT_ENDPOINT;
import static com.teltatec.ps.cdr.pa.Constants.DEFAULT_REVOCATION_ENDPOINT;
import static com.teltatec.ps.cdr.pa.Constants.DEFAULT_TOKEN_ENDPOINT;

import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.teltatec.pa.sdk.policy.SimplePluginConfiguration;
import com.teltatec.pa.sdk.policy.config.ErrorHandlerConfigurationImpl;
import com.teltatec.pa.sdk.ui.ConfigurationType;
import com.teltatec.pa.sdk.ui.Help;
import com.teltatec.pa.sdk.ui.UIElement;

import java.util.ArrayList;
import java.util.List;

import org.jose4j.lang.JoseException;

public class CDRRefreshTokenProcessorConfiguration extends SimplePluginConfiguration {

	/**
	 * The default is empty and the field is required, so an issuer must be entered in the UI
	 * before the configuration is usable.
	 */
	@UIElement(order = 40, type = ConfigurationType.TEXT, label = "JWT Issuer", required = true, defaultValue = "")
	private String issuer;

	@UIElement(order = 41, type = ConfigurationType.CONCEALED, label = "Encryption Key", required = true, defaultValue = "", help = @Help(title = "Symmetric Encryption Key", content = "AES symmetric encryption key. Will encrypt refresh token with alg=A256KW and enc=A128CBC-HS256. To generate: openssl rand -base64 32"))
	protected String encryptionKey;

	/**
	 * Stored as one comma-delimited string; nothing in this class splits it into separate keys.
	 */
	@UIElement(order = 42, type = ConfigurationType.CONCEALED, label = "Access Token Decryption Keys", required = true, help = @Help(title = "Symmetric Decryption Keys", content = "AES symmetric decryption keys delimited by comma"))
	private String accessTokenEncryptionKeys;

	/**
	 * Starts as an empty list, so the getter returns a non-null list unless a setter later
	 * supplies null.
	 */
	@UIElement(order = 42, type = ConfigurationType.LIST, label = "Retain Attribute List", required = true)
	protected List<String> retainAttributeList = new ArrayList<>();

	/**
	 * The field initializers repeat the UI defaults, so an instance built without the UI still
	 * carries the endpoint paths from Constants.
	 */
	@UIElement(order = 51, type = ConfigurationType.TEXT, label = "Token Endpoint", required = true, defaultValue = DEFAULT_TOKEN_ENDPOINT, advanced = true)
	private String tokenEndpoint = DEFAULT_TOKEN_ENDPOINT;

	@UIElement(order = 52, type = ConfigurationType.TEXT, label = "Introspection Endpoint", required = true, defaultValue = DEFAULT_INTROSPECT_ENDPOINT, advanced = true)
	private String introspectionEndpoint = DEFAULT_INTROSPECT_ENDPOINT;

	@UIElement(order = 53, type = ConfigurationType.TEXT, label = "Revocation Endpoint", required = true, defaultValue = DEFAULT_REVOCATION_ENDPOINT, advanced = true)
	private String revocationEndpoint = DEFAULT_REVOCATION_ENDPOINT;

	/**
	 * Unwrapped so the error handler's fields serialize at the same JSON level as the fields above
	 * instead of inside a nested object.
	 */
	@JsonUnwrapped
	public ErrorHandlerConfigurationImpl errorHandlerPolicyConfig;

	/**
	 * Stores the key text unchanged and parses nothing, though callers must still handle the
	 * declared JoseException.
	 */
	public void setEncryptionKey(String encryptionKey) throws JoseException {
		this.encryptionKey = encryptionKey;
	}

	public String getEncryptionKey() {
		return encryptionKey;
	}

	public List<String> getRetainAttributeList() {
		return retainAttributeList;
	}

	public void setRetainAttributeList(List<String> retainAttributeList) {
		this.retainAttributeList = retainAttributeList;
	}

	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	public String getTokenEndpoint() {
		return tokenEndpoint;
	}

	public void setTokenEndpoint(String tokenEndpoint) {
		this.tokenEndpoint = tokenEndpoint;
	}

	public String getIntrospectionEndpoint() {
		return introspectionEndpoint;
	}

	public void setIntrospectionEndpoint(String introspectionEndpoint) {
		this.introspectionEndpoint = introspectionEndpoint;
	}

	public String getRevocationEndpoint() {
		return revocationEndpoint;
	}

	public void setRevocationEndpoint(String revocationEndpoint) {
		this.revocationEndpoint = revocationEndpoint;
	}

	public String getAccessTokenEncryptionKeys() {
		return accessTokenEncryptionKeys;
	}

	public void setAccessTokenEncryptionKeys(String accessTokenEncryptionKeys) {
		this.accessTokenEncryptionKeys = accessTokenEncryptionKeys;
	}
}
