/*
 * Looks up a data holder's registration through SCIM and records the result in a shared JSON
 * configuration that is changed in place. The public method asks SCIMHelper for the record, then
 * locates the configuration's data_holders entry whose iss equals the issuer, appending a new
 * entry if none matches. It then writes the SCIM client_id and status into that entry, lets
 * DCRConfigUtils load the holder's OpenID configuration into it, and stores the base URI override
 * last.
 */
package com.teltatec.ps.cdr.data.in.pf.utils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DataHolderSelectorUtils {

    private static final Log LOGGER = LogFactory.getLog(DataHolderSelectorUtils.class);

    private DataHolderSelectorUtils() {}

    /**
     * Finds or creates this issuer's entry in configObject's data_holders and writes client_id,
     * status and base_uri_override into it, so configObject itself is changed. Returns null,
     * touching nothing, when SCIM gives no object or no client_id; throws DCRConfigException when
     * configObject has no usable data_holders array.
     */
    public static String getDataHolderClientIdFromSCIM(String issuer, String baseUrlOverride, JSONObject configObject, String scimEndpoint, String clientCredentialsGrantAccessToken, String softwareId, boolean ignoreSSL)
            throws DCRConfigException, JSONException, HttpException {
        // Search SCIM Endpoint for client_id for data holder
        JSONObject scimDataHolderObject = SCIMHelper.getDataHolderClientId(issuer, scimEndpoint, clientCredentialsGrantAccessToken, softwareId, ignoreSSL);

        if (scimDataHolderObject == null) {
            LOGGER.warn(String.format("SCIM search for data holder %s returned null", issuer));
            return null;
        }

        if (!scimDataHolderObject.has("client_id")) {
            LOGGER.error(String.format("SCIM search for data holder %s provided no client_id value", issuer));
            return null;
        }

        // A present but empty client_id passes this point: status is then not copied, yet the
        // OpenID configuration and override are still written and the empty string is returned.
        String clientId = scimDataHolderObject.getString("client_id");

        // The entry is only looked up or created after the SCIM result has been checked, so a
        // failed SCIM search never adds an empty entry to data_holders.
        JSONObject dataHolderObject = getDataHolderObjectFromJSONObject(configObject, issuer);
        if (dataHolderObject == null) {
            throw new DCRConfigException(String.format("No data_holders entry for data holder %s in the configuration", issuer));
        }

        if (!StringUtils.isEmpty(clientId)) {
            LOGGER.debug(String.format("Found client_id %s from SCIM", clientId));
            dataHolderObject.put("client_id", clientId);
            // org.json's getString throws JSONException if SCIM returned no status, after
            // client_id has already been written into the entry.
            dataHolderObject.put("status", scimDataHolderObject.getString("status"));
        }

        // Load DH Open ID configuration
        DCRConfigUtils.loadDHOpenIdConfiguration(issuer, dataHolderObject, ignoreSSL);

        // Store base_uri_override into data holder object
        dataHolderObject.put("base_uri_override", baseUrlOverride);

        // Indents the JSON by four spaces per level for readability in the debug log.
        LOGGER.debug("Data Holder Object: " + dataHolderObject.toString(4));

        return clientId;
    }

    /**
     * Returns the first element whose iss equals expectedIss, or else a new element holding only
     * iss. Returns null on a null config, a missing or non-array data_holders, or any
     * JSONException, so one unreadable element aborts the whole search rather than being skipped.
     * expectedIss must be non-null for the equals call.
     */
    private static JSONObject getDataHolderObjectFromJSONObject(JSONObject configObject, String expectedIss) {
        if (configObject == null) {
            LOGGER.error("Did not expect configObject to be null");
            return null;
        }

        if(!configObject.has("data_holders")) {
            LOGGER.error("Expected configObject to contain data_holders member");
            return null;
        }

        JSONArray dataHolderArray = null;
        try {
            dataHolderArray = configObject.getJSONArray("data_holders");
        } catch(JSONException e) {
            LOGGER.error("There was an issue loading the data_holders JSONArray", e);
            return null;
        }

        JSONObject currentDataHolder = null;
        for(int count = 0; count < dataHolderArray.length(); count++) {
            currentDataHolder = null;
            try {
                currentDataHolder = (JSONObject) dataHolderArray.get(count);
            } catch (JSONException e) {
                LOGGER.error("There was an issue loading the data_holder item", e);
                return null;
            }
            try {
                if(currentDataHolder.has("iss") && expectedIss.equals(currentDataHolder.getString("iss"))) {
                    return currentDataHolder;
                }
            } catch (JSONException e) {
                LOGGER.error("There was an issue comparing the data_holder iss", e);
                return null;
            }
        }

        // We never found a DataHolder and will need to create one.
        JSONObject newDataHolderObject = new JSONObject();
        try {
            newDataHolderObject.put("iss", expectedIss);
        } catch (JSONException e) {
            LOGGER.error("There was an issue creating a new data_holder iss", e);
            return null;
        }
        // The array is the instance held by configObject, so appending here makes the new entry
        // part of the configuration the caller later mutates.
        dataHolderArray.put(newDataHolderObject);
        return newDataHolderObject;
    }
}
