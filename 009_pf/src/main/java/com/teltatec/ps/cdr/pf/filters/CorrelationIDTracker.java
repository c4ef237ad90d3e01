/*
 * Gives each HTTP request a correlation ID and carries it in a cookie, a response header and an
 * added request header before the request moves down the filter chain. init reads the filter
 * settings into the cfg fields, and doFilter uses them on every request. For each request that is
 * neither without a URI nor on the ignored list, getCookie reuses an existing non-empty tracking
 * cookie. Otherwise getNewCookie takes the ID from the request parameter, then from the request
 * header, then from a random UUID, and issues it as a new cookie.
 */
package com.teltatec.ps.cdr.pf.filters;

import com.teltatec.ps.cdr.pf.filters.wrappers.HeaderMapRequestWrapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class will maintain a correlation ID using a cookie between other
 * services and PingFederate.
 */
public class CorrelationIDTracker implements Filter {

	private static final String DEFAULT_HEADER_CORRELATION_ID = "X-CorrelationId";
	private static final String DEFAULT_COOKIE_PF_TRACKING = "PF_TRACKING";
	private static final String DEFAULT_PARAM_CORRELATION_ID = "correlation-id";
	private static final String DEFAULT_FORCEUPDATE_ENDPOINTS = "/as/authorization.oauth2,/idp/startSSO.ping";
	private static final String DEFAULT_IGNORED_ENDPOINTS = "/.well-known/openid-configuration,/pf/heartbeat.ping";

	private final Log log = LogFactory.getLog(getClass());

	private String cfgRequestHeaderName = DEFAULT_HEADER_CORRELATION_ID;
	private String cfgResponseHeaderName = DEFAULT_HEADER_CORRELATION_ID;
	private String cfgCookieName = DEFAULT_COOKIE_PF_TRACKING;
	private String cfgCookieDomain;
	/**
	 * Stays -1 unless CorrelationCookieExpirySecs parses as an integer; the Servlet API treats a
	 * negative max age as a cookie that is not kept after the browser closes.
	 */
	private int cfgCookieExp = -1;
	private String cfgParameterName = DEFAULT_PARAM_CORRELATION_ID;
	/**
	 * Both sets hold exact request URI strings; getRequestURI excludes the query string, so
	 * "/pf/heartbeat.ping?x=1" still matches.
	 */
	private final Set<String> cfgForceUpdateEndpoints = new HashSet<>();
	private final Set<String> cfgIgnoredEndpoints = new HashSet<>();

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
		throws IOException, ServletException {
		log.debug("doFilter() :: Start");
		HttpServletRequest reqObj = (HttpServletRequest) req;
		// The request is wrapped even for ignored endpoints, so later filters always receive the
		// wrapper type.
		HeaderMapRequestWrapper requestWrapper = new HeaderMapRequestWrapper(reqObj);
		HttpServletResponse myResponse = (HttpServletResponse) resp;

		if (reqObj.getRequestURI() == null || cfgIgnoredEndpoints.contains(reqObj.getRequestURI())) {
			// no request URI or ignored endpoint, skip correlation handling.
		} else {

			// On force-update endpoints any existing cookie is ignored, so a parameter, header or
			// fresh UUID replaces the old ID and a new cookie is set.
			boolean ignoreCorrelationCookie = cfgForceUpdateEndpoints.contains(reqObj.getRequestURI());
			log.debug(
				String.format("Force correlation update for Uri [%s] is: %s", reqObj.getRequestURI(), ignoreCorrelationCookie));
			// get or create cookie.
			String correlationId = getCookie(reqObj, myResponse, cfgCookieName, ignoreCorrelationCookie).getValue();

			log.debug(cfgCookieName + ": " + correlationId);

			// set the correlation ID header for the response.
			myResponse.setHeader(cfgResponseHeaderName, correlationId);

			// set the correlation ID header for the request.
			requestWrapper.addHeader(cfgRequestHeaderName, correlationId);
		}

		chain.doFilter(requestWrapper, myResponse);
	}

	@Override
	public void init(FilterConfig config) {
		log.info("Initialising CorrelationID Tracker Filter");

		cfgRequestHeaderName = getConfiguration(config, "CorrelationRequestHeaderName", DEFAULT_HEADER_CORRELATION_ID);
		cfgResponseHeaderName = getConfiguration(config, "CorrelationResponseHeaderName", DEFAULT_HEADER_CORRELATION_ID);
		cfgCookieName = getConfiguration(config, "CorrelationCookieName", DEFAULT_COOKIE_PF_TRACKING);
		cfgCookieDomain = getConfiguration(config, "CorrelationCookieDomain", null);
		cfgParameterName = getConfiguration(config, "CorrelationRequestParameter", DEFAULT_PARAM_CORRELATION_ID);
		setConfigurationSet(config,cfgForceUpdateEndpoints, "CorrelationForceUpdateEndpoints", DEFAULT_FORCEUPDATE_ENDPOINTS );
		setConfigurationSet(config,cfgIgnoredEndpoints, "CorrelationIgnoredEndpoints", DEFAULT_IGNORED_ENDPOINTS);

		try {
			// With the setting absent or blank, getConfiguration returns null and
			// Integer.parseInt(null) throws NumberFormatException, which lands in the catch and
			// keeps -1.
			cfgCookieExp = Integer.parseInt(getConfiguration(config, "CorrelationCookieExpirySecs", null));
		} catch (NumberFormatException e) {
			cfgCookieExp = -1;
		}

	}

	private Cookie getCookie(HttpServletRequest req, HttpServletResponse resp, String name, boolean ignoreCorrelationCookie) {
		log.debug("getCookie :: Start");

		// getCurrentCookie iterates req.getCookies() without a null check, so this guard must stay
		// before both lookups.
		if (!ignoreCorrelationCookie && req.getCookies() != null) {

			// this cookie name allows each totally unique requestUri to have a specific tracking cookie.
			String resumePath = req.getRequestURI();
			// nameUUIDFromBytes yields the same UUID for the same URI bytes, so for example every
			// request to /as/authorization.oauth2 looks up one fixed cookie name of the form
			// PF_TRACKING-<uuid>.
			String resumePathGUID =  UUID.nameUUIDFromBytes(resumePath.getBytes()).toString();
			String resumePathCookieName = cfgCookieName  + "-" + resumePathGUID;

			Cookie returnCookie = getCurrentCookie(req, resumePathCookieName);
			if ( returnCookie != null) return returnCookie;

			// this cookie name is the standard CorrelationCookieName
			returnCookie = getCurrentCookie(req, name);
			if ( returnCookie != null) return returnCookie;
		}
		return getNewCookie(req,resp);
	}

	private Cookie getCurrentCookie(HttpServletRequest req, String name ) {
		for (Cookie cookie : req.getCookies()) {
			// A cookie with this name but an empty value is skipped, which causes the caller to
			// issue a new ID.
			if (cookie.getName().equals(name) && cookie.getValue() != null && !cookie.getValue().isEmpty()) {

				log.debug(name+ " cookie found: " + cookie.getValue());
				return cookie;
			}
		}
		return null;
	}

	private Cookie getNewCookie(HttpServletRequest req, HttpServletResponse resp) {

		String requestCorrelationId = req.getParameter(cfgParameterName);

		// A value made only of whitespace counts as missing, but a non-blank value is used
		// untrimmed, surrounding spaces included.
		if ((requestCorrelationId == null) || (requestCorrelationId.trim().equals(""))) {
			// parameter not found.
			requestCorrelationId = req.getHeader(cfgRequestHeaderName);
		} else {
			log.debug("Correlation ID provided as request parameter: " + requestCorrelationId);
		}

		if ((requestCorrelationId == null) || (requestCorrelationId.trim().equals(""))) {
			// header not found.
			requestCorrelationId = UUID.randomUUID().toString();
			log.debug("Correlation ID generated: " + requestCorrelationId);
		} else {
			log.debug("Correlation ID provided as request header: " + requestCorrelationId);
		}

		// The new cookie always uses cfgCookieName, not the per-URI name that getCookie also
		// checks.
		Cookie newCookie = createCookie(requestCorrelationId);
		resp.addCookie(newCookie);
		return newCookie;
	}

	private Cookie createCookie(String requestCorrelationId) {
		Cookie newCookie = new Cookie(cfgCookieName, requestCorrelationId);
		// The cookie is marked Secure, so browsers send it back only over HTTPS.
		newCookie.setSecure(true);
		newCookie.setMaxAge(cfgCookieExp);
		if (cfgCookieDomain != null && !cfgCookieDomain.isEmpty()) newCookie.setDomain(cfgCookieDomain);

		// Define SameSite path as JEE does not accept the value.
		newCookie.setPath("/; SameSite=None;");
		return newCookie;
	}

	private void setConfigurationSet(
		FilterConfig config,
		Set<String> endpoints,
		String configurationName,
		String defaultValue) {
		String configurationValue = getConfiguration(config, configurationName, defaultValue);

		if (configurationValue == null || configurationValue.isEmpty()) {
			return;
		}
		// Entries are not trimmed, so "a, b" stores " b", which can never equal a request URI;
		// list endpoints without spaces.
		String[] configurationSplit = configurationValue.split(",");
		// addAll adds to whatever the set already holds, and repeated entries collapse into one.
		endpoints.addAll(Arrays.asList(configurationSplit));
	}

	private String getConfiguration(FilterConfig config, String configurationName, String defaultValue) {
		String configurationValue =  config.getInitParameter(configurationName);

		// Blank values fall back to the default, while a non-blank value is returned exactly as
		// given, without trimming.
		if (configurationValue == null || configurationValue.trim().equals("")) {
			// config not found.
			return defaultValue;
		}
		return configurationValue;
	}

}
