package com.teltatec.ps.cdr.data.in.pf.action;

import com.teltatec.ps.cdr.data.in.pf.model.DataHolder;
import com.teltatec.ps.cdr.data.in.pf.utils.DCRConfigUtils;
import com.teltatec.ps.cdr.data.in.pf.utils.DCRLogException;
import com.teltatec.ps.cdr.data.in.pf.utils.SCIMHelper;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.conf.Row;
import org.sourceid.saml20.adapter.conf.Table;
import org.sourceid.saml20.adapter.gui.ActionDescriptor;

/**
 * This class is the Action class for the process of storing OIDC configurations
 * associated with a Consumer Data Standard Software Product to a SCIM
 * database.
 *<ol>
 * <li>Download the DCR client configuration from the plugin settings</li>
 * <li>Store the software in the SCIM database</li>
 * <li>Store the data holders in the SCIM database</li>
 *</ol>
 */
@SuppressWarnings({"java:S1874", "deprecation", "java:S1123"})
public class ActionSCIMConfigurationStorage implements ActionDescriptor.Action {

    private static final Log LOGGER = LogFactory.getLog(ActionSCIMConfigurationStorage.class);
    private static final long serialVersionUID = 1L;

    // Plugin configuration values
    private String brandId;
    private String softwareId;
    private String scimBaseURL;
    private String scimDataHolderEndpoint;
    private String scimDataHolderSchema;
    private String scimSoftwareEndpoint;
    private String scimSoftwareSchema;
    private boolean isIgnoreSSL;

    /**
     * This method is called when the button is pressed on the PingFederate UI.
     *
     * @param configuration
     *            - The PingFederate config for the plugin instances
     * @return String - message recieved by the user
     */
    @Override
    public String actionInvoked(Configuration configuration) {
        //Load Plugin Configuration
        isIgnoreSSL = configuration.getBooleanFieldValue("Ignore SSL Errors");
        brandId = configuration.getFieldValue("CDR Brand ID");
        softwareId = configuration.getFieldValue("CDR Software ID");
        scimBaseURL = configuration.getFieldValue("SCIMv2 Base URL");
        String scimATM = configuration.getFieldValue("SCIM Storage Access Token Issuer");
        String scimScope = configuration.getFieldValue("SCIM Storage Access Token Admin Scope");
        scimDataHolderEndpoint = configuration.getFieldValue("SCIMv2 DataHolder Endpoint");
        scimDataHolderSchema = configuration.getFieldValue("SCIMv2 DataHolder Schema");
        scimSoftwareEndpoint = configuration.getFieldValue("SCIMv2 Software Endpoint");
        scimSoftwareSchema = configuration.getFieldValue("SCIMv2 Software Schema");
        String accessToken;
        try {
            // One token is fetched up front and reused for the software record and every data
            // holder call. If it cannot be obtained, the exception message is shown to the user
            // and nothing is stored.
            accessToken = SCIMHelper.getAccessToken(brandId, scimATM, scimScope);
        } catch (DCRLogException e) {
            LOGGER.error("Error getting access token: " + ExceptionUtils.getMessage(e) + " | " + ExceptionUtils.getStackTrace(e), e);
            return e.getMessage();
        }
        // Data holders are only built and stored after the software record succeeds. A failure
        // here stops the invocation before the client configuration is even downloaded.
        if (!manageSoftwareObject(accessToken)) {
            return "Unable to create software object.";
        }
        Table dataHolderTable = configuration.getTable("Data Holder List");
        List<Row> dataHolderRows = dataHolderTable.getRows();
        ActionDownloadClientConfiguration downloadConfigAction = new ActionDownloadClientConfiguration();
        // The stored client configuration is obtained by running the download action with the same
        // plugin configuration and parsing the text it returns.
        String configFromFile = downloadConfigAction.actionInvoked(configuration);
        JSONObject configObject = null;
        try {
            if (!StringUtils.isEmpty(configFromFile)) {
                configObject = new JSONObject(configFromFile);
            }
        } catch (JSONException e1) {
            LOGGER.error("Error parsing config from file. " + e1.getMessage(), e1);
        }
        // When the download returned nothing or unparseable JSON (such as its error text), no data
        // holder can be stored, and the user is told why.
        if (configObject == null) {
            return "Unable to read the stored client configuration. " + StringUtils.defaultString(configFromFile);
        }
        StringBuilder message = new StringBuilder();
        List<DataHolder> dataHoldersToPersist = new ArrayList<>();
        // Rows are built first and persisted in a second pass. A row that fails to build is
        // skipped with a message line and never reaches SCIM.
        for (Row dataHolderRow : dataHolderRows) {
            DataHolder dataHolderFromJSONFile;
            try {
                dataHolderFromJSONFile = buildDataHolderFromJSONFile(dataHolderRow, configObject);
            } catch (JSONException e) {
                // The brand ID appears twice, once as the failed data holder and once as the
                // skipped one.
                String errorMessage = String.format("Error building data holder %s from config file. %s has been skipped.",
                        dataHolderRow.getFieldValue("Brand ID"),
                        dataHolderRow.getFieldValue("Brand ID"));
                LOGGER.error(errorMessage + " " + e.getMessage(), e);
                message.append('\n').append(errorMessage);
                continue;
            } catch (DCRLogException e) {
                LOGGER.error(e.getMessage(), e);
                message.append('\n').append(e.getMessage());
                continue;
            }
            // A null result is added here as well. manageDataHolderObject then returns false for
            // it with only a log entry, so that row adds no line to the user message.
            dataHoldersToPersist.add(dataHolderFromJSONFile);
        }

        for (DataHolder dh : dataHoldersToPersist) {
            boolean storedSuccessfully = false;
            try {
                storedSuccessfully = manageDataHolderObject(accessToken, dh);
            } catch (HttpException | JSONException e) {
                LOGGER.error("Unexpected response code when creating object in PingDirectory | " + ExceptionUtils.getMessage(e), e);
                message.append('\n')
                    .append(String.format("Unexpected response code when creating %s data holder object in PingDirectory. %s",
                    dh.getBrandId(), ExceptionUtils.getMessage(e)));
            }
            // Only successes are reported here. A false result without an exception produces no
            // message line.
            if (storedSuccessfully) {
                LOGGER.info(String.format("Successfully stored data holder %s.", dh.getBrandId()));
                message.append('\n').append(String.format("Successfully stored data holder %s.", dh.getBrandId()));
            }
        }
        // Each entry starts with a newline, so a non-empty result begins with one. With no rows,
        // or no reportable outcome, the result is the empty string.
        return message.toString();
    }

    /**
     * The buildDataHolderFromJSONFile method is used to initialize a new instance
     * of the DataHolder POJO based on a Row from PingFederate's plugin configuration and
     * the downloaded JSON client configuration object.
     * If the data holder from the configuration did not have a successful DCR
     * transaction, a DCRLogException is thrown so the caller can skip to the next
     * data holder. Null is returned if the data holder is not in the configuration
     * or its openid-configuration or cdr-register-brand cannot be read.
     *
     * @param dataHolderRow PingFederate plugin configuration Row
     * @param configObject JSON configuration object
     * @return DataHolder POJO or null depending upon success/failure
     */
    @SuppressWarnings("java:S3776")
    private DataHolder buildDataHolderFromJSONFile(Row dataHolderRow, JSONObject configObject)
            throws DCRLogException, JSONException {
        if (configObject == null) {
            return null;
        }
        String dhBrandId = dataHolderRow.getFieldValue("Brand ID");
        String issuer = dataHolderRow.getFieldValue("Issuer");
        String baseUriOverride = dataHolderRow.getFieldValue("Local Base URL");
        String sector = dataHolderRow.getFieldValue("Sector");
        JSONObject dataHolderConfigObject = DCRConfigUtils.getDataHolderConfigObjectFromFileConfig(issuer, configObject);
        if (dataHolderConfigObject == null) {
            return null;
        }
        // org.json getJSONObject throws JSONException for a missing key rather than returning
        // null. A missing registration-status therefore reaches the caller as JSONException
        // ("Error building data holder"), not as the DCRLogException below.
        JSONObject registrationStatus = dataHolderConfigObject.getJSONObject("registration-status");
        if (registrationStatus == null || !registrationStatus.has("status")) {
            throw new DCRLogException(String.format("DCR was unsuccessful for data holder %s. %s has been skipped.",  dhBrandId, dhBrandId));
        }
        // Only a status of ACTIVE, in any letter case, counts as a successful registration. Any
        // other value skips the row with a message for the user.
        if (!"ACTIVE".equalsIgnoreCase(registrationStatus.getString("status"))) {
            throw new DCRLogException(String.format("DCR was unsuccessful for data holder %s. %s has been skipped.",  dhBrandId, dhBrandId));
        }
        // getString throws JSONException when client_id is missing, which skips the row in the
        // caller.
        String clientId = dataHolderConfigObject.getString("client_id");
        JSONObject openIdConfigurationObject;
        try {
            // A missing openid-configuration is logged and yields null instead of an exception, so
            // the caller adds no message for this row.
            openIdConfigurationObject = dataHolderConfigObject.getJSONObject("openid-configuration");
        } catch (JSONException e) {
            LOGGER.error(String.format("Unable to retrieve data holder %s openid-configuration from file.", dhBrandId) + " | "
                    + ExceptionUtils.getMessage(e), e);
            return null;
        }
        DataHolder currentDataHolder = new DataHolder(dhBrandId, issuer, clientId, baseUriOverride, sector);
        currentDataHolder.setDiscoveryIssuer(DCRConfigUtils.getString(openIdConfigurationObject, "issuer"));
        currentDataHolder.setResponseModesSupported(DCRConfigUtils.getStringArray(openIdConfigurationObject, "response_modes_supported"));
        currentDataHolder.setAcrValuesSupported(DCRConfigUtils.getStringArray(openIdConfigurationObject, "acr_values_supported"));
        currentDataHolder.setAuthorizationEndpoint(DCRConfigUtils.getString(openIdConfigurationObject, "authorization_endpoint"));
        currentDataHolder.setCdrArrangementEndpoint(DCRConfigUtils.getString(openIdConfigurationObject, "cdr_arrangement_revocation_endpoint"));
        currentDataHolder.setClaimsParameterSupported(DCRConfigUtils.getBoolean(openIdConfigurationObject, "claims_parameter_supported"));
        currentDataHolder.setGrantTypesSupported(DCRConfigUtils.getStringArray(openIdConfigurationObject, "grant_types_supported"));
        currentDataHolder.setIdTokenEncryptionAlgValuesSupported(DCRConfigUtils.getStringArray(openIdConfigurationObject, "id_token_encryption_alg_values_supported"));
        currentDataHolder.setIdTokenEncryptionEncValuesSupported(DCRConfigUtils.getStringArray(openIdConfigurationObject, "id_token_encryption_enc_values_supported"));
        currentDataHolder.setIdTokenSigningAlgSupported(DCRConfigUtils.getStringArray(openIdConfigurationObject, "id_token_signing_alg_values_supported"));
        currentDataHolder.setIntrospectionEndpoint(DCRConfigUtils.getString(openIdConfigurationObject, "introspection_endpoint"));
        currentDataHolder.setJwksEndpoint(DCRConfigUtils.getString(openIdConfigurationObject, "jwks_uri"));
        currentDataHolder.setPushedAuthorizationRequestEndpoint(DCRConfigUtils.getString(openIdConfigurationObject, "pushed_authorization_request_endpoint"));
        currentDataHolder.setRegistrationEndpoint(DCRConfigUtils.getString(openIdConfigurationObject, "registration_endpoint"));
        currentDataHolder.setRequestObjectSigningAlgValuesSupported(DCRConfigUtils.getStringArray(openIdConfigurationObject, "request_object_signing_alg_values_supported"));
        currentDataHolder.setScopesSupported(DCRConfigUtils.getStringArray(openIdConfigurationObject, "scopes_supported"));
        currentDataHolder.setTokenEndpoint(DCRConfigUtils.getString(openIdConfigurationObject, "token_endpoint"));
        currentDataHolder.setTokenEndpointAuthMethodsSupported(DCRConfigUtils.getStringArray(openIdConfigurationObject, "token_endpoint_auth_methods_supported"));
        currentDataHolder.setTokenEndpointSigningAlgsSupported(DCRConfigUtils.getStringArray(openIdConfigurationObject, "token_endpoint_auth_signing_alg_values_supported"));
        currentDataHolder.setUserinfoEndpoint(DCRConfigUtils.getString(openIdConfigurationObject, "userinfo_endpoint"));
        JSONObject brandsObject;
        try {
            // A missing cdr-register-brand returns null and discards the openid-configuration
            // values already set above. The row is then handled like an unknown data holder.
            brandsObject = dataHolderConfigObject.getJSONObject("cdr-register-brand");
        } catch (JSONException e) {
            LOGGER.error(String.format("Unable to retrieve data holder %s cdr-register-brand from file.", dhBrandId) + " | "
                    + ExceptionUtils.getMessage(e), e);
            return null;
        }
        if (brandsObject != null) {
            if (brandsObject.has("logoUri")) {
                currentDataHolder.setLogoUri(brandsObject.getString("logoUri"));
            }
            if (brandsObject.has("brandName")) {
                currentDataHolder.setBrandName(brandsObject.getString("brandName"));
            }
            // legalEntity is optional: optJSONObject gives null when the key is absent.
            JSONObject legalEntity = brandsObject.optJSONObject("legalEntity");
            if (legalEntity != null) {
                if (legalEntity.has("legalEntityId")) {
                    currentDataHolder.setLegalEntityId(legalEntity.getString("legalEntityId"));
                }
                if (legalEntity.has("legalEntityName")) {
                    currentDataHolder.setLegalEntityName(legalEntity.getString("legalEntityName"));
                }
                if (legalEntity.has("logoUri")) {
                    currentDataHolder.setLegalEntityLogoUri(legalEntity.getString("logoUri"));
                }
            }
            // endpointDetail is optional. publicBaseUri stays unset when either level is missing.
            if (brandsObject.has("endpointDetail")) {
                JSONObject endpointDetails = brandsObject.getJSONObject("endpointDetail");
                if (endpointDetails != null) {
                    if (endpointDetails.has("publicBaseUri")) {
                        currentDataHolder.setPublicBaseUri(endpointDetails.getString("publicBaseUri"));
                    }
                }
            }
        }
        return currentDataHolder;
    }

    /**
     * The manageDataHolderObject method takes a DataHolder POJO and:
     * <ul>
     * <li>converts it to a JSONObject</li>
     * <li>creates or modifies the data holder based on whether or not it is already
     *     in the database</li>
     * </ul>
     *
     * @param accessToken the OAuth Access Token
     * @param dataHolder DataHolder POJO
     * @return boolean depending upon success/failure of persisting to DB
     */
    @SuppressWarnings({"java:S1871", "java:S3776"})
    private boolean manageDataHolderObject(String accessToken, DataHolder dataHolder)
            throws HttpException, JSONException {
        LOGGER.debug("Entering");
        if (dataHolder == null) {
            LOGGER.error("Data Holder is null");
            return false;
        }
        LOGGER.debug("Brand ID: " + dataHolder.getBrandId());
        LOGGER.debug("Brand ID: " + dataHolder.getBrandId() + " | Converting Data Holder POJO to JSONObject...");
        // The plugin's own brandId and softwareId are passed alongside the data holder when
        // building the SCIM body.
        JSONObject newDataHolderJsonObject = SCIMHelper.convertDataHolderToJsonObject(dataHolder, brandId, softwareId);
        LOGGER.debug("Brand ID: " + dataHolder.getBrandId() + " | Successfully converted Data Holder POJO to JSONObject...");
        try {
            LOGGER.debug("Brand ID: " + dataHolder.getBrandId() + " | Attempting to create or modify Data Holder...");
            // The target URL is plain concatenation with no separator added, so the base URL and
            // endpoint must join correctly as configured. The row's issuer, matched on
            // data_holder_issuer, decides whether a record is created or modified.
            return SCIMHelper.createOrModify(scimBaseURL + scimDataHolderEndpoint, accessToken, softwareId, newDataHolderJsonObject,
                scimDataHolderSchema, "data_holder_issuer", dataHolder.getIssuer(), isIgnoreSSL);
        } catch(NoSuchAlgorithmException | KeyManagementException | KeyStoreException | UnrecoverableKeyException | IOException e) {
            LOGGER.error("Brand ID: " + dataHolder.getBrandId() + " | Error when creating or modifying the data holder record | "
                    + ExceptionUtils.getMessage(e) + " | " + ExceptionUtils.getStackTrace(e), e);
        }
        return false;
    }

    /**
     * The manageSoftwareObject method builds a JSONObject from the brandId and softwareId and:
     * <ul>
     * <li>creates or modifies the software based on whether or not it is already
     *     in the database</li>
     * </ul>
     *
     * @param accessToken the OAuth Access Token
     * @return boolean depending upon success/failure of persisting to DB
     */
    private boolean manageSoftwareObject(String accessToken) {
        JSONObject newObject = new JSONObject();
        try {
            newObject.put("software_id", softwareId);
            newObject.put("brand_id", brandId);
        } catch (JSONException e) {
            LOGGER.error("Error putting value when modifying software. " + ExceptionUtils.getMessage(e), e);
            return false;
        }
        try {
            // The software record is matched on software_id, so repeated invocations modify the
            // same record rather than creating duplicates.
            return SCIMHelper.createOrModify(scimBaseURL + scimSoftwareEndpoint, accessToken, softwareId, newObject,
                scimSoftwareSchema, "software_id", softwareId, isIgnoreSSL);
        } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException | HttpException | UnrecoverableKeyException | IOException
                | JSONException e) {
            LOGGER.error("Error when creating or modifying the software record. " + ExceptionUtils.getMessage(e), e);
        }
        return false;
    }
}
