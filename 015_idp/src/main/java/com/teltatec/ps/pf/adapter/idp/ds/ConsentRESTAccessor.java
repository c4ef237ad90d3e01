package com.teltatec.ps.pf.adapter.idp.ds;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.teltatec.ps.pf.adapter.idp.TnC;
import com.teltatec.ps.pf.adapter.idp.json.Consent;
import com.teltatec.ps.pf.adapter.idp.json.ConsentDefinition;
import com.teltatec.ps.pf.adapter.idp.json.ConsentDefinitionLocalization;
import com.teltatec.ps.pf.adapter.idp.json.Definition;
import com.teltatec.ps.pf.adapter.idp.json.Embedded;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Consent REST accessor which accesses DS to pull, push, list, update consent records
 */
public class ConsentRESTAccessor   {
	private final static Log logger = LogFactory.getLog(ConsentRESTAccessor.class);
	private String serviceAccount;
	private String serviceAccountPwd;
	private String consentEndpoint;
	private String definitionsEndpoint;
	private String definitionID;
	
	/**
	 * Consent REST Accessor parameterized constructor which stores the environment values
	 * @param url								The remote endpoint
	 * @param consentEndpoint 				The path of the consent records, appended to the url
	 * @param DefinitionsEndpoint	 		The path of the consent definitions, appended to the url
	 * @param serviceAccount		    The service account to connect to DS
	 * @param serviceAccountPwd			The password associated with the service account
	 * @param definitionID				The unique identifier associated with the consent definition
	 */
	public ConsentRESTAccessor(String url, String consentEndpoint, String DefinitionsEndpoint, String serviceAccount, String serviceAccountPwd, String definitionID ){
		this.definitionID = definitionID;
		this.consentEndpoint = url + consentEndpoint;
		this.definitionsEndpoint = url + DefinitionsEndpoint;
		this.serviceAccount = serviceAccount;
		this.serviceAccountPwd = serviceAccountPwd;
	}
	
	/**
	 * Generic API code to retrieve items from the endpoint
	 * @param url 					The URL to the endpoint 
	 * @param method 			  The HTTP method
	 * @param successHTTPCode The HTTP code associated with a success
	 * @return						    The response body, or "not found" on HTTP 404
	 * @throws IOException
	 */
	private String sendAPIRequest(URL url, String method, Integer successHTTPCode) throws IOException, KeyManagementException, NoSuchAlgorithmException {
		final String METHOD = "sendAPIRequest";
		debug(METHOD,"url to endpoint : " + url.toString());
		String consentServiceAccnt = serviceAccount+":"+serviceAccountPwd;
		String basicAuthPayload = "Basic " + Base64.getEncoder().encodeToString(consentServiceAccnt.getBytes());			
		
	    // Establish connection
	    HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
		conn.addRequestProperty("Authorization", basicAuthPayload);
	    conn.setRequestMethod(method);
	    conn.setRequestProperty("Accept", "application/json");
	    
        // getResponseCode() returns an int, so successHTTPCode is unboxed here and compared by
        // value. A null code would throw a NullPointerException.
        if (conn.getResponseCode() != successHTTPCode) {
        	//This covers the case where no record is found for pull operations
        	if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
        		// Callers recognise this exact string with "not found".equals(...) in place of a
        		// body, so it must stay in step with getConsentDefinition(Boolean), getConsent and
        		// updateConsentRecord.
        		return "not found";
        	}
        	throw new RuntimeException("Failed : HTTP error code : "	+ conn.getResponseCode());
        }
        
		// readLine() drops line breaks, so the lines are joined with nothing between them. This
		// does not change JSON meaning, because JSON strings cannot contain raw line breaks.
		BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream())));
		String output; String FullJSON = "";
		while ((output = br.readLine()) != null) {
			FullJSON += output; 
		}
		debug(METHOD," Consent API request output : " +  FullJSON);
		return FullJSON;

		
	}
	
	/**
	 * Generic API code for updating the endpoint
	 * @param url 					The URL to the endpoint 
	 * @param method 			  The HTTP method
	 * @param successHTTPCode The HTTP code associated with a success
	 * @param payload			    The JSON body to send to the endpoint
	 * @return						    The response from the endpoint
	 */
	private String pushAPIRequest(URL url, String method, Integer successHTTPCode, String payload) throws IOException, KeyManagementException, NoSuchAlgorithmException {
		
		final String METHOD = "pushAPIRequest";
		debug(METHOD,"url to endpoint : " + url.toString());
		String consentServiceAccnt = serviceAccount+":"+serviceAccountPwd;
		String basicAuthPayload = "Basic " + Base64.getEncoder().encodeToString(consentServiceAccnt.getBytes());

		HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
		
		conn.addRequestProperty("Authorization", basicAuthPayload);
	    conn.setDoOutput(true);
	    conn.setRequestMethod(method);
	    conn.setRequestProperty("Content-Type", "application/json");
	    OutputStream os = conn.getOutputStream();
	    os.write(payload.getBytes());
	    os.flush();
        // Reading the response code is what completes the request once the body has been written
        // and flushed.
        if (conn.getResponseCode() != successHTTPCode) {
        	throw new RuntimeException("Failed : HTTP error code : " + conn.getResponseCode());
        }
        String output;
        String newoutput="";
        BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream())));
		
        while ((output = br.readLine()) != null) {
			newoutput += output; 
		}
		conn.disconnect();
		return newoutput;
	}
	
	
	/**
	 * Parse the JSON as received by DS for the list of consent records
	 * @param input The JSON string as it is received from DS
	 * @return	The list of consent records readable by the adapter
	 * @throws JsonParseException Thrown if the JSON string is not valid
	 * @throws JsonMappingException Thrown if there is a problem with the content of the JSON
	 * @throws IOException Thrown if there is a pb with opening the JSON
	 */
	private Embedded parseConsentRecord(String input) throws JsonParseException, JsonMappingException, IOException {
		ObjectMapper objMapper = new ObjectMapper(); //from Jackson Library
		// Lets a single JSON object stand in wherever the target field is an array, so one record
		// is read as a one-element array.
		objMapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY,true);
		Reader reader = new StringReader(input);
		return objMapper.readValue(reader, Embedded.class);
	}
	
	/**
	 * Builds the JSON payload based on a given consent record
	 * @param record 										The consent record as readable by the adapter
	 * @return													The JSON string as it is to be sent to DS
	 * @throws JsonProcessingException	thrown if there is a pb with the content of the consent object
	 */
	private String buildPayload(Consent record) throws JsonProcessingException {
		ObjectMapper objMapper = new ObjectMapper(); //from Jackson Library
		// Null fields are left out of the JSON, so values the Consent object never had set are not
		// sent to DS at all.
		objMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		return objMapper.writeValueAsString(record);
	}
	
	/**
	 * Parse the JSON as received by the definitions endpoint
	 * @param input The JSON string as it is received from DS
	 * @return	The consent definition readable by the adapter
	 * @throws JsonParseException Thrown if the JSON string is not valid
	 * @throws JsonMappingException Thrown if there is a problem with the content of the JSON
	 * @throws IOException Thrown if there is a pb with opening the JSON
	 */
	private ConsentDefinition parseConsentDefinition(String input) throws JsonParseException, JsonMappingException, IOException {
		final String METHOD = "parseConsentDefinition";
		debug(METHOD,"Parsing Consent Definition : " + input);
		ObjectMapper objMapper = new ObjectMapper(); //from Jackson Library
		objMapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY,true);
		Reader reader = new StringReader(input);
		return objMapper.readValue(reader, ConsentDefinition.class);
	}
	
	/**
	 * Builds a new consent record based on the consent definition ID defined in the adapter setup
	 * @param user 									The ID of the user to create the record for
	 * @param defloc 								The definition localization to use, or null for default values
	 * @return 											A consent object as readable by the adapter
	 */
	private Consent buildNewConsentRecord(String user, ConsentDefinitionLocalization defloc) {
		
		// No localization matched the locale, so fixed placeholder texts with version "1.0" and
		// locale "en-US" are used instead.
		if (defloc == null) {
			defloc = new ConsentDefinitionLocalization();
			defloc.setId(definitionID);
			defloc.setVersion("1.0");
			defloc.setLocale("en-US");
			defloc.setDataText("Data");
			defloc.setPurposeText("Purpose");
		}
		
		Consent newRecord = new Consent();
		
		// The user is both actor and subject of a new record.
		newRecord.setActor(user);
		newRecord.setSubject(user);
		newRecord.setStatus("accepted");
		newRecord.setAudience("none");
		
		//Consent Definition (Consent Master Record in DS)
		Definition newDefinition = new Definition();
		newDefinition.setId(definitionID);
		newDefinition.setLocale(defloc.getLocale());
		newDefinition.setVersion(defloc.getVersion());
		newRecord.setDefinition(newDefinition);
		
		//Descriptions (Application Specific)
		newRecord.setDataText(defloc.getDataText());
		newRecord.setPurposeText(defloc.getPurposeText());
		
		return newRecord;
		
	}
	
	/**
	 * Retrieves the consent definition from the endpoint
	 * @param expand	  Whether or not localizations should also be expanded as part of the JSON 
	 * @return					A ConsentDefinition object, or null if the definition was not found
	 * @throws IOException Thrown whenever there is a pb with creating a new URL or with the request
	 */	
	public ConsentDefinition getConsentDefinition(Boolean expand) throws IOException, KeyManagementException, NoSuchAlgorithmException {
			final String METHOD = "getConsentDefinition";
			
			String urlString = definitionsEndpoint +"/"+ definitionID;
			// expand is a Boolean, so null throws on unboxing. Localization lookups need the
			// expanded form, because only then does get_embedded() carry the localizations.
			if (expand) {
				urlString = urlString+"?expand=localizations";
			}
			
			URL url = new URL(urlString);
			String method = "GET";
			Integer successHTTPCode = HttpURLConnection.HTTP_OK;
			
			debug(METHOD,"Pulling Consent Definitions at endpoint : " + url.toString());
			String response = sendAPIRequest(url,method,successHTTPCode);
			debug(METHOD,"Consent Definitions response : " + response);
			//Case where the consent definitionID was not found in DS
			if ("not found".equals(response)) {
				debug(METHOD,"No Consent Definitions found for DefinitionID : " + definitionID);
				return null;
			}
			return parseConsentDefinition(response);
	}
	
		
	/**
	 * Get the consent record for the current user for this consent definition id (set in the env)
	 * @param user			The user identifier
	 * @param locale		The locale considered based on the HTTP Accepted Header or the cookie_locale
	 * @return					A TnC object with the consent record if found
	 * @throws JsonParseException						thrown if the JSON cannot be parsed
	 * @throws JsonMappingException					thrown if there is a problem in the JSON content
	 * @throws IOException									thrown if there is a pb while reading the Consent Object
	 */
	public TnC getConsent(String user, String locale) throws NumberFormatException, JsonParseException, JsonMappingException, IOException, KeyManagementException, NoSuchAlgorithmException {
		
				final String METHOD = "getConsent";
			 	debug(METHOD,"Retrieving consent record for user [" + user +"], for consent definition id [" + definitionID +"] and locale ["+locale+"]");
			 	// Locales arrive in underscore form ("en_US") and are compared against DS locales
			 	// in hyphen form ("en-US").
			 	locale=locale.replace("_", "-");
			 	
			 	// Only the user is URL-encoded; definitionID goes into the query as it stands.
			 	// String.valueOf turns a null user into the text "null".
			 	URL url = new URL(consentEndpoint+"?subject="+URLEncoder.encode(String.valueOf(user), "UTF-8")+"&definition="+definitionID);
				String method = "GET";
				Integer successHTTPCode = HttpURLConnection.HTTP_OK;
				
				String response = sendAPIRequest(url,method,successHTTPCode);
				// No record for this user (404) is an empty list
				Embedded consentObj = "not found".equals(response) ? new Embedded() : parseConsentRecord(response);
				
				// Fallback returned when no record matches the locale: status "revoked", version
				// "0.0", current version "1.0".
				TnC consentRecord = new TnC("null", locale, "revoked", "0.0","1.0");
				
				// Only a record whose definition locale equals the requested locale counts, and
				// the first such record is returned.
				if(consentObj.getCount() > 0) {
					Consent[] userCST = consentObj.get_embedded().getConsents();
					for(Consent cst : userCST){
						if ((cst.getDefinition().getLocale()).contentEquals(locale)) {
							String id = cst.getDefinition().getId();
				    		String version = cst.getDefinition().getVersion();
				    		String currentVersion = cst.getDefinition().getCurrentVersion();
				    		return new TnC(id, locale, cst.getStatus(), version, currentVersion);
						}			    		   
					}	
				}
				
				debug(METHOD,"No consent record found");
			 	return consentRecord;
	}
	

	/**
	 * Creates a new consent record in DS for this user 
	 * @param user		The user identifier
	 * @param locale 	The locale of the record
	 * @throws JsonProcessingException				thrown if there is pb with the Object to build the JSON payload from
	 * @throws IOException						      thrown if there is pb with creating a new URL
	 */
	public void createConsentRecord(String user, String locale) throws IOException, KeyManagementException, NoSuchAlgorithmException {
		final String METHOD = "createConsentRecord";
		locale=locale.replace("_", "-");
		
		//get the Consent Definition Localization based on the locale passed
		ConsentDefinition csd = this.getConsentDefinition(true);
		ConsentDefinitionLocalization[] locs = csd.get_embedded().getLocalizations();
		ConsentDefinitionLocalization newDef = null;
		// The loop has no break, so if several localizations share the locale, the last one wins.
		// If none match, newDef stays null and defaults apply.
		for (ConsentDefinitionLocalization loc:locs) {
				if (locale.equals(loc.getLocale())) {
					newDef=loc;
				}
		}
		
		Consent newRecord = buildNewConsentRecord(user, newDef);
		URL url = new URL(consentEndpoint);
		String method = "POST";
		// DS answers a successful creation with 201 rather than 200.
		Integer successHTTPCode = HttpURLConnection.HTTP_CREATED;
		String payload = buildPayload(newRecord);		
		String result = pushAPIRequest(url,method,successHTTPCode,payload);
		debug(METHOD,"Operation returned : " + result);
	}
	

	
	/**
	 * Updates this user consent record to the current consent version
	 * 
	 * @param user			The user identifier
	 * @param locale		The consent record locale (user may have changed locale within the session)
	 * @throws IOException						thrown if there is pb with creating a new URL
	 * @throws JsonMappingException		thrown if there is a pb with the JSON content 
	 * @throws JsonParseException     thrown if the JSON is not valid
	 */
	public void updateConsentRecord(String user, String locale) throws IOException, KeyManagementException, NoSuchAlgorithmException {
		final String METHOD = "updateConsent";
		locale=locale.replace("_", "-");
		
		URL url = new URL(consentEndpoint+"?subject="+URLEncoder.encode(String.valueOf(user), "UTF-8")+"&definition="+definitionID);
		String method = "GET";
		Integer successHTTPCode = HttpURLConnection.HTTP_OK;
		debug(METHOD,"url to endpoint : " + url.toString());
		String recordToUpdate = sendAPIRequest(url,method,successHTTPCode);
		// No record for this user (404) is an empty list
		Embedded currentRecord = "not found".equals(recordToUpdate) ? new Embedded() : parseConsentRecord(recordToUpdate);
		
		//Check That the user has at least one version to update
		if (currentRecord.getCount()>0) {
			Consent[] userCST = currentRecord.get_embedded().getConsents();
			// This is the private String overload, which returns the localization for this locale
			// or null. It is not the public Boolean overload.
			ConsentDefinitionLocalization cdl = getConsentDefinition(locale);	
			for(Consent cst : userCST){
				if ((cst.getDefinition().getLocale()).contentEquals(locale)) {
			    	//update the reference to the currentVersion of the consent
					 cst.getDefinition().setVersion(cst.getDefinition().getCurrentVersion());
					 //update the user text, where the definition has this locale
					 if (cdl != null) {
						 cst.setDataText(cdl.getDataText());
						 cst.setPurposeText(cdl.getPurposeText());
					 }
					 //placeholder actor for the first write
					 cst.setActor("dummy");
					 				    			    	
					 //write the changes to DS
					 url = new URL(consentEndpoint+"/"+cst.getId());
					 debug(METHOD,"url to endpoint : " + url.toString());
					 method = "PUT";
					 successHTTPCode = HttpURLConnection.HTTP_OK;
					 String payload = buildPayload(cst);
					 //first write with the placeholder actor
					 @SuppressWarnings("unused")
					 String result =  pushAPIRequest(url,method,successHTTPCode,payload);
					 
					//second write with the user as actor
					 cst.setActor(user);
					 payload = buildPayload(cst);
					 result =  pushAPIRequest(url,method,successHTTPCode,payload);
					 
					}
			    }
			}	
	}

	/**
	 * Retrieves the list of locales available for this consent definition
	 * @return 		The list of locales 
	 */
	public List<Locale> getConsentDefLocales() throws KeyManagementException, NoSuchAlgorithmException {
		List<Locale> locales =  new ArrayList<Locale>();
		try { //on I/O errors, return the locales collected so far
			ConsentDefinition cdef = this.getConsentDefinition(true);
			if (cdef == null)
				return locales; //an unknown definition has no locales
			ConsentDefinitionLocalization[] cdls = cdef.get_embedded().getLocalizations();
			for(ConsentDefinitionLocalization cdl : cdls) {
				// DS locales are expected in "lang-COUNTRY" form, so "en-US" becomes new
				// Locale("en", "US"). A locale without "-" throws ArrayIndexOutOfBoundsException,
				// which the IOException handler below does not catch.
				String [] split = cdl.getLocale().split("-"); //split the encoding of the DS locale to an encoding that is PF friendly
				String lang = split[0];
				String country =  split[1];
				locales.add(new Locale(lang,country));
			}
			return locales;
		} catch (IOException e) {
			return locales;
		}	
	}
	
	/**
	 * Retrieve the consent definition localization for this locale
	 * @param locale										The locale to get the definition from
	 * @return													The ConsentDefinitionLocalization object
	 */
	private ConsentDefinitionLocalization getConsentDefinition(String locale) throws KeyManagementException, NoSuchAlgorithmException {
		locale=locale.replace("_", "-");
		try {
			ConsentDefinition cdef = this.getConsentDefinition(true);
			ConsentDefinitionLocalization[] cdls = cdef.get_embedded().getLocalizations();
			for(ConsentDefinitionLocalization cdl : cdls) {
					if (locale.equals(cdl.getLocale())) {
						return cdl;
					}
				}	
		} catch (IOException e) {
			return null;
		}
		return null;
	}

	
	/**
	 * Retrieve the Consent Definition Unique Identifier based on an operation locale 
	 * @param locale 											The locale of the definition
	 * @return														A data string representing the consent Definition
	 */
	public String getTnCDefinitionIdentifier(String locale) {
		final String METHOD = "getTnCDefinitionIdentifier";
		locale=locale.replace("_", "-");
		String data = definitionID;
		try {
			ConsentDefinition cdef = this.getConsentDefinition(true);
			ConsentDefinitionLocalization[] cdls = cdef.get_embedded().getLocalizations();
			
			for(ConsentDefinitionLocalization cdl : cdls) {
				if (locale.equals(cdl.getLocale())) {
					// Builds an identifier such as "defX-en-US-2.0" from definitionID, locale and
					// version. Without a matching locale, only definitionID is returned.
					data = data+ "-" + cdl.getLocale() + "-" + cdl.getVersion();
					return data;
				}
			}
			return data;
		} catch (Exception e){
			error(METHOD, e);
			// This error text is returned in place of an identifier, so callers cannot tell it
			// apart by type.
			return "Error while retrieving consent definition data";
		}
	}
	
	
	/**
	 * Retrieve the Consent Definition relevant to the locale
	 * @param locale 											The locale of the definition
	 * @return														A data string representing the consent Definition
	 */
	public String getTnCDefinition(String locale) throws KeyManagementException, NoSuchAlgorithmException {
		final String METHOD = "getTnCDefinition";
		locale=locale.replace("_", "-");
		String data = "Consent Data";
		String purpose = "Consent Purpose";
		try {
			ConsentDefinition cdef = this.getConsentDefinition(true);
			ConsentDefinitionLocalization[] cdls = cdef.get_embedded().getLocalizations();
			
			for(ConsentDefinitionLocalization cdl : cdls) {
				if (locale.equals(cdl.getLocale())) {
					data = cdl.getDataText();
					purpose = "Purpose : " + cdl.getPurposeText();
					// Data and purpose are joined with an HTML line break. For example: "Some
					// data<br/>Purpose : Some purpose".
					return data + "<br/>" + purpose;
				}
			}
			// With no matching locale, only the "Consent Data" placeholder is returned, without a
			// purpose part.
			return data;
		} catch (IOException e) {
			error(METHOD, e);
			return "Error while retrieving consent definition data";
		}
	}
	
	
	/**
	 * Get the consent title page title based on the locale
	 * @param locale 											The locale of the consent
	 * @return														A string with the localized consent title
	 */
	public String getTnCTitle(String locale) throws KeyManagementException, NoSuchAlgorithmException  { 
		locale=locale.replace("_", "-");
		String title = "Consent"; //Default value
		try {
				ConsentDefinition cdef = this.getConsentDefinition(true);
				ConsentDefinitionLocalization[] cdls = cdef.get_embedded().getLocalizations();
				for(ConsentDefinitionLocalization cdl : cdls) {
					String tmptitle = cdl.getTitleText();
					// A localization with a null or empty title is skipped even when its locale
					// matches, which leaves the default "Consent".
					if (tmptitle == null || "".equals(tmptitle)) continue;
					//check the locale of this object
					if (locale.equals(cdl.getLocale())) return tmptitle;	
				}
				return title;	
		} catch (IOException e) {
			return "Error while retrieving consent definition data";
		}	
	}
	
	
	/**
	 * Check whether or not the environment variables set in the adapter are part of
	 * a valid consent definition in DS. A valid consent definition means that:
	 * 1) the consent definition identifier must exist (and is a mandatory attribute) 
	 * @return		true if the consent definition exists, false otherwise
	 */
	public Boolean isTnCValid(String locale) throws KeyManagementException, NoSuchAlgorithmException {
		final String METHOD = "isTnCValid";
		try {
				// expand is false because only the definition's existence is checked here. The
				// locale parameter is not used.
				ConsentDefinition cdef = getConsentDefinition(false);
			    if (cdef == null)
			    	return false; //covers the case where the ID does not exists
			    else
			    	return true;
		} catch (IOException e) {
			   debug(METHOD, "Unexpected error" + e.getMessage());
			   return false;
		}
	}
	
	

	
	/*****************************
	 * DEBUGGING
	 *****************************/
	
	/**
	 * If Debug mode is enabled, this function writes messages to the log
	 * @param method		The name of the method being called
	 * @param message   A contextual message
	 */
	private void debug(String method, String message) {
		if (logger.isDebugEnabled()) {			
			logger.debug(method + " :: " + message);

		}
	}
	
	private void error(String method, Exception e) {
		// Errors are logged only when debug logging is enabled, so with debug off they are silent.
		if (logger.isDebugEnabled()) {
			logger.error(method,e);
		}
	}
	
}
