/*
 * Stores a fingerprint and a username as named attributes through the inherited session state
 * support. Values are read back as trimmed strings, and both are removed together on clear.
 */
package com.teltatec.ps.pf.adapter.idp.helpers;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.sourceid.saml20.adapter.state.SessionStateSupport;

public class SessionHelper extends SessionStateSupport {

	private static final Log LOGGER = LogFactory.getLog(SessionHelper.class);

	/**
	 * These keys are shared by the getters, setters and clear; renaming one leaves values stored
	 * under the old key unreachable.
	 */
	private static final String FINGERPRINT = "FINGERPRINT";
	private static final String USERNAME = "USERNAME";


	/**
	 * Null, empty and whitespace-only values all come back as null, so callers see a single absent
	 * case; e.g. "  bob " returns "bob".
	 */
	private static String valueOf(Object obj) {
		return (obj == null) ? null : StringUtils.trimToNull(obj.toString());
	}

	public String getFingerprint(HttpServletRequest request, HttpServletResponse response) {
		LOGGER.trace("getFingerprint");
		// Any stored object is turned into text with toString before it is trimmed.
		Object valueObj = getAttribute(FINGERPRINT, request, response);
		return valueOf(valueObj);
	}

	public void setFingerprint(String value, HttpServletRequest request, HttpServletResponse response) {
		LOGGER.trace("setFingerprint");
		setAttribute(FINGERPRINT, value, request, response, false);
	}

	public String getUsername(HttpServletRequest request, HttpServletResponse response) {
		LOGGER.trace("getUsername");
		Object valueObj = getAttribute(USERNAME, request, response);
		return valueOf(valueObj);
	}

	public void setUsername(String value, HttpServletRequest request, HttpServletResponse response) {
		LOGGER.trace("setUsername");
		setAttribute(USERNAME, value, request, response, false);
	}

	public void clear(HttpServletRequest request, HttpServletResponse response) {
		LOGGER.trace("clear");

		// Both keys are removed, so later getters return null until the values are set again.
		removeAttribute(FINGERPRINT, request, response);
		removeAttribute(USERNAME, request, response);
	}

}
