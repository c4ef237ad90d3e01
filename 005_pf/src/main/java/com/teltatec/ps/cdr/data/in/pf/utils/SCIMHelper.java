/*
 * Talks to a SCIM endpoint over HTTP with bearer tokens: it searches for one active object by
 * filter, creates or replaces objects, marks them revoked, and builds data holder JSON that
 * carries the application's private signing key. Every request goes through
 * MASSLClientUtils.executeHTTP with the caller's token and SSL flag. createOrModify calls the
 * four-argument search first and uses its result to choose between a POST to the collection and a
 * PUT to the found object's id. getDataHolderClientId and createOrModify both go through the
 * six-argument search, which builds and escapes the filter text that the four-argument search then
 * URL-encodes and sends. getAccessToken issues the token that the other calls expect in their
 * accessToken argument.
 */
package com.teltatec.ps.cdr.data.in.pf.utils;

import com.teltatec.access.JwksEndpointKeyAccessor;
import com.teltatec.ps.cdr.data.in.pf.model.DataHolder;
import com.teltatec.ps.connectid.pds.utilities.HttpResponseObj;
import com.teltatec.ps.connectid.pds.utilities.MASSLClientUtils;
import com.teltatec.sdk.oauth20.AccessTokenIssuer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.time.Instant;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpException;
import org.apache.http.HttpStatus;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.RsaJsonWebKey;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sourceid.oauth20.domain.ClientManager;

/**
 * Helper util class for making SCIM calls.
 */
public final class SCIMHelper {

    /**
     * One static logger shared by every method; several methods log full request payloads and
     * endpoints at debug level.
     */
    private static final Log LOGGER = LogFactory.getLog(SCIMHelper.class);
    
    /**
     * Private constructor for utility class.
     */
    private SCIMHelper() {
    }
    
    
    /**
     * Revoke the SCIM Object by setting its status to "revoked"
     * @param scimEndpoint
     * @param id
     * @param accessToken
     * @param isIgnoreSSL
     * @return
     */
    public static boolean revoke(String scimEndpoint, String id, String accessToken, boolean isIgnoreSSL) {
        // SCIM PatchOp body with a single replace operation that sets the resource's status
        // attribute to "revoked"; it is the same for every id.
        String body = "{\n"
                + "    \"Operations\":[\n"
                + "        {\n"
                + "            \"op\":\"replace\",\n"
                + "            \"path\":\"status\",\n"
                + "            \"value\": \"revoked\"\n"
                + "        }\n"
                + "    ],\n"
                + "    \"schemas\": [\"urn:ietf:params:scim:api:messages:2.0:PatchOp\"]\n"
                + "}";
        // Declared outside the try so the success log after the try can still read the response
        // body.
        HttpResponseObj responseObj;
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + accessToken);
        headers.put("Content-Type", "application/json");
        
        String endpoint = scimEndpoint + "/" + id;
        
        LOGGER.debug("Performing patch endpoint: " + endpoint);
        LOGGER.debug("Performing patch payload: " + body);
        
        try {
            // The SSL flag and the value 30000 are passed straight through; the null argument and
            // the meaning of the number are defined by MASSLClientUtils.
            responseObj = MASSLClientUtils.executeHTTP(
                endpoint, 
                "PATCH", 
                headers, 
                body, 
                null, 
                isIgnoreSSL, 
                30000);
            
            // Only 200 counts as success here; any other status, including 204, is turned into an
            // HttpException so that the catch below logs it and returns false.
            if (responseObj.getStatusCode() != HttpStatus.SC_OK) {
                throw new HttpException(String.format("Expected status code %s when revoking %s object. Got: %s", HttpStatus.SC_OK, scimEndpoint, responseObj.getStatusCode()));
            }
        } catch (HttpException | IOException | NoSuchAlgorithmException | UnrecoverableKeyException | KeyStoreException | KeyManagementException e) {
            // Every listed failure, HTTP status or transport, ends in false rather than an
            // exception, so callers only see a boolean.
            LOGGER.error(String.format("Error revoking %s", scimEndpoint), e);
            return false;
        }
        
        LOGGER.debug(String.format("Successfully revoking %s object: %s", scimEndpoint, responseObj.getResponseBody()));
        return true;
    }
    
    
    /**
     * create or modify
     * @param scimEndpoint
     * @param accessToken
     * @param softwareId
     * @param newDataObject
     * @param schema
     * @param searchField
     * @param searchValue
     * @param isIgnoreSSL
     * @return
     * @throws UnrecoverableKeyException
     * @throws KeyManagementException
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     * @throws IOException
     * @throws HttpException
     * @throws JSONException
     */
    public static boolean createOrModify(String scimEndpoint, String accessToken, String softwareId, JSONObject newDataObject, String schema, String searchField, String searchValue, boolean isIgnoreSSL) throws UnrecoverableKeyException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException, IOException, HttpException, JSONException {
        HttpResponseObj responseObj;
        String method;
        String fullScimEndpoint = scimEndpoint;
        JSONObject outgoingObject;
        // Looks up an existing active object first; if searchField or searchValue is empty, or the
        // search does not match exactly one object, the result is null and the POST branch is
        // taken.
        JSONObject existingJsonObject = searchObjectId(fullScimEndpoint, accessToken, softwareId, searchField, searchValue, isIgnoreSSL);
        int expectedStatus;
        
        // An object without an "id" cannot be addressed by URL, so it is treated like no match and
        // a new object is POSTed.
        if (existingJsonObject != null && existingJsonObject.has("id")) {
            LOGGER.debug("createOrModify existing object found with id: " + existingJsonObject.getString("id"));
            fullScimEndpoint = String.format("%s/%s", fullScimEndpoint, existingJsonObject.getString("id"));
            
            expectedStatus = HttpStatus.SC_OK;
            method = "PUT";
            // outgoingObject is the same instance as the search result, so the merge below changes
            // that object in place.
            outgoingObject = existingJsonObject;
            
            Iterator keys = newDataObject.keys();
            while (keys.hasNext()) {
                Object keyObj = keys.next();
                String key = String.valueOf(keyObj);
                Object newValue = newDataObject.get(key);
                
                // New values overwrite existing ones key by key, and keys only present on the
                // existing object are kept. For example, existing {id:1,a:x,b:y} merged with {a:z}
                // sends {id:1,a:z,b:y}.
                existingJsonObject.put(key, newValue);
                
            }
        } else {
            expectedStatus = HttpStatus.SC_CREATED;
            method = "POST";
            outgoingObject = newDataObject;
        }
        
        // Both branches force the object active, which also keeps it findable by later searches
        // that filter on status eq "active".
        outgoingObject.put("status", "active");
        // Records the method, the target URL and the current time in epoch seconds, e.g.
        // "POST:<endpoint> attempted on " followed by the seconds value.
        outgoingObject.put("status_msg", String.format("%s:%s attempted on %s", method, fullScimEndpoint, Instant.now().getEpochSecond()));
        
        // software_id and schemas overwrite any values carried over from the existing object or
        // from newDataObject; schemas always becomes a one-element array holding the given schema.
        try {
            outgoingObject.put("software_id", softwareId);
            JSONArray schemaArray = new JSONArray();
            schemaArray.put(schema);
            outgoingObject.put("schemas", schemaArray);
        } catch (JSONException e) {
            LOGGER.error(String.format("Error putting value when creating/modifying %s object", schema), e);
            return false;
        }
        
        LOGGER.debug("createOrModify endpoint: " + fullScimEndpoint);
        LOGGER.debug("createOrModify method: " + method);
        LOGGER.debug("createOrModify expectedStatus: " + expectedStatus);
        LOGGER.debug("createOrModify outgoingObject: " + outgoingObject.toString(4));
        
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + accessToken);
        headers.put("Content-Type", "application/json");
        
        try {
            responseObj = MASSLClientUtils.executeHTTP(
                fullScimEndpoint, 
                method, 
                headers, 
                outgoingObject.toString(), 
                null, 
                isIgnoreSSL, 
                30000);
            
            // The expected status depends on the branch: 201 for POST and 200 for PUT.
            if (responseObj.getStatusCode() != expectedStatus) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Response: " + responseObj.getResponseBody());
                }
                // HttpException is not in the catch list below, so a status mismatch propagates to
                // the caller instead of returning false. Only transport and key-store errors
                // return false.
                throw new HttpException(String.format("Expected status code %s when creating/modifying %s object. Got: %s", expectedStatus, schema, responseObj.getStatusCode()));
            }
        } catch (IOException | NoSuchAlgorithmException | UnrecoverableKeyException | KeyStoreException | KeyManagementException e) {
            LOGGER.error(String.format("Error creating %s", schema), e);
            return false;
        }
        
        LOGGER.debug(String.format("Successfully created/modified %s object: %s", schema, responseObj.getResponseBody()));
        return true;
    }
    
    /**
     * update existing object
     * @param scimEndpoint
     * @param accessToken
     * @param softwareId
     * @param existingJsonObject
     * @param newDataObject
     * @param schema
     * @param isIgnoreSSL
     * @return
     * @throws HttpException
     * @throws JSONException
     */
    public static boolean updateExistingObject(String scimEndpoint, String accessToken, String softwareId, JSONObject existingJsonObject, JSONObject newDataObject, String schema, boolean isIgnoreSSL) throws HttpException, JSONException {
        HttpResponseObj responseObj;
        String method = "PUT";
        int expectedStatus = HttpStatus.SC_OK;
        // existingJsonObject must contain "id"; if it does not, getString throws a JSONException
        // before any request is made.
        String fullScimEndpoint = String.format("%s/%s", scimEndpoint, existingJsonObject.getString("id"));
        // Aliases the caller's object, so after this method it holds the merged fields, status,
        // status_msg, software_id and schemas.
        JSONObject outgoingObject = existingJsonObject;
        
        Iterator keys = newDataObject.keys();
        while (keys.hasNext()) {
            Object keyObj = keys.next();
            String key = String.valueOf(keyObj);
            Object newValue = newDataObject.get(key);
            
            // Same overwrite-and-keep merge as in createOrModify: keys in newDataObject replace
            // existing values, and all other keys stay.
            outgoingObject.put(key, newValue);
        }
        
        outgoingObject.put("status", "active");
        outgoingObject.put("status_msg", String.format("%s:%s attempted on %s", method, fullScimEndpoint, Instant.now().getEpochSecond()));
        
        try {
            outgoingObject.put("software_id", softwareId);
            JSONArray schemaArray = new JSONArray();
            schemaArray.put(schema);
            outgoingObject.put("schemas", schemaArray);
        } catch (JSONException e) {
            LOGGER.error(String.format("Error putting value when updating %s object", schema), e);
            return false;
        }
        
        LOGGER.debug("Endpoint: " + fullScimEndpoint);
        LOGGER.debug("Method: " + method);
        LOGGER.debug("ExpectedStatus: " + expectedStatus);
        LOGGER.debug("OutgoingObject: " + outgoingObject.toString(4));
        
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + accessToken);
        headers.put("Content-Type", "application/json");
        
        try {
            responseObj = MASSLClientUtils.executeHTTP(
                fullScimEndpoint, 
                method, 
                headers, 
                outgoingObject.toString(), 
                null, 
                isIgnoreSSL, 
                30000);
            
            if (responseObj.getStatusCode() != expectedStatus) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Response: " + responseObj.getResponseBody());
                }
                
                // Thrown outside the caught exception types, so an unexpected status reaches the
                // caller as HttpException, while I/O and key errors return false.
                throw new HttpException(String.format("Expected status code %s when creating/modifying %s object. Got: %s", expectedStatus, schema, responseObj.getStatusCode()));
            }
        } catch (IOException | NoSuchAlgorithmException | UnrecoverableKeyException | KeyStoreException | KeyManagementException e) {
            LOGGER.error(String.format("Error creating %s", schema), e);
            return false;
        }
        
        LOGGER.debug(String.format("Successfully updated %s object: %s", schema, responseObj.getResponseBody()));
        return true;
    }
    
    /**
     * Issue an access token for the given subject
     * @param sub
     * @param atm
     * @param scope
     * @return
     * @throws DCRLogException
     */
    public static String getAccessToken(String sub, String atm, String scope) throws DCRLogException {
        try {
            Map<String, Object> attributes = new HashMap<>();
            attributes.put("sub", sub);
            
            // The issued token's attributes contain only "sub"; the subject is passed again as its
            // own argument along with the scope and atm.
            String accessToken = AccessTokenIssuer.issueToken(
                attributes,
                scope,
                sub,
                atm
            );

            // Logs everything before the last '.', which for a three-part JWT is the header and
            // payload without the signature segment.
            LOGGER.debug("Access token (less signature): " + accessToken.substring(0, accessToken.lastIndexOf('.')));

            return accessToken;
        } catch (ClientManager.ClientManagementException e) {
            LOGGER.error(e.getMessage());
            // The original exception is logged only by its message, and the caller receives a new
            // DCRLogException without it as the cause.
            throw new DCRLogException("Unable to communicate with PingDirectory");
        }
    }
    
    /**
     * Query for an active data holder object with the given issuer and return it
     * @param issuer
     * @param scimEndpoint
     * @param accessToken
     * @param softwareId
     * @param ignoreSSL
     * @return
     * @throws org.apache.http.HttpException
     */
    public static JSONObject getDataHolderClientId(String issuer, String scimEndpoint, String accessToken, String softwareId, boolean ignoreSSL) throws HttpException {
        try {
            // Matches on data_holder_issuer with status active, narrowed by softwareId when it is
            // non-null. HttpException from a non-200 response propagates, other checked errors
            // return null, and no match or several matches also return null.
            return searchObjectId(scimEndpoint, accessToken, softwareId, "data_holder_issuer", issuer, ignoreSSL);
        } catch (JSONException | NoSuchAlgorithmException | KeyManagementException | KeyStoreException | UnrecoverableKeyException | IOException e) {
            LOGGER.error("Unhandled error querying for data holder object");
            return null;
        }
    }
    
    /**
     * Search Object by scim filter and returns the first occurrence in Json Object
     * @param scimEndpoint
     * @param accessToken
     * @param softwareId
     * @param field
     * @param value
     * @param isIgnoreSSL
     * @return
     * @throws java.security.UnrecoverableKeyException
     * @throws java.security.KeyManagementException
     * @throws java.security.NoSuchAlgorithmException
     * @throws java.security.KeyStoreException
     * @throws java.io.IOException
     * @throws org.apache.http.HttpException
     * @throws org.json.JSONException
     */
    public static JSONObject searchObjectId(String scimEndpoint, String accessToken, String softwareId, String field, String value, boolean isIgnoreSSL) throws UnrecoverableKeyException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException, IOException, HttpException, JSONException {
        // An empty field or value returns null with no request, which callers treat as "not
        // found".
        if (StringUtils.isEmpty(field) || StringUtils.isEmpty(value)) {
            return null;
        }
        
        // With field data_holder_issuer and value a"b the filter is: data_holder_issuer eq "a\"b"
        // and status eq "active".
        String filter = String.format("%s eq \"%s\" and status eq \"active\"", field, escapeFilterValue(value));
        
        if (softwareId != null) {
            // A non-null softwareId is put in front, e.g. "s1" gives: software_id eq "s1" and
            // data_holder_issuer eq "a\"b" and status eq "active". An empty but non-null
            // softwareId still adds the clause.
            filter = String.format("software_id eq \"%s\" and %s", escapeFilterValue(softwareId), filter);
        }
        
        return searchObjectId(scimEndpoint, accessToken, filter, isIgnoreSSL);
    }
    
    /**
     * Escape a value so it stays inside a quoted SCIM filter string
     * @param value
     * @return
     */
    private static String escapeFilterValue(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again: a\b" becomes a\\b\".
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
    
    /**
     * Search Object by scim filter and returns the first occurrence in Json Object
     * @param scimEndpoint
     * @param accessToken
     * @param filter
     * @param isIgnoreSSL
     * @return
     * @throws java.security.UnrecoverableKeyException
     * @throws java.security.KeyManagementException
     * @throws java.security.NoSuchAlgorithmException
     * @throws java.security.KeyStoreException
     * @throws java.io.IOException
     * @throws org.apache.http.HttpException
     * @throws org.json.JSONException
     */
    public static JSONObject searchObjectId(String scimEndpoint, String accessToken, String filter, boolean isIgnoreSSL) throws UnrecoverableKeyException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException, IOException, HttpException, JSONException {
        // An empty filter returns null without sending a request.
        if (StringUtils.isEmpty(filter)) {
            return null;
        }
        
        // This raw, unencoded URL is only used if UTF-8 encoding throws below.
        String endpoint = scimEndpoint + "?filter=" + filter;
        
        try {
            // URLEncoder uses form encoding, so spaces become '+' and quotes become %22, e.g.
            // status eq "active" becomes status+eq+%22active%22.
            endpoint = scimEndpoint + "?filter=" + URLEncoder.encode(filter, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LOGGER.error(LogMessageEncoder.encode("Unable to url encode token search filter: " + filter), e);
        }
        
        LOGGER.debug("searchObjectId endpoint: " + endpoint);
        
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + accessToken);
        // GET with an empty body and only the Authorization header, since no JSON is sent.
        HttpResponseObj responseObj = MASSLClientUtils.executeHTTP(
            endpoint, 
            "GET", 
            headers,
            "", 
            null, 
            isIgnoreSSL, 
            30000
        );
        
        // Any status other than 200 is both logged and thrown, so callers never get null for a
        // failed query.
        if (responseObj.getStatusCode() != HttpStatus.SC_OK) {
            String msg = "Query to the software object returned an unexpected http status: " + responseObj.getStatusCode();
            LOGGER.error(msg);
            throw new HttpException(msg);
        }
        
        JSONObject responseJSON = new JSONObject(responseObj.getResponseBody());
        // Only exactly one match counts: totalResults of 0, 2 or more, or no totalResults field,
        // all give null, so duplicates are treated the same as absence.
        boolean hasDataHolder = responseJSON.has("totalResults") && responseJSON.getInt("totalResults") == 1;
        
        if (!hasDataHolder) {
            return null;
        }
        
        // Assumes a "Resources" array when totalResults is 1; if it is missing, getJSONArray
        // throws a JSONException to the caller.
        JSONArray resources = responseJSON.getJSONArray("Resources");
        return resources.getJSONObject(0);
    }
    
    /**
     * convert data holder to json object
     * @param dataHolder
     * @param brandId
     * @param softwareId
     * @return
     * @throws org.json.JSONException
     */
    public static JSONObject convertDataHolderToJsonObject(DataHolder dataHolder, String brandId, String softwareId) throws JSONException {
        LOGGER.debug("Entering");
        // The key is fetched before any field is copied, so a key-access failure stops the
        // conversion before a partial object exists.
        JSONObject privateKeyJwk = getPrivateKeyJWKObject();
        LOGGER.debug("Successfully built private key jwk");
        JSONObject dataHolderAsJsonObject = new JSONObject();
        
        dataHolderAsJsonObject.put("data_holder_issuer", dataHolder.getIssuer());
        dataHolderAsJsonObject.put("brand_id", brandId);
        dataHolderAsJsonObject.put("software_id", softwareId);
        // The stored object embeds the private signing key as a JWK, so anyone who can read this
        // SCIM object can read the key.
        dataHolderAsJsonObject.put("client_assertion_jwk", privateKeyJwk);
        dataHolderAsJsonObject.put("token_endpoint", dataHolder.getTokenEndpoint());
        dataHolderAsJsonObject.put("cdr_arrangement_revocation_endpoint", dataHolder.getCdrArrangementEndpoint());
        dataHolderAsJsonObject.put("jwks_endpoint", dataHolder.getJwksEndpoint());
        dataHolderAsJsonObject.put("client_id", dataHolder.getClientId());
        dataHolderAsJsonObject.put("base_uri_override", dataHolder.getLocalBaseUrl());
        dataHolderAsJsonObject.put("sector", dataHolder.getSector());
        dataHolderAsJsonObject.put("legal_entity_id", dataHolder.getLegalEntityId());
        dataHolderAsJsonObject.put("dh_brand_id", dataHolder.getBrandId());

        // The five optional fields are added only when they are non-null; the fields above are put
        // unconditionally.
        if (dataHolder.getLogoUri() != null) {
            dataHolderAsJsonObject.put("logo_uri", dataHolder.getLogoUri());
        }

        if (dataHolder.getPublicBaseUri() != null) {
            dataHolderAsJsonObject.put("public_base_uri", dataHolder.getPublicBaseUri());
        }

        if (dataHolder.getLegalEntityName() != null) {
            dataHolderAsJsonObject.put("legal_entity_name", dataHolder.getLegalEntityName());
        }

        if (dataHolder.getLegalEntityLogoUri() != null) {
            dataHolderAsJsonObject.put("legal_entity_logo_uri", dataHolder.getLegalEntityLogoUri());
        }

        if (dataHolder.getBrandName() != null) {
            dataHolderAsJsonObject.put("brand_name", dataHolder.getBrandName());
        }
        
        LOGGER.debug("Successfully converted DataHolder to JSONObject");
        LOGGER.debug("Exiting");
        return dataHolderAsJsonObject;
    }
    
    /**
     * Get the applications current active key's private portion and returns a json object
     * @return
     * @throws JSONException 
     */
    private static JSONObject getPrivateKeyJWKObject() throws JSONException {
        LOGGER.debug("Entering");
        // Two separate accessor instances are asked for the current PS256 key: the first supplies
        // the public JWK and the second supplies the private key attached to it.
        RsaJsonWebKey rsaJsonWebKey = (RsaJsonWebKey) JwksEndpointKeyAccessor.newInstance().getCurrentRsaKey("PS256").getJWK();
        rsaJsonWebKey.setPrivateKey(JwksEndpointKeyAccessor.newInstance().getCurrentRsaKey("PS256").getPrivateKey());
        
        // INCLUDE_PRIVATE makes jose4j write the private RSA parameters as well as the public
        // ones, and the result is parsed into an org.json object for embedding.
        String jwkString = rsaJsonWebKey.toJson(JsonWebKey.OutputControlLevel.INCLUDE_PRIVATE);
        JSONObject jwkObject = new JSONObject(jwkString);
        
        LOGGER.debug("Exiting");
        return jwkObject;
    }
}
