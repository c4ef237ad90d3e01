/*
 * Adds revocation to tokens handled by one configured bearer access token manager instance.
 * Issuing and validating are handed to the platform's token manager with that instance's id, while
 * revoked token identifiers are stored in the session revocation service and checked during
 * validation. configure must run before the token methods, since each of them reads atmList, which
 * stays null until then. Validation also copies the token's access grant GUID into its attributes
 * under a configurable claim name.
 */
package com.teltatec.ps.cdr.pf.bearertoken;

import com.teltatec.sdk.GuiConfigDescriptor;
import com.teltatec.sdk.PluginDescriptor;
import com.teltatec.sdk.accessgrant.AccessGrant;
import com.teltatec.sdk.oauth20.AccessToken;
import com.teltatec.sdk.oauth20.AccessTokenRevocable;
import com.teltatec.sdk.oauth20.BearerAccessTokenManagementPlugin;
import com.teltatec.sdk.oauth20.IssuedAccessToken;
import com.teltatec.sdk.oauth20.Scope;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.sourceid.oauth20.domain.Client;
import org.sourceid.oauth20.token.AccessTokenWrapper;
import org.sourceid.saml20.adapter.attribute.AttributeValue;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.TextFieldDescriptor;
import org.sourceid.saml20.adapter.gui.validation.impl.RequiredFieldValidator;
import org.sourceid.saml20.domain.BearerAccessTokenMgmtPluginInstance;
import org.sourceid.saml20.domain.mgmt.BearerAccessTokenMgmtPluginManager;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;
import org.sourceid.saml20.service.RevokedSriInfo;
import org.sourceid.saml20.service.SessionRevocationService;
import org.sourceid.saml20.state.StateMgmtFactory;

public class RevocableJwtBearerAccessTokenManagementPlugin implements BearerAccessTokenManagementPlugin, AccessTokenRevocable
{

	private static final String CONFIG_ACCESS_TOKEN_MANAGER = "JWT Access Token Manager";

	private static final Log LOG = LogFactory.getLog(RevocableJwtBearerAccessTokenManagementPlugin.class);

	/**
	 * Obtained once per plugin object; identifiers added here by revokeAccessToken are what
	 * validateAccessToken later looks up.
	 */
	private final SessionRevocationService revocationService = StateMgmtFactory.getSessionRevocationService();

	private PluginDescriptor pluginDescriptor;

	/**
	 * Holds the single configured manager instance id; issuing and the grant-claim lookup use
	 * element 0.
	 */
	private List<String> atmList;

	public RevocableJwtBearerAccessTokenManagementPlugin()
	{
		initDescriptors();
	}

	/**
	 * Checks the token with the manager only and does not consult the revocation list, unlike
	 * validateAccessToken; it returns null when the manager gives back no wrapper or a wrapper
	 * without a token.
	 */
	public AccessToken getAccessToken(String rawAccessToken)
	{
		AccessTokenWrapper accessTokenWrapper = getTokenManager().validateAccessToken(
				atmList, rawAccessToken);
		if (accessTokenWrapper == null || null == accessTokenWrapper.getAccessToken())
		{
			LOG.debug("Token not valid.");
			return null;
		}
		return accessTokenWrapper.getAccessToken();
	}

	@Override
	public boolean revokeAccessToken(String rawAccessToken)
	{
		AccessTokenWrapper accessTokenWrapper = getTokenManager().validateAccessToken(
				atmList, rawAccessToken);
		if (accessTokenWrapper != null && null != accessTokenWrapper.getAccessToken())
		{
			AccessToken accessToken = accessTokenWrapper.getAccessToken();
			String tokenIdentifier = accessToken.getTokenIdentifier();
			// The token is marked revoked by its identifier alone, so later validateAccessToken
			// calls for a token with that identifier return null.
			revocationService.addRevokedSri(tokenIdentifier);
			return true;
		}
		LOG.debug("Token not valid.");
		return false;
	}

	@Override
	public void revokeAllAccessTokens(String accessGrantGuid) {}

	@Override
	public void revokeAllAccessTokensByClient(String clientId) {}

	@Override
	public IssuedAccessToken issueAccessToken(Map<String, AttributeValue> attributes, Scope scope, String clientId, String accessGrantGuid)
	{
		// Resolves the client and grant objects from their ids before delegating issuance to the
		// first configured instance.
		Client client = MgmtFactory.getClientManager().getClient(clientId);
		AccessGrant accessGrant = MgmtFactory.getAccessGrantManager().getByGuid(accessGrantGuid);
		return getTokenManager().issueAccessToken(atmList.get(0), attributes, scope, client, accessGrant);
	}

	@Override
	public AccessToken validateAccessToken(String rawAccessToken)
	{
		AccessTokenWrapper accessTokenWrapper = getTokenManager().validateAccessToken(
				atmList, rawAccessToken);
		if (accessTokenWrapper == null || null == accessTokenWrapper.getAccessToken())
		{
			LOG.debug("Token not valid.");
			return null;
		}
		AccessToken accessToken = accessTokenWrapper.getAccessToken();
		String tokenIdentifier = accessToken.getTokenIdentifier();
		// A token without a usable identifier cannot be looked up as revoked, so it is accepted as
		// the manager validated it.
		if (tokenIdentifier == null || tokenIdentifier.trim().equals(""))
		{
			LOG.debug("Token does not contain identifier. Not validating revocation status.");
			return accessToken;
		}
		RevokedSriInfo revokedIdentifier = revocationService.getRevokedSriInfo(tokenIdentifier);
		if (revokedIdentifier != null)
		{
			LOG.debug("Token is revoked.");
			return null;
		}
		// For example, a token with grant GUID g1 and the claim-name field left blank comes back
		// as a new token with an extra attribute guid = g1.
		if (accessToken.getAccessGrantGuid() != null)
		{
			BearerAccessTokenMgmtPluginInstance instance = (BearerAccessTokenMgmtPluginInstance)getTokenManager().getInstance(atmList.get(0));
			// The claim name is read from the wrapped manager instance's own configuration, not
			// from this plugin's.
			String guidClaim = instance.getConfiguration().getFieldValue("Access Grant GUID Claim Name");
			if (StringUtils.isEmpty(guidClaim))
				guidClaim = "guid";
			Map<String, AttributeValue> newAttrMap = new HashMap<String, AttributeValue>();
			// Copying into a fresh map leaves the original token's attributes unchanged; if an
			// attribute already has the claim name, the next put overwrites it with the grant
			// GUID.
			for (String key : accessToken.getAttributes().keySet()) newAttrMap.put(key, accessToken.getAttributes().get(key));
			AttributeValue consentValue = new AttributeValue(accessToken.getAccessGrantGuid());
			newAttrMap.put(guidClaim, consentValue);
			return new AccessToken(accessToken.getExpiresAt(), Collections.unmodifiableMap(newAttrMap), accessToken.getScope(), accessToken.getClientId(), accessToken.getAccessGrantGuid());
		}
		return accessToken;
	}

	/**
	 * Builds the admin form with one required text field naming the manager instance that this
	 * plugin wraps.
	 */
	private void initDescriptors()
	{
		GuiConfigDescriptor guiDescriptor = new GuiConfigDescriptor(
				"Revocable JWT Bearer Plugin.");
		TextFieldDescriptor accessTokenManagerField = new TextFieldDescriptor(
				CONFIG_ACCESS_TOKEN_MANAGER,
				"JWT Access Token Manager instance to add revocation to.");
		accessTokenManagerField.addValidator(new RequiredFieldValidator());
		guiDescriptor.addField(accessTokenManagerField);
		pluginDescriptor = new PluginDescriptor("Revocable JSON Web Tokens", this,
				guiDescriptor, "1.0");
		Map<String, Object> metadata = new HashMap<String, Object>();
		metadata.put("EarlyCreateAndConfigure", false);
		pluginDescriptor.setMetadata(metadata);
	}

	@Override
	public void configure(Configuration configuration)
	{
		// Replaces any previous list with an immutable one-element list, so reconfiguring switches
		// the wrapped instance as a whole.
		atmList = Collections.singletonList(configuration
				.getFieldValue(CONFIG_ACCESS_TOKEN_MANAGER));
	}

	@Override
	public PluginDescriptor getPluginDescriptor()
	{
		return pluginDescriptor;
	}
	
	/**
	 * Fetched from MgmtFactory on every call rather than kept in a field.
	 */
	private BearerAccessTokenMgmtPluginManager getTokenManager() {
		return MgmtFactory.getBearerAccessTokenMgmtPluginMgr();
	}

}
