/*
 * Builds a client registration payload from a software statement JSON object. Each call parses the
 * configuration text again to get its own copy of the "client-template" object. The
 * "software-statement-mapping" rules then copy claims either onto top-level template fields or
 * into extendedParams.entry. Next, applyClientStatus sets "enabled" from a fixed chain of checks:
 * status, role, client id and the configured validation items. The result is wrapped as
 * {"client":[template]}. A bad config or a missing required claim aborts through ErrorHelper,
 * which logs the error and returns the EndpointException that is thrown here. The constructor's
 * fields are only read after construction.
 */
package com.teltatec.ps.connectid.pds.utilities;

import com.teltatec.ps.connectid.pds.Constants;
import com.unboundid.directory.sdk.common.types.LogSeverity;
import com.unboundid.directory.sdk.sync.types.EndpointException;
import com.unboundid.directory.sdk.sync.types.PostStepResult;
import com.unboundid.directory.sdk.sync.types.SyncServerContext;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;
import net.minidev.json.parser.ParseException;

public class ConnectIDPingFederateMapper {

    private final SyncServerContext serverContext;
    /**
     * This holds raw JSON text, not a parsed object, so every call mutates a fresh tree and no
     * edits carry over between calls.
     */
    private final String configString;
    private final ErrorHelper errorHelper;
    /**
     * Each entry is "claim" or "claim:value". The list is iterated with no null check, so it must
     * be non-null whenever a statement gets past the status, role and client id checks.
     */
    private final List<String> validationItems;
    /**
     * This may be null, in which case validateClientId blocks no client.
     */
    private final List<String> blockedClientIdList;

    ///
    /// Create new instance passing in the Server Context, the Config String, the validation items and the blocked client ids
    ///
    public ConnectIDPingFederateMapper(SyncServerContext serverContext, String configString,
            List<String> validationItems, List<String> blockedClientIdList) {
        this.serverContext = serverContext;
        this.configString = configString;
        this.validationItems = validationItems;
        this.blockedClientIdList = blockedClientIdList;
        this.errorHelper = new ErrorHelper(serverContext);
    }

    ///
    /// Returns a mapped json object or throws an Endpoint Exception with a mapping error.
    ///
    public JSONObject getMappedPingFederatePayload(JSONObject softwareStatement) throws EndpointException {

        // A new parser is built on every call. Permissive mode accepts JSON that is not strictly
        // formatted in the config text.
        final JSONParser jsonParser = new JSONParser(JSONParser.DEFAULT_PERMISSIVE_MODE);
        final JSONObject configObjectClone;
        try {
            configObjectClone = (JSONObject) jsonParser.parse(configString);
        } catch (final ParseException e) {
            throw errorHelper.getError(PostStepResult.ABORT_OPERATION, LogSeverity.MILD_ERROR,
                    "Unable to parse config string", e);
        }

        final JSONObject pingfederateMappedObject = (JSONObject) configObjectClone.get("client-template");
        if (pingfederateMappedObject == null) {
            throw errorHelper.getError(PostStepResult.ABORT_OPERATION, LogSeverity.MILD_ERROR,
                    "Configuration does not contain client-template member: "
                            + Constants.CONFIG_PINGFEDERATE_DEFAULT_CLIENT_CONFIG_FILE);
        }

        if (!configObjectClone.containsKey("software-statement-mapping")) {
            throw errorHelper.getError(PostStepResult.ABORT_OPERATION, LogSeverity.MILD_ERROR,
                    "Configuration does not contain software-statement-mapping member: "
                            + Constants.CONFIG_PINGFEDERATE_DEFAULT_CLIENT_CONFIG_FILE);
        }

        // This must run before mapValues, because extended-property mappings append to the array
        // returned here. The array is created inside the template if it is missing, so whatever is
        // appended ends up in the output.
        final JSONArray extendedPropertiesEntryArray = getExtendedPropertiesEntryArray(pingfederateMappedObject);
        final JSONArray softwareStatementMappings = (JSONArray) configObjectClone.get("software-statement-mapping");

        // A missing required claim throws here, before any status is applied, so no payload is
        // returned for that statement.
        mapValues(softwareStatement, softwareStatementMappings, extendedPropertiesEntryArray, pingfederateMappedObject);

        // This runs after mapping, so its "enabled" value replaces anything a mapping rule wrote
        // to that key.
        applyClientStatus(softwareStatement, pingfederateMappedObject);

        // Output shape: {"client":[{...template fields..., "extendedParams":{"entry":[...]},
        // "enabled":"true"}]}.
        final JSONObject returnObject = new JSONObject();
        final ArrayList<JSONObject> returnObjectClients = new ArrayList<>();
        returnObjectClients.add(pingfederateMappedObject);
        returnObject.put("client", returnObjectClients);

        return returnObject;

    }

    /**
     * The checks run in this order, and the first failure stores the string "false" under
     * "enabled" and stops. For example, status "Active" passes because the comparison ignores
     * case, but a missing status fails before roles are looked at. "true" is stored only when
     * every check passes. The boolean result repeats that outcome.
     */
    private boolean applyClientStatus(JSONObject softwareStatement, JSONObject pingfederateMappedObject) {
        final String actualClientId = softwareStatement.getAsString("client_id");
        final String actualStatus = softwareStatement.getAsString("status");

        if (null == actualStatus || !actualStatus.equalsIgnoreCase("active")) {
            serverContext.logMessage(LogSeverity.INFO,
                    Constants.LOG_PREFIX + "Client set to inactive the status from the register is not active: "
                            + actualClientId);
            pingfederateMappedObject.put("enabled", "false");
            return false;
        }

        if (!validateRole(actualClientId, softwareStatement)) {
            pingfederateMappedObject.put("enabled", "false");
            return false;
        }

        if (!validateClientId(actualClientId, softwareStatement)) {
            pingfederateMappedObject.put("enabled", "false");
            return false;
        }

        if (!validateRequiredValues(actualClientId, softwareStatement)) {
            pingfederateMappedObject.put("enabled", "false");
            return false;
        }

        pingfederateMappedObject.put("enabled", "true");
        return true;
    }

    private void mapValues(final JSONObject softwareStatement, final JSONArray softwareStatementMappings,
            final JSONArray extendedPropertiesEntryArray, final JSONObject pingfederateMappedObject)
            throws EndpointException {
        // Each mapping object supplies a type, a source claim and a target claim. Rules are
        // applied in array order, so if two rules share a target, the later one wins.
        for (final Object currentMapping : softwareStatementMappings) {
            final JSONObject currentMappingJSON = (JSONObject) currentMapping;

            final String type = currentMappingJSON.getAsString("type");
            final String pingfederateClientClaim = currentMappingJSON.getAsString("pingfederate-client-claim");
            final String softwareStatementClaim = currentMappingJSON.getAsString("software-statement-claim");
            // An absent "is-required" means optional. When present it must be a JSON boolean,
            // because a string such as "true" fails the Boolean cast with a ClassCastException.
            final boolean isRequired = currentMappingJSON.containsKey("is-required")
                    && (Boolean) currentMappingJSON.get("is-required");

            // The type match ignores case. Any type other than "extendedproperty", including a
            // missing one, falls through to a plain top-level copy.
            if ("extendedproperty".equalsIgnoreCase(type) ) {
                mapValuesExtendedProperties(softwareStatementClaim, pingfederateClientClaim, softwareStatement, isRequired,
                        extendedPropertiesEntryArray);
            } else {
                mapValues(softwareStatementClaim, pingfederateClientClaim, softwareStatement, pingfederateMappedObject,
                        isRequired);
            }
        }
    }

    /**
     * The match on "RP-CORE" is exact and case-sensitive. A statement with no "roles" key fails
     * without any log message, and a "roles" value that is not an array fails the cast.
     */
    private boolean validateRole(String actualClientId, JSONObject softwareStatement) {
        if (softwareStatement.containsKey("roles") ) {
            final JSONArray roles = (JSONArray) softwareStatement.get("roles");
            if ( !roles.contains("RP-CORE")) {
                serverContext.logMessage(LogSeverity.DEBUG, Constants.LOG_PREFIX
                        + "Client not created because it doesn't contain RP-CORE role: " + actualClientId);
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * The client_id string is compared to the blocked list by exact equality.
     */
    private boolean validateClientId(String actualClientId, JSONObject softwareStatement) {
        if(softwareStatement.containsKey("client_id") ) {

            if ( blockedClientIdList != null && blockedClientIdList.contains(actualClientId)) {
                serverContext.logMessage(LogSeverity.INFO, Constants.LOG_PREFIX
                        + "Client set to inactive because it does client_id is in blocked list: " + actualClientId);
                return false;
            }

            return true;

        } else {
            serverContext.logMessage(LogSeverity.INFO, Constants.LOG_PREFIX
                            + "Client set to inactive because it does not contain client_id value");
            return false;

        }
    }

    private boolean validateRequiredValues(String actualClientId, JSONObject softwareStatement) {
        // Each item is either "claim" (must be present) or "claim:value" (must hold the value)
        for (final String validationItem : validationItems) {
            final String validationItemClaim;
            final String validationItemValue;
            // The split limit of 2 means only the first colon separates claim from value. For
            // example, "type:a:b" gives claim "type" and value "a:b".
            if (validationItem.contains(":")) {
                final String[] validationItemSplit = validationItem.split(":", 2);
                validationItemClaim = validationItemSplit[0];
                validationItemValue = validationItemSplit[1];
            } else {
                validationItemClaim = validationItem;
                validationItemValue = null;
            }

            // A claim that is absent fails at once. A claim that is present is checked further by
            // validateRequiredValuesExist. The first failing rule ends the loop, and an empty list
            // passes.
            if ( !(softwareStatement.containsKey(validationItemClaim)
                    && validateRequiredValuesExist(softwareStatement, actualClientId, validationItem, validationItemClaim,
                    validationItemValue))) {
                serverContext.logMessage(LogSeverity.INFO,
                        String.format(Constants.LOG_PREFIX + "Client [%s] set to inactive because it does not contain a value for rule: %s", actualClientId,
                                validationItem));
                return false;
            }
        }
        return true;
    }

    /**
     * A rule with no value passes on presence alone. An array claim passes only if it holds an
     * element equal to the value, which is case-sensitive, while a scalar claim is compared as a
     * string ignoring case. For example, rule "status:ACTIVE" passes for "active" but fails for
     * ["active"].
     */
    private boolean validateRequiredValuesExist(JSONObject softwareStatement, String actualClientId, String validationItem,
            String validationItemClaim, String validationItemValue) {
        if (softwareStatement.containsKey(validationItemClaim) && validationItemValue == null) {
            return true;
        }

        if (softwareStatement.containsKey(validationItemClaim)) {
            if (softwareStatement.get(validationItemClaim) instanceof JSONArray) {
                final JSONArray softwareStatementValues = (JSONArray) softwareStatement.get(validationItemClaim);
                if (!softwareStatementValues.contains(validationItemValue)) {
                    serverContext.logMessage(LogSeverity.INFO, String.format(
                            Constants.LOG_PREFIX + "Client [%s] set to inactive because it does not contain a value for rule: %s",
                            actualClientId, validationItem));
                    return false;
                }
            } else {
                final String softwareStatementValue = softwareStatement.getAsString(validationItemClaim);
                if (!validationItemValue.equalsIgnoreCase(softwareStatementValue)) {
                    serverContext.logMessage(LogSeverity.INFO, String.format(
                            Constants.LOG_PREFIX + "Client [%s] set to inactive because it does equal value for rule: %s",
                            actualClientId, validationItem));
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * An optional claim that is absent adds no entry. Otherwise the entry is
     * {"key":target,"value":{"elements":claimValue}}; for example, a claim holding ["a","b"]
     * becomes {"key":"x","value":{"elements":["a","b"]}}.
     */
    private void mapValuesExtendedProperties(final String sourceClaim, final String targetClaim,
            final JSONObject softwareStatement, final boolean isRequired, final JSONArray entryArray)
            throws EndpointException {
        if (!softwareStatement.containsKey(sourceClaim)) {
            if (isRequired) {
                throw errorHelper.getError(PostStepResult.ABORT_OPERATION, LogSeverity.MILD_ERROR, String.format(
                        "Software statement missing required claim %s, %s", sourceClaim, softwareStatement.toJSONString()));
            } else {
                return;
            }
        }

        final JSONObject newEntry = new JSONObject();
        newEntry.put("key", targetClaim);
        final Object inValueObj = softwareStatement.get(sourceClaim);
        final JSONObject valueObj = new JSONObject();
        valueObj.put("elements", inValueObj);
        newEntry.put("value", valueObj);
        entryArray.add(newEntry);
    }

    /**
     * This creates "extendedParams" and its "entry" array when they are absent and keeps any that
     * the template already has, so template entries come first and mapped entries follow.
     */
    private JSONArray getExtendedPropertiesEntryArray(JSONObject pingfederateMappedObject) {
        if (!pingfederateMappedObject.containsKey("extendedParams")) {
            final JSONObject extendedParams = new JSONObject();
            pingfederateMappedObject.put("extendedParams", extendedParams);
        }

        final JSONObject extendedParams = (JSONObject) pingfederateMappedObject.get("extendedParams");
        if (!extendedParams.containsKey("entry")) {
            final JSONArray entryArray = new JSONArray();
            extendedParams.put("entry", entryArray);
        }

        return (JSONArray) extendedParams.get("entry");
    }

    /**
     * A claim that is present, even as JSON null, overwrites the template field. An optional claim
     * that is absent leaves the template's default value in place.
     */
    private void mapValues(final String sourceClaim, final String targetClaim, final JSONObject sourceObject,
            final JSONObject targetObject, final boolean isRequired) throws EndpointException {
        if (sourceObject.containsKey(sourceClaim)) {
            targetObject.put(targetClaim, sourceObject.get(sourceClaim));
        } else if (isRequired) {
            throw errorHelper.getError(PostStepResult.ABORT_OPERATION, LogSeverity.MILD_ERROR, String.format(
                    "Software statement missing required claim %s, %s", sourceClaim, sourceObject.toJSONString()));
        }
    }
}
