package com.teltatec.ps.cdr.pf.cdr.par;

import com.teltatec.ps.cdr.pf.clientregistration.utilities.CDRAURequestUtils;
import com.teltatec.ps.cdr.pf.utils.RequestParameterWrapper;
import com.teltatec.ps.connectid.pds.utilities.HttpResponseObj;
import com.teltatec.ps.connectid.pds.utilities.MASSLClientUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.sourceid.oauth20.domain.Client;
import org.sourceid.oauth20.handlers.AccessTokenRequestException;
import org.sourceid.oauth20.validate.ClientJwtValidator;

/***
 * Servlet to support PAR requests (RFC 9126) 
 */
public class PARRequestServlet extends HttpServlet {

	private static final String DEFAULT_PF = "https://localhost:9031";
	private static final String REF_DROPOFF = "/ext/ref/dropoff";
	private static final String DEFAULT_REQUEST_URI_PREFIX = "urn:ietf:params:oauth:request_uri:";
	private static final int DEFAULT_REQUEST_URI_TIMEOUT = 30;//seconds

	/**
	 * The parameter name of the request object JWT.
	 */
	public static final String REQUEST = "request";

	/** HTTP Status code for successful response. */
	public static final int SUCCESS_STATUS_CODE = 200;
	
	/** The number of sections expected in a JWT request object. */
	public static final int REQUEST_OBJECT_LENGTH = 3;
	
	/** Logger for this class. */
	private final Log log = LogFactory.getLog(getClass());

	private String requestUriPrefix = DEFAULT_REQUEST_URI_PREFIX;
	private String pingfederateBaseUrl = DEFAULT_PF;
	private String pfRefUsername;
	private String pfRefPassword;
	private String pfRefAdapter;
	private int requestUriTimeout = DEFAULT_REQUEST_URI_TIMEOUT;

	/** Default serial version Id. */
	private static final long serialVersionUID = 1L;

	/**
	 * Load the servlet configuration
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		requestUriPrefix = getConfiguration(config, "RequestURIPrefix", DEFAULT_REQUEST_URI_PREFIX);
		pingfederateBaseUrl = getConfiguration(config, "PFBaseURL", DEFAULT_PF);
		pfRefUsername = getConfiguration(config, "PFAgentlessUsername", "");
		pfRefPassword = getConfiguration(config, "PFAgentlessPassword", "");
		pfRefAdapter = getConfiguration(config, "PFAgentlessAdapterId", "");
		try {
			requestUriTimeout = Integer.parseInt(getConfiguration(config, "RequestURITimeout", String.valueOf(DEFAULT_REQUEST_URI_TIMEOUT)));
		} catch (NumberFormatException e) {
			requestUriTimeout = DEFAULT_REQUEST_URI_TIMEOUT;
		}
	}

	/**
	 * PAR Request post handler
	 * @param request Servlet request
	 * @param response Servlet Response
	 * @throws IOException Failure to write
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		log.debug("doPost() :: Start");
		response.setContentType("application/json");

		Client clientObject = null;
		ClientJwtValidator jwtValidator = new ClientJwtValidator();
		try {
			clientObject = jwtValidator.getValidClient(request);
		} catch (AccessTokenRequestException e) {
			log.error("Error validating client assertion", e);
		}
		if (clientObject == null) {
			log.error("Error validating client assertion");
			setUnauthorized(response);
			return;
		}

		//Build the parameters to submit to PF
		JSONObject dropoffObject = new JSONObject();

		for (String paramName : request.getParameterMap().keySet()) {
			// The request object is handled separately
			if (!paramName.equalsIgnoreCase(REQUEST)) {
				dropoffObject.put(paramName, request.getParameter(paramName));
			}
		}

		try {
			processRequestObject(request, clientObject, dropoffObject);
		} catch (InvalidPARException e) {
			log.error("Could not verify the request object", e);
			setBadRequest(response, e.getErrorCode(), e.getMessage());
			return;
		}
		
		String requestUri = dropUserDetails(dropoffObject);
		if (requestUri == null) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}
		setSuccess(response, requestUri);
	}

	public void destroy() {
		//nothing to do
	}

	private void setBadRequest(HttpServletResponse response, String error, String description) throws IOException {
		response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		JSONObject responseObj = new JSONObject();
		responseObj.put("error", error);
		responseObj.put("error_description", description);
		try (PrintWriter printWriter = response.getWriter()) {
			printWriter.print(responseObj.toJSONString());
		}
	}

	private void setSuccess(HttpServletResponse response, String requestUri) throws IOException {
		log.debug("setSuccess() :: Start ");
		log.debug("setSuccess() :: response: ");
		response.setStatus(HttpServletResponse.SC_CREATED);
		
		
		String validatedRequestUri = validateResponse(requestUri);
		
		
		JSONObject responseObject = new JSONObject();
		responseObject.put("request_uri", validatedRequestUri);
		responseObject.put("expires_in", this.requestUriTimeout);
		try (PrintWriter printWriter = response.getWriter()) {
			printWriter.print(responseObject.toJSONString());
		}
	}

	private void setUnauthorized(HttpServletResponse response) throws IOException {
		response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		JSONObject responseObj = new JSONObject();
		responseObj.put("error", "invalid_client");
		responseObj.put("error_description", "Unable to verify client assertion");
		try (PrintWriter printWriter = response.getWriter()) {
			printWriter.print(responseObj.toJSONString());
		}
	}

	private String dropUserDetails(JSONObject requestParameters) {
		log.debug("dropUserDetails() :: START");

		String refDropoffEndpoint = pingfederateBaseUrl + REF_DROPOFF;
		String data = requestParameters.toJSONString();

		// Build the HTTP headers
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");
		headers.put("Accept", "application/json");
		headers.put("ping.uname", pfRefUsername);
		headers.put("ping.pwd", pfRefPassword);
		headers.put("ping.instanceId", pfRefAdapter);
		// Drop off the parameters at the endpoint
		HttpResponseObj dropoffResponse = null;
		try {
			dropoffResponse = MASSLClientUtils.executeHTTP(refDropoffEndpoint, "POST", headers, data, null, null, true, 10000);
		} catch (IOException | KeyManagementException | CertificateException | UnrecoverableKeyException
				| NoSuchAlgorithmException | KeyStoreException e) {
			return null;
		}
		if (dropoffResponse == null) {
			return null;

		}
		if (dropoffResponse.getStatusCode() != SUCCESS_STATUS_CODE) {
			log.error("dropUserDetails() :: Unsuccessful status code: " + dropoffResponse.getStatusCode());
			return null;
		}

		// Parse the response
		JSONParser parser = new JSONParser();

		JSONObject jsonRespObj;
		try {
			jsonRespObj = (JSONObject) parser.parse(dropoffResponse.getResponseBody());
		} catch (ParseException e) {
			return null;
		}

		String referenceValue = (String) jsonRespObj.get("REF");
		log.debug("dropUserDetails() :: response: " + dropoffResponse.getResponseBody());

		return requestUriPrefix + referenceValue;
	}

	/**
	 * Ensure the request object is present, valid and verify request parameter values
	 * @param request HTTP request
	 * @param clientObject the authenticated client
	 * @param dropoffObject the parameters to drop off, extended with values from the request object
	 * @throws InvalidPARException if the request object is invalid
	 */
	private void processRequestObject(HttpServletRequest request, Client clientObject, JSONObject dropoffObject) throws InvalidPARException {
		String requestObject = request.getParameter(REQUEST);
		//no request object? then the client_id and redirect_uri parameters must be the client's
		if (requestObject == null) {
			if (!StringUtils.equals(clientObject.getClientId(), request.getParameter("client_id"))
					|| !clientObject.getRedirectUris().contains(request.getParameter("redirect_uri"))) {
				throw new InvalidPARException("invalid_request", "Could not validate client_id or redirect_uri");
			}
			return;
		}
		//now verify the parts
		String[] splitRequestObject = requestObject.split("\\.");
		if (splitRequestObject.length != REQUEST_OBJECT_LENGTH) {
			throw new InvalidPARException("invalid_request_object", "Invalid request object");
		}
		

		JSONParser parser = new JSONParser();
		byte[] decodedContent = Base64.getUrlDecoder().decode(splitRequestObject[1].getBytes());
		String requestClaimString = new String(decodedContent);
		
		JSONObject requestContent;
		try {
			requestContent = (JSONObject) parser.parse(requestClaimString);
		} catch (ParseException e) {
			throw (InvalidPARException) new InvalidPARException("invalid_request_object", "An error occurred parsing the request object").initCause(e);
		}
		if (requestContent == null) {
			throw new InvalidPARException("invalid_request_object", "Invalid request object");
		}
		//ensure no request_uri
		if (!StringUtils.isEmpty(getClaimFromRequestObject(requestContent,"request_uri"))) {
			throw new InvalidPARException("invalid_request_object", "request_uri should not be presented to PAR request object");
		}
		if (!StringUtils.isEmpty(request.getParameter("request_uri"))) {
			throw new InvalidPARException("invalid_request", "request_uri should not be presented to PAR request");
		}
		
		//validate the client and redirect_uri
		String clientId = getClaimFromRequestObject(requestContent,"client_id");
		if (StringUtils.isEmpty(clientId)) {
			throw new InvalidPARException("invalid_request_object", "Could not determine client_id from request object");
		} else if (!StringUtils.equals(clientObject.getClientId(), clientId)) {
			throw new InvalidPARException("invalid_request_object", "Could not validate client_id");
		}
		String redirectUri = getClaimFromRequestObject(requestContent,"redirect_uri");
		//fall back to the redirect_uri request parameter when the request object has none
		if (redirectUri == null && !StringUtils.isEmpty(request.getParameter("redirect_uri"))) {
			redirectUri = request.getParameter("redirect_uri");
			if (!clientObject.getRedirectUris().contains(redirectUri)) {
				throw new InvalidPARException("invalid_request", "Invalid redirect_uri");
			}
		} else if (!clientObject.getRedirectUris().contains(redirectUri)) {
			throw new InvalidPARException("invalid_request_object", "Invalid redirect_uri from request object");
		}
		// verify the exp value is set
		Object exp = getClaimFromRequestObject(requestContent,"exp");
		if (exp == null) {
			throw new InvalidPARException("invalid_request_object", "Missing exp member from request object");
		}
		
		//verify the openid scope is set in request object
		String scope = getClaimFromRequestObject(requestContent,"scope");
		
		if (scope == null) {
			throw new InvalidPARException("invalid_request_object", "Request object missing scopes");
		}
		//do we contain the openid claim?
		String[] scopeSplit = scope.split(" ");
		List<String> scopeList = Arrays.asList(scopeSplit);
		boolean hasOpenIDScope = scopeList.contains("openid");
		if (!hasOpenIDScope) {
			throw new InvalidPARException("invalid_request_object", "Request object missing openid scope");
		}
		//validate the response type
		String responseType = getClaimFromRequestObject(requestContent,"response_type");
		if (StringUtils.isEmpty(responseType)) {
			throw new InvalidPARException("invalid_request_object", "Could not determine response_type from request object");
		} 
		//Inject parameters for (optional) signature verification
		RequestParameterWrapper requestWrapper = new RequestParameterWrapper(request);
		requestWrapper.addParameter("client_id", clientId);
		requestWrapper.addParameter("response_type", responseType);

		//may contain cdr_arrangement_id
		//Verify that the cdr_arrangement_id is valid
		String arrangementId = getClaimFromRequestObject(requestContent,"cdr_arrangement_id");
		if (!StringUtils.isEmpty(arrangementId)) {
			//ensure this is active and issued to us
			CDRAURequestUtils.getValidatedArrangementId(clientId, arrangementId, null);
			
		}
		//add parameters to dropoff object
		dropoffObject.put("client_id", clientId);
		dropoffObject.put("response_type", responseType);
		dropoffObject.put(REQUEST, requestObject);

	}

	/**
	 * Single point of access for claims in a request object
	 * @param requestContent Content of a request object
	 * @param claimName name of the claim
	 * @return the claim value as a string, or null if the claim is not present
	 */
	private String getClaimFromRequestObject(JSONObject requestContent, String claimName) {
		if (!requestContent.containsKey(claimName)) {
			return null;
		}
		return requestContent.get(claimName).toString();
	}

	/**
	 * Get configuration when the servlet inits
	 * @param config servlet config
	 * @param configurationName the name of the configuration
	 * @param defaultValue the default to use if the config is not set
	 * @return the config value
	 */
	private String getConfiguration(ServletConfig config, String configurationName, String defaultValue) {
		String configurationValue = config.getInitParameter(configurationName);
		if (configurationValue == null || configurationValue.trim().equals("")) {
			configurationValue = defaultValue;
		}

		return configurationValue;
	}
	/**
	 * Perform very simple validation of user input
	 * @param stringToValidate string to validate for user input vulnerabilities
	 * @return sanitised input
	 */
	private String validateResponse(String stringToValidate){
		String validatedString = stringToValidate;
		
		if(StringUtils.isNotBlank(validatedString)){
			//remove characters that are unsafe in the response
			validatedString = validatedString.trim().replace("--", "");
			validatedString = validatedString.trim().replace("\\", "");
			validatedString = validatedString.trim().replace("\"", "");
			validatedString = validatedString.trim().replace("%", "");
			validatedString = validatedString.trim().replace("*", "");
			validatedString = validatedString.trim().replace("\\|", "");
			validatedString = validatedString.trim().replace("<", "");
			validatedString = validatedString.trim().replace(">", "");
			validatedString = validatedString.trim().replace("&", "");
		}
		return validatedString;
	}

	
}
