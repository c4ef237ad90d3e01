/*
 * Serializable record of one data holder brand. The brand id, issuer, local base URL and sector
 * are fixed at construction. Discovery endpoints, supported-value lists, flags, display names and
 * status text are filled in afterwards through setters. Identity is the brand id alone: equals and
 * hashCode look only at it, so two holders with the same brand but different issuers count as one
 * in sets and maps. Arrays and JSON objects are held by reference without copying. The three raw
 * JSON documents are transient.
 */
package com.teltatec.ps.cdr.data.in.pf.model;

import java.io.Serializable;
import java.util.Objects;

import org.json.JSONObject;

public class DataHolder implements Serializable {

	private static final long serialVersionUID = 2370821819096702705L;

	/**
	 * Fixed at construction like brand id, local base URL and sector; the remaining String fields
	 * start null and are filled by setters.
	 */
	private final String issuer;

	private String clientId;

	private final String localBaseUrl;

	/**
	 * Not final because the five-argument constructor leaves it null; setLegalEntityId can supply
	 * it later.
	 */
	private String legalEntityId;

	private final String sector;

	/**
	 * The only equality key: equals and hashCode read nothing else. equals calls brandId.equals,
	 * so comparing a holder whose brand id is null throws NullPointerException, while hashCode
	 * returns 0 for it.
	 */
	private final String brandId;

	private String legalEntityName;

	private String discoveryIssuer;

	private String publicBaseUri;

	private String logoUri;

	private String authorizationEndpoint;

	private String tokenEndpoint;

	private String revocationEndpoint;

	private String userinfoEndpoint;

	private String introspectionEndpoint;

	private String jwksEndpoint;

	private String pushedAuthorizationRequestEndpoint;

	private String cdrArrangementEndpoint;

	private String registrationEndpoint;

	/**
	 * The field name is singular, but the accessors are getResponseModesSupported and
	 * setResponseModesSupported.
	 */
	private String[] responseModeSupported;

	private String[] scopesSupported;

	private String[] grantTypesSupported;

	private String[] acrValuesSupported;

	private String[] idTokenSigningAlgSupported;

	private String[] tokenEndpointAuthMethodsSupported;

	private String[] tokenEndpointSigningAlgsSupported;

	private String[] requestObjectSigningAlgValuesSupported;

	private String[] idTokenEncryptionAlgValuesSupported;

	private String[] idTokenEncryptionEncValuesSupported;

	/**
	 * The three flags default to false until their setters run, so a holder that was never updated
	 * reads as inactive and as supporting neither parameter.
	 */
	private boolean claimsParameterSupported;

	private boolean requestParameterSupported;

	private boolean active;

	/**
	 * Brand name, legal entity name and the two logo URIs are display values that this class
	 * neither checks nor defaults.
	 */
	private String brandName;

	private String legalEntityLogoUri;
	
	/**
	 * The three JSON objects are stored by reference; later edits to a passed object show through
	 * the getter. JSONObject is not serializable, so they are left out when the holder is serialized.
	 */
	private transient JSONObject openIdConfig;
	
	private transient JSONObject brandsEndpointResponse;
	
	private transient JSONObject dcrStatus;
	
	/**
	 * The status and warning text are only stored here; nothing in this class writes them
	 * anywhere.
	 */
	private String statusToLog;

	private String warningToLog;
	
	/**
	 * The arguments come brand id first, then issuer, client id, local base URL, legal entity id
	 * and sector; every other field stays null or false.
	 */
	public DataHolder(final String brandId, final String issuer, final String clientId, final String localBaseUrl, final String legalEntityId, final String sector) {
		this.issuer = issuer;
		this.clientId = clientId;
		this.localBaseUrl = localBaseUrl;
		this.legalEntityId = legalEntityId;
		this.sector = sector;
		this.brandId = brandId;
	}
	
	/**
	 * Same as the six-argument form but without the legal entity id, which stays null until
	 * setLegalEntityId runs.
	 */
	public DataHolder(final String brandId, final String issuer, final String clientId, final String localBaseUrl, final String sector) {
		this.issuer = issuer;
		this.clientId = clientId;
		this.localBaseUrl = localBaseUrl;
		this.sector = sector;
		this.brandId = brandId;
	}
	
	public String getBrandId() {
		return brandId;
	}

	public String getAuthorizationEndpoint() {
		return authorizationEndpoint;
	}

	public void setAuthorizationEndpoint(String authorizationEndpoint) {
		this.authorizationEndpoint = authorizationEndpoint;
	}

	public String getTokenEndpoint() {
		return tokenEndpoint;
	}

	public void setTokenEndpoint(String tokenEndpoint) {
		this.tokenEndpoint = tokenEndpoint;
	}

	public String getRevocationEndpoint() {
		return revocationEndpoint;
	}

	public void setRevocationEndpoint(String revocationEndpoint) {
		this.revocationEndpoint = revocationEndpoint;
	}

	public String getUserinfoEndpoint() {
		return userinfoEndpoint;
	}

	public void setUserinfoEndpoint(String userinfoEndpoint) {
		this.userinfoEndpoint = userinfoEndpoint;
	}

	public String getIntrospectionEndpoint() {
		return introspectionEndpoint;
	}

	public void setIntrospectionEndpoint(String introspectionEndpoint) {
		this.introspectionEndpoint = introspectionEndpoint;
	}

	public String getJwksEndpoint() {
		return jwksEndpoint;
	}

	public void setJwksEndpoint(String jwksEndpoint) {
		this.jwksEndpoint = jwksEndpoint;
	}

	public String getPushedAuthorizationRequestEndpoint() {
		return pushedAuthorizationRequestEndpoint;
	}

	public void setPushedAuthorizationRequestEndpoint(String pushedAuthorizationRequestEndpoint) {
		this.pushedAuthorizationRequestEndpoint = pushedAuthorizationRequestEndpoint;
	}

	public String getCdrArrangementEndpoint() {
		return cdrArrangementEndpoint;
	}

	public void setCdrArrangementEndpoint(String cdrArrangementEndpoint) {
		this.cdrArrangementEndpoint = cdrArrangementEndpoint;
	}

	public String getRegistrationEndpoint() {
		return registrationEndpoint;
	}

	public void setRegistrationEndpoint(String registrationEndpoint) {
		this.registrationEndpoint = registrationEndpoint;
	}

	/**
	 * The array getters return the stored array itself, so a caller that edits its elements
	 * changes this holder as well.
	 */
	public String[] getScopesSupported() {
		return scopesSupported;
	}

	/**
	 * The varargs setters store the array they receive without copying. Called with separate
	 * values, they get a fresh array. Called with no values, they store an empty array rather than
	 * null. Called with an existing array, they keep that same array, so later edits by the caller
	 * show through.
	 */
	public void setScopesSupported(String... scopesSupported) {
		this.scopesSupported = scopesSupported;
	}

	public String[] getGrantTypesSupported() {
		return grantTypesSupported;
	}

	public void setGrantTypesSupported(String... grantTypesSupported) {
		this.grantTypesSupported = grantTypesSupported;
	}

	public String[] getAcrValuesSupported() {
		return acrValuesSupported;
	}

	public void setAcrValuesSupported(String... acrValuesSupported) {
		this.acrValuesSupported = acrValuesSupported;
	}

	public String[] getIdTokenSigningAlgSupported() {
		return idTokenSigningAlgSupported;
	}

	public void setIdTokenSigningAlgSupported(String... idTokenSigningAlgSupported) {
		this.idTokenSigningAlgSupported = idTokenSigningAlgSupported;
	}

	public String[] getTokenEndpointAuthMethodsSupported() {
		return tokenEndpointAuthMethodsSupported;
	}

	public void setTokenEndpointAuthMethodsSupported(String... tokenEndpointAuthMethodsSupported) {
		this.tokenEndpointAuthMethodsSupported = tokenEndpointAuthMethodsSupported;
	}

	public String[] getTokenEndpointSigningAlgsSupported() {
		return tokenEndpointSigningAlgsSupported;
	}

	public void setTokenEndpointSigningAlgsSupported(String... tokenEndpointSigningAlgsSupported) {
		this.tokenEndpointSigningAlgsSupported = tokenEndpointSigningAlgsSupported;
	}

	public String[] getRequestObjectSigningAlgValuesSupported() {
		return requestObjectSigningAlgValuesSupported;
	}

	public void setRequestObjectSigningAlgValuesSupported(String... requestObjectSigningAlgValuesSupported) {
		this.requestObjectSigningAlgValuesSupported = requestObjectSigningAlgValuesSupported;
	}

	public String[] getIdTokenEncryptionAlgValuesSupported() {
		return idTokenEncryptionAlgValuesSupported;
	}

	public void setIdTokenEncryptionAlgValuesSupported(String... idTokenEncryptionAlgValuesSupported) {
		this.idTokenEncryptionAlgValuesSupported = idTokenEncryptionAlgValuesSupported;
	}

	public String[] getIdTokenEncryptionEncValuesSupported() {
		return idTokenEncryptionEncValuesSupported;
	}

	public void setIdTokenEncryptionEncValuesSupported(String... idTokenEncryptionEncValuesSupported) {
		this.idTokenEncryptionEncValuesSupported = idTokenEncryptionEncValuesSupported;
	}

	public boolean isClaimsParameterSupported() {
		return claimsParameterSupported;
	}

	public void setClaimsParameterSupported(boolean isClaimsParameterSupported) {
		this.claimsParameterSupported = isClaimsParameterSupported;
	}

	public boolean isRequestParameterSupported() {
		return requestParameterSupported;
	}

	public void setRequestParameterSupported(boolean isRequestParameterSupported) {
		this.requestParameterSupported = isRequestParameterSupported;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean isActive) {
		this.active = isActive;
	}

	public String getClientId() {
		return this.clientId;
	}
	
	/**
	 * Unlike the issuer, the client id is mutable, so it can be set or replaced after
	 * construction.
	 */
	public void setClientId(final String clientId) {
		this.clientId = clientId;
	}
	
	public String getIssuer() {
		return this.issuer;
	}

	public String getLocalBaseUrl() {
		return localBaseUrl;
	}

	public String getLegalEntityId() {
		return legalEntityId;
	}
	
	public String getSector() {
		return sector;
	}

	public String getLogoUri() {
		return logoUri;
	}

	public void setLogoUri(String logoUri) {
		this.logoUri = logoUri;
	}

	public String getLegalEntityName() {
		return this.legalEntityName;
	}

	public void setLegalEntityName(final String legalEntityName) {
		this.legalEntityName = legalEntityName;
	}

	public String getPublicBaseUri() {
		return publicBaseUri;
	}

	public void setPublicBaseUri(String publicBaseUri) {
		this.publicBaseUri = publicBaseUri;
	}

	public void setResponseModesSupported(String... responseModeSupported) {
		this.responseModeSupported = responseModeSupported;
	}

	public String[] getResponseModesSupported() {
		return responseModeSupported;
	}

	public String getLegalEntityLogoUri() {
		return legalEntityLogoUri;
	}

	public void setLegalEntityLogoUri(String legalEntityLogoUri) {
		this.legalEntityLogoUri = legalEntityLogoUri;
	}

	public String getBrandName() {
		return brandName;
	}

	public void setBrandName(String brandName) {
		this.brandName = brandName;
	}
	
	public JSONObject getOpenIdConfig() {
		return this.openIdConfig;
	}
	
	/**
	 * Each call replaces the stored reference, and passing null clears it.
	 */
	public void setOpenIdConfig(JSONObject openIdConfig) {
		this.openIdConfig = openIdConfig;
	}
	
	public JSONObject getBrandsEndpointResponse() {
		return this.brandsEndpointResponse;
	}
	
	public void setBrandsEndpointResponse(JSONObject brandsEndpointResponse) {
		this.brandsEndpointResponse = brandsEndpointResponse;
	}
	
	public JSONObject getDcrStatus() {
		return this.dcrStatus;
	}
	
	public void setDcrStatus(JSONObject dcrStatus) {
		this.dcrStatus = dcrStatus;
	}
	
	public String getStatusToLog() {
		return statusToLog;
	}

	public void setStatusToLog(String statusToLog) {
		this.statusToLog = statusToLog;
	}
	
	public void setLegalEntityId(String legalEntityId) {
		this.legalEntityId = legalEntityId;
	}

	public void setWarningToLog(String warning) {
		this.warningToLog = warning;
	}

	public String getWarningToLog() {
		return warningToLog;
	}

	@Override
	public boolean equals(Object o) {
		// The instanceof check rejects null and unrelated types but accepts subclasses of
		// DataHolder.
		if (!(o instanceof DataHolder))
			return false;
		DataHolder c = (DataHolder) o;
		// Only brand ids are compared. For example, holders with brand id b1 but issuers x and y
		// are equal, so a HashSet keeps whichever was added first.
		return this.brandId.equals(c.getBrandId());
	}

	@Override
	public int hashCode() {
		// This agrees with equals because both use only brandId; Objects.hashCode yields 0 for a
		// null brand id.
		return Objects.hashCode(this.brandId);
	}

	/**
	 * The discovery issuer is held apart from the constructor issuer; this class never compares
	 * the two or keeps them aligned.
	 */
	public String getDiscoveryIssuer() {
		return discoveryIssuer;
	}

	public void setDiscoveryIssuer(String discoveryIssuer) {
		this.discoveryIssuer = discoveryIssuer;
	}
}
