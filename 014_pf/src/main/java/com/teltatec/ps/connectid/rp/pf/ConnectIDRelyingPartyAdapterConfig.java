/*
 * Builds the admin form and the descriptor for the ConnectID adapter, with one field for each
 * setting that configure reads, plus required and integer-range validators. The field labels are
 * the keys configure looks up, so changing a label here needs the same change there. The
 * descriptor also declares the attribute contract returned on success. It is built once in the
 * constructor and handed back by getDescriptor.
 */
package com.teltatec.ps.connectid.rp.pf;

import java.util.HashSet;
import java.util.Set;

import org.sourceid.saml20.adapter.gui.AdapterConfigurationGuiDescriptor;
import org.sourceid.saml20.adapter.gui.CheckBoxFieldDescriptor;
import org.sourceid.saml20.adapter.gui.ClientCertKeypairFieldDescriptor;
import org.sourceid.saml20.adapter.gui.DsigKeypairFieldDescriptor;
import org.sourceid.saml20.adapter.gui.TextAreaFieldDescriptor;
import org.sourceid.saml20.adapter.gui.TextFieldDescriptor;
import org.sourceid.saml20.adapter.gui.validation.impl.IntegerValidator;
import org.sourceid.saml20.adapter.gui.validation.impl.RequiredFieldValidator;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthnAdapterDescriptor;

public class ConnectIDRelyingPartyAdapterConfig {

    private final IdpAuthnAdapterDescriptor descriptor;

    protected ConnectIDRelyingPartyAdapterConfig(ConnectIDRelyingPartyAdapter adapter) {
        
        // ----------------------------------------
        AdapterConfigurationGuiDescriptor guiDescriptor =
                new AdapterConfigurationGuiDescriptor("ConnectID Relying Party Adapter Configuration");
        
        // Mandatory field validator
        RequiredFieldValidator requiredField  = new RequiredFieldValidator();

        // ----------------------------------------
		// Relying party client_id
		TextFieldDescriptor cfgRPClientId = new TextFieldDescriptor("RP Client ID", "Relying party client_id value");
		// A single RequiredFieldValidator instance is shared by all required fields.
		cfgRPClientId.addValidator(requiredField);
		
        // ----------------------------------------
        // ConnectID Endpoints
        TextFieldDescriptor cfgConnectIDParticipantEndpoint = new TextFieldDescriptor("ConnectID Participant Endpoint",
                String.format("ConnectID Participant Endpoint. If not provided, then the adapter will only allow %s request parameter", Constants.PARAM_IDP_DISCOVERY));
        // The participant endpoint is required in this form, so through the form the adapter takes
        // the directory branch of getDiscoveryEndpoint.
        cfgConnectIDParticipantEndpoint.setDefaultValue("https://data.directory.sandbox.connectid.com.au/participants");
		cfgConnectIDParticipantEndpoint.addValidator(requiredField);
		
        // ----------------------------------------
        // ConnectID Request Object 
        TextAreaFieldDescriptor cdrJwtRequestObjectTemplate =
                new TextAreaFieldDescriptor("Request Object Template", "ConnectID Request Object template", 25, 15);
        // processFAPIRequest adds nonce, code_challenge, code_challenge_method and state to this
        // JSON, so the template needs only the static claims.
        cdrJwtRequestObjectTemplate.setDefaultValue("{\n" +
        		" \"response_type\": \"code\",\n" + 
        		"  \"scope\": \"openid\"\n" +
                "}");
        cdrJwtRequestObjectTemplate.addValidator(requiredField);		

        // ----------------------------------------
		// ConnectID Signing Certificate
		DsigKeypairFieldDescriptor signingCertConf = new DsigKeypairFieldDescriptor("ConnectID Signing Certificate",
				"ConnectID Signing Certificate for signing request objects and client assertions.");
		// configure only loads a signing key when this alias is set, which the validator makes
		// sure of.
		signingCertConf.addValidator(requiredField);

        // ----------------------------------------
		// ConnectID Network Certificate
		ClientCertKeypairFieldDescriptor networkCertConf = new ClientCertKeypairFieldDescriptor(
				"ConnectID MTLS Network Certificate", "ConnectID Network Certificate. Required if communicating directly to IDPs.");

        // ----------------------------------------
        // Discovery Endpoint Cache Duration
        TextFieldDescriptor discoveryEndpointCacheSeconds = new TextFieldDescriptor("Cache IDP Discovery Service (seconds)",
                "Refresh IdP discovery service interval seconds.");
        // The default of 600 seconds is the discovery cache lifetime that getDiscoveryEndpoint
        // passes to OIDCHelper.
        discoveryEndpointCacheSeconds.setDefaultValue("600");
        discoveryEndpointCacheSeconds.addValidator(requiredField);
        // Limits the value to 0 through 86400 seconds, which is at most one day.
        discoveryEndpointCacheSeconds.addValidator(new IntegerValidator(0, 86400));
        
        // ----------------------------------------
        // ConnectID Participant refresh field
        TextFieldDescriptor refreshDataHolderIntervalSecs = new TextFieldDescriptor("ConnectID Participant Refresh Seconds",
                "Refresh IdP metadata interval seconds.");
        refreshDataHolderIntervalSecs.setDefaultValue("60");
        refreshDataHolderIntervalSecs.addValidator(requiredField);
        // 0 is allowed here, and configure then skips the periodic participant refresh.
        refreshDataHolderIntervalSecs.addValidator(new IntegerValidator(0, 86400));

        // ----------------------------------------
        // Ignore SSL Errors
        CheckBoxFieldDescriptor cfgIsIgnoreSSL = new CheckBoxFieldDescriptor("Ignore SSL Errors", "Ignore SSL errors (Dev only).");
        cfgIsIgnoreSSL.setDefaultValue(false);
        
        // Add the objects to the GUI
        guiDescriptor.addField(cfgRPClientId);
        guiDescriptor.addField(cdrJwtRequestObjectTemplate);
        guiDescriptor.addField(signingCertConf);
        guiDescriptor.addField(networkCertConf);
        guiDescriptor.addField(cfgConnectIDParticipantEndpoint);
        guiDescriptor.addAdvancedField(discoveryEndpointCacheSeconds);
        guiDescriptor.addAdvancedField(refreshDataHolderIntervalSecs);
        guiDescriptor.addAdvancedField(cfgIsIgnoreSSL);

        // ----------------------------------------
        
        Set<String> contract = new HashSet<>();
        // userKey is added by processCodeExchange; the other names are expected in the map that
        // OIDCHelper returns from the code exchange.
        contract.add("userKey");
        contract.add("access_token");
        contract.add("id_token");
        contract.add("issuer");
        this.descriptor =
                new IdpAuthnAdapterDescriptor(adapter, "ConnectID Relying Party Adapter", contract, true,
                        guiDescriptor, false);
    }

    public IdpAuthnAdapterDescriptor getDescriptor() {
        return this.descriptor;
    }

}
