/*
 * Static helpers for data holder configuration. They find a data holder entry in a JSON config by
 * issuer, move an endpoint's path onto a local base URL, fetch an issuer's OpenID discovery
 * document, and add per-sector data holder status fetched from the CDR register. HTTP calls go
 * through MASSLClientUtils.executeHTTP, and most fetch failures surface as DCRConfigException. The
 * getBoolean, getString and getStringArray accessors return false, null or empty strings for
 * missing keys or wrong types instead of throwing.
 */
package com.teltatec.ps.cdr.data.in.pf.utils;

import com.teltatec.ps.connectid.pds.utilities.HttpResponseObj;
import com.teltatec.ps.connectid.pds.utilities.MASSLClientUtils;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sourceid.saml20.adapter.conf.Row;

public final class DCRConfigUtils
{
	private static final Log LOGGER = LogFactory.getLog(DCRConfigUtils.class);
	
	/**
	 * Private constructor, so the class is used only through its static methods.
	 */
	private DCRConfigUtils()
	{
		
	}
	
	/**
	 * Scans "data_holders" in order and returns the first entry whose "iss" equals issuer. It
	 * returns null for a null config or no match. A missing "data_holders" key, or an entry
	 * without "iss", throws JSONException.
	 */
	public static JSONObject getDataHolderConfigObjectFromFileConfig(String issuer, JSONObject configObject) throws JSONException
	{
		if (configObject == null)
		{
			return null;
		}
		JSONArray dataHolderConfigs = (JSONArray)configObject.get("data_holders");
		
		for (int count = 0; count < dataHolderConfigs.length(); count++)
		{
			JSONObject currentDataHolder = (JSONObject)dataHolderConfigs.get(count);
			String currentIssuer = currentDataHolder.getString("iss");
			if (issuer.equals(currentIssuer))
			{
				return currentDataHolder;
			}
		}
		return null;		
	}	
	
	public static String getConfidentialEndpoint(String endpoint, String localBaseUrl)
	{
		String newEndpoint = endpoint;
		if (!StringUtils.isEmpty(localBaseUrl))
		{
			newEndpoint = localBaseUrl + endpoint.substring(endpoint.indexOf('/', 8));			
		}
		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug("Confidential Endpoint: " + newEndpoint);
		}
		return newEndpoint;
	}
	
	public static JSONObject getWellknownConfigObject(String issuer, boolean ignoreSSLErrors) throws DCRConfigException
	{
		HttpResponseObj wellKnownResponse;
		// The issuer is appended as given, so an issuer ending in '/' produces a double slash.
		String wellKnownEndpoint = issuer + "/.well-known/openid-configuration";
		
		try
		{	
			
			// A null response and a non-200 status are raised as plain Exceptions so the catch
			// below wraps them, together with any transport error, in a single DCRConfigException.
			wellKnownResponse = MASSLClientUtils.executeHTTP(wellKnownEndpoint, "GET", null, "", new String[] { "TLSv1.2", "TLSv1.1"}, ignoreSSLErrors, 30000);

			if (wellKnownResponse == null)
			{
				throw new Exception("wellKnownResponse is null");
			}

			if (wellKnownResponse.getStatusCode() != HttpStatus.SC_OK)
			{
				throw new Exception(String.format("WellKnownEndpoint %s returned status code %s", wellKnownEndpoint, wellKnownResponse.getStatusCode()));
			}

		}
		catch (Exception e)
		{

			throw new DCRConfigException("There was an issue loading: " + wellKnownEndpoint, e);
		}
		
		JSONObject responseObject;
		try
		{
			// A body that is not a JSON object becomes a DCRConfigException whose message includes
			// the body.
			responseObject = new JSONObject(wellKnownResponse.getResponseBody());
		}
		catch (JSONException e)
		{
			throw new DCRConfigException(String.format("There was a problem converting json payload to JSONObject: %s", wellKnownResponse.getResponseBody()), e);
		}
		
		return responseObject;
	}
	
	/**
	 * Stores the issuer's discovery document in the data holder object under "openid-configuration".
	 */
	public static void loadDHOpenIdConfiguration(String issuer, JSONObject dataHolder, boolean ignoreSSLErrors) throws DCRConfigException, JSONException
	{
		// Overwrites any discovery document already stored under that key, and propagates fetch
		// failures.
		dataHolder.put("openid-configuration", getWellknownConfigObject(issuer, ignoreSSLErrors));
	}

	public static JSONObject addCDRRegisterStatus(JSONObject configObject, List<Row> dataHolderRows, String cdrBaseUrl, boolean isIgnoreSSL, String statusXVHeaderValue) throws DCRConfigException 
	{
	    if (configObject == null) 
	    {
	        // A null config gets a fresh object, so the caller always receives a non-null result.
	        configObject = new JSONObject();
	    }

	    // Collecting sectors in a set means each distinct sector is fetched once, however many
	    // rows share it.
	    Set<String> sectors = new HashSet<>();
	    for (Row dataHolder : dataHolderRows) 
	    {
	        String sector = dataHolder.getFieldValue("Sector");
	        sectors.add(sector);
	    }

	    JSONObject dataholderStatusObj = new JSONObject();
	    try 
	    {
	        // Replaces any earlier data_holder_status with a fresh object, so status from a
	        // previous call is discarded.
	        configObject.put("data_holder_status", dataholderStatusObj);
	    } 
	    catch (JSONException e)
	    {
	        LOGGER.error("Unable to construct data_holder_status", e);
	        // If the object cannot be attached, the config is returned without status rather than
	        // throwing.
	        return configObject;
	    }
	    for (String sector : sectors) 
	    {
	        if (dataholderStatusObj.has(sector)) 
	        {
	            continue;
	        }

	        try
	        {
	        	Map<String, String> headers = new HashMap<>();
	        	headers.put("x-v", statusXVHeaderValue);
	            // Endpoint form is cdrBaseUrl/sector/data-holders/status, sent with the given x-v
	            // header value.
	            String sectorStatusEndpoint = String.format("%s/%s/data-holders/status", cdrBaseUrl, sector);
	            HttpResponseObj response = MASSLClientUtils.executeHTTP(sectorStatusEndpoint, "GET", headers, "", null, isIgnoreSSL, 30000);

	            if (response.getStatusCode() != HttpStatus.SC_OK) 
	            {
	                LOGGER.error("Could not receive data holder status for sector: " + sector);
	                // This DCRConfigException is not in the catch list below, so it propagates
	                // unchanged. The first failing sector stops the loop and leaves the status
	                // only partly filled.
	                throw new DCRConfigException("Unexpected response status from " + sectorStatusEndpoint + ". Status: " + response.getStatusCode());
	            }

	            JSONObject sectorStatusResponse = new JSONObject(response.getResponseBody());
	            if (!sectorStatusResponse.has("data")) 
	            {
	                LOGGER.error("Sector data holder status response does not contain data member");
	                LOGGER.debug("Response body: " + sectorStatusResponse);
	                throw new DCRConfigException("Unexpected response body. No data object found.");
	            }

	            final JSONArray sectorStatusList = sectorStatusResponse.getJSONArray("data");
	            // Stores the register's "data" array unchanged under the sector name.
	            dataholderStatusObj.put(sector, sectorStatusList);
	        }
	        catch (UnrecoverableKeyException | KeyManagementException | NoSuchAlgorithmException | KeyStoreException | IOException | JSONException e)
	        {
	            LOGGER.error("Unhandled exception getting sector status information", e);
	            throw new DCRConfigException("Unhandled exception", e);
	        }
	    }
	    return configObject;
	}	
	
	/**
	 * Returns false for a missing key or when getBoolean throws on a value it cannot read as a
	 * boolean.
	 */
	public static boolean getBoolean(JSONObject jsonObject, String key)
	{
		if (!jsonObject.has(key)) 
		{
			return false;
		}
			
		try 
		{
			return jsonObject.getBoolean(key);
		} 
		catch (JSONException e) 
		{
			return false;
		}
	}
	
	/**
	 * Returns null for a missing key or when getString throws on the value.
	 */
	public static String getString(JSONObject jsonObject, String key)
	{
		if (!jsonObject.has(key)) 
		{
			return null;
		}
			
		try 
		{
			return jsonObject.getString(key);
		} 
		catch (JSONException e) 
		{
			return null;
		}
	}	
	
	/**
	 * Returns null when the key is missing or is not an array.
	 */
	public static String[] getStringArray(JSONObject jsonObject, String key)
	{
		if (!jsonObject.has(key)) 
		{
			LOGGER.debug("getStringArray: Did not find key: " + key);
			return null;
		}
			
		JSONArray jsonArray;
		try 
		{
			jsonArray = jsonObject.getJSONArray(key);
		} 
		catch (JSONException e) 
		{
			LOGGER.debug("getStringArray: Exception loading key: " + key);
			return null;
		}
		
		if (jsonArray == null)
		{
			LOGGER.debug("getStringArray: jsonArray is null: " + key);
			return null;
		}

		String[] returnArray = new String[jsonArray.length()];
			
		for (int count = 0; count < jsonArray.length(); count++) 
		{
			String value;
			try 
			{
				value = jsonArray.getString(count);
			} 
			catch (JSONException e) 
			{
				// An element that getString cannot read becomes "", so the result keeps the
				// array's length and positions.
				value = "";
			}
			returnArray[count] = value;
		}		
		
		return returnArray;
	}		
}
