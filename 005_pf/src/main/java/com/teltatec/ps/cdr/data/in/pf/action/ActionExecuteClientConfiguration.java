/*
 * Runs dynamic client registration with data holders from an admin action and saves the outcome to
 * data-holder-config.json. actionInvoked first copies form fields into instance fields;
 * configureCDRRegister and configureClientConfiguration then build a base JSON from those fields,
 * so they must run after the copy. Each enabled row of the Data Holder List becomes a DataHolder
 * whose client id is looked up over SCIM, and the list is handed to DCRConfigGenerator.performDCR.
 * Per-holder results are joined into the returned message, successes are kept in
 * dataHoldersByIssuer, and every result is written to the file. Handled failures come back as text
 * results, not exceptions.
 */
package com.teltatec.ps.cdr.data.in.pf.action;

import com.teltatec.access.JwksEndpointKeyAccessor;
import com.teltatec.access.KeyAccessor;
import com.teltatec.ps.cdr.data.in.pf.model.DataHolder;
import com.teltatec.ps.cdr.data.in.pf.utils.DCRConfigException;
import com.teltatec.ps.cdr.data.in.pf.utils.DCRConfigGenerator;
import com.teltatec.ps.cdr.data.in.pf.utils.DCRLogException;
import com.teltatec.ps.cdr.data.in.pf.utils.SCIMHelper;
import com.teltatec.ps.cdr.data.in.pf.utils.SimpleFileUtil;
import com.teltatec.ps.cdr.data.in.pf.utils.http.KeyStoreCreatorUtil;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500PrivateCredential;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.conf.Row;
import org.sourceid.saml20.adapter.conf.Table;
import org.sourceid.saml20.adapter.gui.ActionDescriptor;

public class ActionExecuteClientConfiguration implements ActionDescriptor.Action {

    private static final Log LOGGER = LogFactory.getLog(ActionExecuteClientConfiguration.class);

    private static final long serialVersionUID = 1L;

    /**
     * Filled only with holders whose status starts with SUCCESS, keyed by issuer. The shown code
     * never clears it, so entries from earlier invocations of the same instance remain.
     */
    private final Map<String, DataHolder> dataHoldersByIssuer;
    // CDR Register URL's
    private String cdrRegisterBaseUrl = "https://mockregister.data-holder.local";
    /**
     * Both URL defaults are overwritten on every actionInvoked call: by the form value, or for the
     * MTLS URL by the TLS value when the MTLS field is empty.
     */
    private String cdrRegisterBaseUrlMtls = "https://mockregister.data-holder.local";
    // Optional local override for the MTLS register base URL
    private String cdrRegisterBaseUrlMtlsLocalOverride;

    /**
     * The context paths and the brand and software ids feed the cdr-register-configuration JSON.
     * brandId and softwareId are also used in each SCIM lookup.
     */
    private String cdrRegisterSSAContextPath = "";
    private String cdrRegisterIDPContextPath = "";
    private String brandId;
    private String softwareId;
    private String redirectUri;
    private boolean isIgnoreSSL;
    private String preferredIdTokenEncryptedResponseAlg;
    private String preferredIdTokenEncryptedResponseEnc;
    private String preferredAuthorizationEncryptedResponseAlg;
    private String preferredAuthorizationEncryptedResponseEnc;

    public ActionExecuteClientConfiguration() {
        dataHoldersByIssuer = new HashMap<>();
    }

    @Override
    public String actionInvoked(Configuration configuration) {
        //Isolate configuration pertaining to client registration.

        preferredAuthorizationEncryptedResponseEnc = configuration.getFieldValue("Preferred Authorization Encrypted Response Enc");
        preferredAuthorizationEncryptedResponseAlg = configuration.getFieldValue("Preferred Authorization Encrypted Alg");
        preferredIdTokenEncryptedResponseAlg = configuration.getFieldValue("Preferred Id Token Encrypted Response Alg");
        preferredIdTokenEncryptedResponseEnc = configuration.getFieldValue("Preferred Id Token Encrypted Response Enc");
        this.isIgnoreSSL = configuration.getBooleanFieldValue("Ignore SSL Errors");

        String cdrDRIssuer = configuration.getFieldValue("Data Recipient Issuer");

        this.cdrRegisterBaseUrl = configuration.getFieldValue("CDR Register Base URL");
        this.cdrRegisterBaseUrlMtls = configuration.getFieldValue("CDR Register Base URL (MTLS)");
        this.cdrRegisterBaseUrlMtlsLocalOverride = configuration.getFieldValue("CDR Register Base URL (MTLS) Local Override");
        // An empty or missing MTLS URL falls back to the TLS register URL. When the TLS field is
        // set, cdr-register-baseurl-mtls therefore always gets a value.
        if (null == this.cdrRegisterBaseUrlMtls || this.cdrRegisterBaseUrlMtls.isEmpty()) {
            LOGGER.warn("CDR Register MTLS endpoint not configured. Using TLS endpoint.");
            this.cdrRegisterBaseUrlMtls = configuration.getFieldValue("CDR Register Base URL");
        }

        this.cdrRegisterSSAContextPath = configuration.getFieldValue("CDR Register SSA Retrieval Context Path");
        this.cdrRegisterIDPContextPath = configuration.getFieldValue("CDR Register IDP Context Path");
        this.brandId = configuration.getFieldValue("CDR Brand ID");
        this.softwareId = configuration.getFieldValue("CDR Software ID");
        this.redirectUri = configuration.getFieldValue("Override redirect uri");
        // With no override, the redirect is built from the recipient issuer: an issuer X becomes X
        // followed by /ext/cdr/data-in/callback. This single URI becomes redirect_uris.
        if (this.redirectUri == null || this.redirectUri.isEmpty()) {
            this.redirectUri = cdrDRIssuer + "/ext/cdr/data-in/callback";
        }

        String clientCertificateAlias = configuration.getFieldValue("CDR MTLS Network Certificate");
        KeyStore masslNetworkKeystore = null;
        // With no alias selected, the keystore stays null and the generator receives null. With an
        // alias, the key pair is wrapped into a KeyStore, and any conversion failure ends the
        // action with the error text.
        if (!StringUtils.isEmpty(clientCertificateAlias)) {
            KeyAccessor keyAccessor = new KeyAccessor();
            X500PrivateCredential masslPrivateCredential = keyAccessor.getClientSslKeypair(clientCertificateAlias);
            try {
                masslNetworkKeystore = KeyStoreCreatorUtil.getKeystoreFromX500(masslPrivateCredential);
            } catch (IOException | CertificateException | NoSuchAlgorithmException | KeyStoreException e) {
                String msg = "Could not transform network MTLS certificate into a Keystore object";
                LOGGER.fatal(msg, e);
                return msg + ", " + e.getMessage();
            }
        }

        // Both builders read instance fields set above, so they must run after the field copies. A
        // JSONException from either stops the action before any register call.
        JSONObject baseConfig = new JSONObject();
        try {
            configureCDRRegister(baseConfig);
        } catch (JSONException e) {
            LOGGER.error("Dynamic client registration was not attempted. Issue building out the register configuration. " + e.getMessage(), e);
            return "Dynamic client registration was not attempted. Issue building out the register configuration.";
        }

        try {
            configureClientConfiguration(baseConfig);
        } catch (JSONException e) {
            LOGGER.error("Dynamic client registration was not attempted. Issue building out the default client configuration. " + e.getMessage(), e);
            return "Dynamic client registration was not attempted. Issue building out the default client configuration.";
        }

        boolean isEnableJARM = configuration.getBooleanFieldValue("ENABLE JARM");

        // The form field is a bypass switch, so its negation is the validate flag: a ticked box
        // means no local SSA check.
        boolean isValidateSoftwareStatement = !configuration.getBooleanFieldValue("Bypass Local SSA Validation");
        String ssaXVHeaderValue = configuration.getFieldValue("SSA Endpoint X-V Header Value");
        String brandsXVHeaderValue = configuration.getFieldValue("Brands Endpoint X-V Header Value");
        String cfgRegisterReadScope = configuration.getFieldValue("CDR Register Scope");
        int brandsPageSize = configuration.getIntFieldValue("Brands page-size parameter");

        JwksEndpointKeyAccessor jwksKeyAccessor = JwksEndpointKeyAccessor.newInstance();
        // The key and its key id come from two separate calls for the current PS256 RSA key. Both
        // are handed to the generator for signing.
        PrivateKey signingPrivateKey = jwksKeyAccessor.getCurrentRsaKey("PS256").getPrivateKey();
        String signingKid = jwksKeyAccessor.getCurrentRsaKey("PS256").getKeyId();

        DCRConfigGenerator dynamicClientRegistrationConfigGenerator;
        try {
            // The returned message reports a constructor failure as a problem fetching the
            // register's OpenID configuration. Such a failure ends the action before any data
            // holder row is read.
            dynamicClientRegistrationConfigGenerator = new DCRConfigGenerator(
                    isValidateSoftwareStatement,
                    isIgnoreSSL,
                    baseConfig,
                    masslNetworkKeystore,
                    "changeit",
                    signingPrivateKey,
                    signingKid,
                    cfgRegisterReadScope,
                    ssaXVHeaderValue,
                    brandsXVHeaderValue,
                    isEnableJARM,
                    brandsPageSize);
        } catch (DCRConfigException e) {
            LOGGER.error("Error building config generator - " + e.getMessage(), e);
            return "Issue retrieving OpenID configuration from the CDR register. The DCR process has been stopped.";
        }

        Table dataHolderTable = configuration.getTable("Data Holder List");
        List<Row> dataHolderTableRows = dataHolderTable.getRows();

        List<DataHolder> dataHoldersToRegisterWith;
        try {
            // SCIM lookups happen here, one per enabled row. An exception from any single row
            // aborts the whole action, so no holder is registered.
            dataHoldersToRegisterWith = getDataHoldersToRegisterWith(dataHolderTableRows, configuration);
        } catch (JSONException e) {
            LOGGER.error("Error retrieving data holders to register with", e);
            return "Error retrieving data holders to register with. The DCR process has been stopped.";
        } catch (HttpException e) {
            LOGGER.error("Unexpected response when searching for client ids in PingDirectory", e);
            return "Unexpected response when searching for client ids in PingDirectory. The DCR process has been stopped.";
        } catch (DCRLogException e) {
            LOGGER.error(e.getMessage());
            return e.getMessage();
        }

        StringBuilder finalMessage = new StringBuilder(2048);
        JSONObject dhDataToWriteToFile = new JSONObject();
        // With no enabled rows, nothing is registered or written and the result is an empty
        // string.
        if (!dataHoldersToRegisterWith.isEmpty()) {
            Map<String, DataHolder> dhRegistrationAttemptStatus = dynamicClientRegistrationConfigGenerator.performDCR(dataHoldersToRegisterWith);
            // A null map stands for a failed brands endpoint call, and the file is left untouched.
            if (dhRegistrationAttemptStatus == null) {
                return "Error calling the CDR register's data holder brands endpoint. The DCR process has been stopped.";
            }
            JSONArray dataHolders = new JSONArray();

            try {
                // The array is attached before it is filled. Entries added later in the loop still
                // appear, because the object holds the same array instance.
                dhDataToWriteToFile.put("data_holders", dataHolders);
            } catch (JSONException e) {
                LOGGER.error("Error building JSON Object to write to file.", e);
            }

            // The loop variable brandId shadows the field of the same name and is the map key
            // here. Each entry adds a newline and then its status, so the message starts with a
            // newline, and two holders give two status lines.
            for (String brandId : dhRegistrationAttemptStatus.keySet()) {
                DataHolder dataHolder = dhRegistrationAttemptStatus.get(brandId);
                // Only statuses beginning with SUCCESS are indexed by issuer. Failed holders still
                // get a message line and a file entry.
                if (dataHolder.getStatusToLog().startsWith("SUCCESS")) {
                    dataHoldersByIssuer.put(dataHolder.getIssuer(), dataHolder);
                }

                finalMessage.append('\n').append(dataHolder.getStatusToLog());
                if (dataHolder.getWarningToLog() != null) {
                    finalMessage.append('\n').append(dataHolder.getWarningToLog());
                }

                JSONObject dhJSON = new JSONObject();
                // If any put fails, the holder's object keeps the keys already set and is still
                // appended below, with a note added to the message.
                try {
                    dhJSON.put("openid-configuration", dataHolder.getOpenIdConfig());
                    dhJSON.put("cdr-register-brand", dataHolder.getBrandsEndpointResponse());
                    dhJSON.put("registration-status", dataHolder.getDcrStatus());
                    dhJSON.put("legal_entity_id", dataHolder.getLegalEntityId());
                    dhJSON.put("sector", dataHolder.getSector());
                    dhJSON.put("client_id", dataHolder.getClientId());
                    dhJSON.put("iss", dataHolder.getIssuer());
                    dhJSON.put("base_uri_override", dataHolder.getLocalBaseUrl());
                    // base-config is set on the outer object on each pass, so the file holds it
                    // once, and only when the status map has at least one entry.
                    dhDataToWriteToFile.put("base-config", baseConfig);
                } catch (JSONException e) {
                    LOGGER.error("Error creating the JSON Object to store in data-holder-config.json.");
                    LOGGER.error(e.getMessage());
                    finalMessage.append("\nIssue writing data-holder-config.json");
                }
                dataHolders.put(dhJSON);
            }

            // The whole file is rewritten from this run's holders. A write error is only noted in
            // the message and leaves the other results unchanged.
            String configFile = SimpleFileUtil.getDataHolderConfigFileNameWithPath("data-holder-config.json");
            try {
                SimpleFileUtil.writeFile(new File(configFile), dhDataToWriteToFile.toString().getBytes());
            } catch (IOException e) {
                LOGGER.error("Unable to write: ");
                finalMessage.append("\nIssue writing data-holder-config.json");
            }
        }
        return finalMessage.toString();
    }

    /**
     * Rows with Enable For DCR unticked are skipped before any SCIM call. The client id is null
     * when SCIM has no entry or no client_id, and the holder is still added with that null.
     */
    private List<DataHolder> getDataHoldersToRegisterWith(List<Row> dataHolderTableRows, Configuration configuration) throws DCRLogException, HttpException, JSONException {
        List<DataHolder> dataHoldersToRegisterWithList = new ArrayList<>();
        for (Row dataHolder : dataHolderTableRows) {
            String dhBrandId = dataHolder.getFieldValue("Brand ID");

            boolean enabled = dataHolder.getBooleanFieldValue("Enable For DCR");
            if (!enabled) {
                LOGGER.debug(String.format("Data holder %s is not enabled for DCR. %s has been skipped.", dhBrandId, dhBrandId));
                continue;
            }

            String issuer = dataHolder.getFieldValue("Issuer");
            String baseUriOverride = dataHolder.getFieldValue("Local Base URL");
            String legalEntityId = dataHolder.getFieldValue("Legal Entity ID");
            String sector = dataHolder.getFieldValue("Sector");
            String clientId = getDataHolderFromSCIM(issuer, configuration);

            DataHolder dHolder = new DataHolder(dhBrandId, issuer, clientId, baseUriOverride, legalEntityId, sector);
            dataHoldersToRegisterWithList.add(dHolder);
        }
        return dataHoldersToRegisterWithList;
    }

    /**
     * A fresh access token is requested on every call, so each enabled row costs a token request
     * plus a search. The method relies on brandId, softwareId and isIgnoreSSL having been set by
     * actionInvoked. The search URL is the base URL and the endpoint joined with no separator
     * added.
     */
    private String getDataHolderFromSCIM(String issuer, Configuration configuration) throws DCRLogException, HttpException, JSONException {
        String scimATM = configuration.getFieldValue("SCIM Storage Access Token Issuer");
        String scimScope = configuration.getFieldValue("SCIM Storage Access Token Admin Scope");
        String scimBaseURL = configuration.getFieldValue("SCIMv2 Base URL");
        String scimDataHolderEndpoint = configuration.getFieldValue("SCIMv2 DataHolder Endpoint");

        String accessToken = SCIMHelper.getAccessToken(brandId, scimATM, scimScope);
        JSONObject scimDataHolderObject = SCIMHelper.getDataHolderClientId(issuer, scimBaseURL + scimDataHolderEndpoint, accessToken, softwareId, isIgnoreSSL);

        if (scimDataHolderObject == null) {
            LOGGER.warn(String.format("SCIM search for data holder %s returned null.", issuer));
            return null;
        }

        // has is checked first because getString throws JSONException for a missing key, which
        // would abort the whole action. An empty value is treated like a missing one.
        if (scimDataHolderObject.has("client_id")) {
            String clientId = scimDataHolderObject.getString("client_id");
            if (!StringUtils.isEmpty(clientId)) {
                return clientId;
            }
        }

        LOGGER.error(String.format("SCIM search for data holder %s provided no client_id value.", issuer));
        return null;
    }

    /**
     * The generator receives this register block inside baseConfig, and it is also saved to the
     * file as part of base-config.
     */
    private void configureCDRRegister(JSONObject base) throws JSONException {
        JSONObject registerConfiguration = new JSONObject();
        registerConfiguration.put("cdr-register-baseurl", this.cdrRegisterBaseUrl);
        registerConfiguration.put("cdr-register-baseurl-mtls", this.cdrRegisterBaseUrlMtls);
        registerConfiguration.put("cdr-idp-context-path", this.cdrRegisterIDPContextPath);
        registerConfiguration.put("cdr-ssa-context-path", this.cdrRegisterSSAContextPath);
        registerConfiguration.put("cdr-register-baseurl-local-override", this.cdrRegisterBaseUrlMtlsLocalOverride);
        registerConfiguration.put("brand_id", this.brandId);
        registerConfiguration.put("software_id", this.softwareId);
        base.put("cdr-register-configuration", registerConfiguration);
    }

    /**
     * The encryption preferences come from the form, while every signing algorithm is fixed to
     * PS256 and client authentication to private_key_jwt. The redirect list holds only the one
     * redirect URI resolved in actionInvoked.
     */
    private void configureClientConfiguration(JSONObject base) throws JSONException {
        JSONObject clientConfiguration = new JSONObject();
        clientConfiguration.put("preferred_id_token_encrypted_response_alg", this.preferredIdTokenEncryptedResponseAlg);
        clientConfiguration.put("preferred_id_token_encrypted_response_enc", this.preferredIdTokenEncryptedResponseEnc);
        clientConfiguration.put("id_token_signed_response_alg", "PS256");
        clientConfiguration.put("preferred_authorization_encrypted_response_alg", this.preferredAuthorizationEncryptedResponseAlg);
        clientConfiguration.put("preferred_authorization_encrypted_response_enc", this.preferredAuthorizationEncryptedResponseEnc);
        clientConfiguration.put("authorization_signed_response_alg", "PS256");
        clientConfiguration.put("token_endpoint_auth_signing_alg", "PS256");
        clientConfiguration.put("request_object_signing_alg", "PS256");
        clientConfiguration.put("token_endpoint_auth_method", "private_key_jwt");
        JSONArray redirectUris = new JSONArray();
        redirectUris.put(this.redirectUri);
        clientConfiguration.put("redirect_uris", redirectUris);
        JSONArray grantTypes = new JSONArray();
        grantTypes.put("authorization_code");
        grantTypes.put("client_credentials");
        grantTypes.put("refresh_token");
        clientConfiguration.put("grant_types", grantTypes);
        JSONArray responseTypes = new JSONArray();
        responseTypes.put("code");
        responseTypes.put("code id_token");
        clientConfiguration.put("response_types", responseTypes);
        base.put("client-configuration", clientConfiguration);
    }
}
