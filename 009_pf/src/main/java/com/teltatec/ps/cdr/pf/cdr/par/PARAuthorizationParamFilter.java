package com.teltatec.ps.cdr.pf.cdr.par;

import com.teltatec.ps.cdr.pf.utils.RequestParameterWrapper;
import com.teltatec.ps.connectid.pds.utilities.HttpResponseObj;
import com.teltatec.ps.connectid.pds.utilities.MASSLClientUtils;
import com.teltatec.sdk.template.TemplateRendererUtil;
import com.teltatec.sdk.template.TemplateRendererUtilException;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Filter to ensure all request parameters match the pushed authorization request parameters
 */
public class PARAuthorizationParamFilter implements Filter {

	private static final String REF_PICKUP = "/ext/ref/pickup";
	private static final String DEFAULT_PF = "https://localhost:9031";
	private static final String DEFAULT_REQUEST_URI_PREFIX = "urn:ietf:params:oauth:request_uri:";

	/** HTTP Status code for successful response. */
	public static final int SUCCESS_STATUS_CODE = 200;

	/** Logger for this class. */
	private final Log log = LogFactory.getLog(getClass());

	private String requestUriPrefix = DEFAULT_REQUEST_URI_PREFIX;
	private String pingfederateBaseUrl = DEFAULT_PF;
	private String pfRefUsername;
	private String pfRefPassword;
	private String pfRefAdapter;

	/**
	 * Destroy the filter.
	 *
	 * {@inheritDoc}
	 */
	@Override
	public void destroy() {
		//nothing to do
	}

	/**
	 * Check the request parameters
	 *
	 * {@inheritDoc}
	 */
	@Override
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest reqObj = (HttpServletRequest) req;
		RequestParameterWrapper requestWrapper = new RequestParameterWrapper(reqObj);
		HttpServletResponse myResponse = (HttpServletResponse) resp;
		//is this an AS provioded PAR reference coming in?
		if (reqObj.getParameter("request_uri") != null && null != reqObj.getRequestURI()
				&& reqObj.getRequestURI().contains("/as/authorization.oauth2")) {
			if (!reqObj.getParameter("request_uri").startsWith(requestUriPrefix)) {
				log.debug("request_uri has incorrect prefix");
				setError(reqObj, myResponse);
				return;
			}
			String refToken = reqObj.getParameter("request_uri").replace(requestUriPrefix, "");
			//now attempt to resolve it
			JSONObject parParameters = pickupRef(refToken);
			if (parParameters == null || parParameters.isEmpty()) {
				log.debug("PAR values not resolved");
				setError(reqObj, myResponse);
				return;
			} else {
				log.debug("PAR values resolved");
				//verify that all of the parameters match
				for (Object key : parParameters.keySet()) {
					String paramName = key.toString();
					String paramValue = parParameters.get(key).toString();

					String actualValue = req.getParameter(paramName);
					if (actualValue != null && !paramValue.equals(actualValue)) {
						log.debug("request_uri contains mismatched parameter values");
						setError(reqObj, myResponse);
						return;
					}

					requestWrapper.addParameter(paramName, paramValue);
				}
				//PAR injected in our code, PF no need to know about this
				requestWrapper.removeParameter("request_uri");
				chain.doFilter(requestWrapper, myResponse);
				return;
			}
		}
		chain.doFilter(req, myResponse);

	}

	/**
	 * Set error message
	 *
	 * @param reqObj
	 *            Request
	 * @param myResponse
	 *            Response
	 * @throws TemplateRendererUtilException
	 *             If the error page could not be rendered
	 */
	private void setError(HttpServletRequest reqObj, HttpServletResponse myResponse) throws TemplateRendererUtilException {
		if (log.isDebugEnabled()) {
			log.debug("PAR values not resolved");
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("errorCode", "400");
		params.put("CurrentPingFedBaseURL", "/");
		params.put("message", "Unknown or invalid request_uri");
		myResponse.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		TemplateRendererUtil.render(reqObj, myResponse, "http.error.page.template.html", params);
	}

	/**
	 * Initialize the filter.
	 *
	 * {@inheritDoc}
	 */
	public void init(FilterConfig config) {
		log.info("Initialising CorrelationID Tracker Filter");
		requestUriPrefix = getConfiguration(config, "RequestURIPrefix", DEFAULT_REQUEST_URI_PREFIX);
		pingfederateBaseUrl = getConfiguration(config, "PFBaseURL", DEFAULT_PF);
		pfRefUsername = getConfiguration(config, "PFAgentlessUsername", "");
		pfRefPassword = getConfiguration(config, "PFAgentlessPassword", "");
		pfRefAdapter = getConfiguration(config, "PFAgentlessAdapterId", "");

	}

	/**
	 * Get the configuration value from a configuration instance.
	 *
	 * @param config
	 *            The target configuration to retrieve
	 * @param configurationName
	 *            Name of the configuration attribute to retrieve
	 * @param defaultValue
	 *            Default value of the configuration attribute
	 * @return Returns the default value of the attribute if the attribute does not exist, or if it is blank.
	 */
	private String getConfiguration(FilterConfig config, String configurationName, String defaultValue) {
		String configurationValue = config.getInitParameter(configurationName);
		if (configurationValue == null || configurationValue.trim().equals("")) {
			configurationValue = defaultValue;
		}

		return configurationValue;
	}

	/**
	 * Resolve PAR parameters from PF
	 *
	 * @param ref
	 *            Reference to be resolved
	 * @return JSON parameters
	 */
	private JSONObject pickupRef(String ref) {
		String refPickupEndpoint = pingfederateBaseUrl + REF_PICKUP;
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");
		headers.put("Accept", "application/json");
		headers.put("ping.uname", pfRefUsername);
		headers.put("ping.pwd", pfRefPassword);
		headers.put("ping.instanceId", pfRefAdapter);
		// Pick up the reference at the endpoint
		HttpResponseObj pickupResponse = null;
		try {
			pickupResponse = MASSLClientUtils.executeHTTP(refPickupEndpoint + "?REF=" + URLEncoder.encode(ref, "UTF-8"), "GET", headers, "", null, null, true, 10000);
		} catch (IOException | KeyManagementException | KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException
				| CertificateException e) {
			return null;
		}
		if (pickupResponse == null) {
			return null;

		}
		if (pickupResponse.getStatusCode() != SUCCESS_STATUS_CODE) {
			return null;
		}

		// Parse the response
		JSONParser parser = new JSONParser();

		JSONObject jsonRespObj;
		try {
			jsonRespObj = (JSONObject) parser.parse(pickupResponse.getResponseBody());
		} catch (ParseException e) {
			return null;
		}
		return jsonRespObj;
	}
}
