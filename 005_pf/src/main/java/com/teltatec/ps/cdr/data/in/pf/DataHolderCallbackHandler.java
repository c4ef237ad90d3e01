/*
 * Handles the browser's return from a data holder's authorization step and sends it on to the
 * resume path stored in the encrypted state. handle picks a route from the request parameters. If
 * state is present, it relays directly. If only response is present, it decrypts and parses the
 * JARM token to get the state, then relays. With no parameters, it serves a script that moves any
 * URL fragment into the query string, so the reload arrives with parameters. handleRelay decrypts
 * the state into the resume path and accepts only paths under "/as/". It then appends every
 * incoming parameter and redirects.
 */
package com.teltatec.ps.cdr.data.in.pf;

import com.teltatec.ps.cdr.data.in.pf.utils.JWTUtilities;
import com.teltatec.ps.cdr.data.in.pf.utils.SimpleStateEncryptionUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.sourceid.websso.servlet.adapter.Handler;

public class DataHolderCallbackHandler implements Handler {

	private static final String PARAM_STATE = "state";
	private static final String PARAM_RESPONSE = "response";

	/**
	 * Browsers never send the fragment to the server. The script replaces the first "#" with "?"
	 * and reopens the page in the top window. For example, "callback#code=a&state=b" becomes
	 * "callback?code=a&state=b".
	 */
	private static final String HTML_RELAYFRAGMENTS = "<script type=\"text/javascript\">\n" +
	        "if(window.location.hash) {\n" +
	        "      var urllocation = window.location.href;\n" +
	        "      urllocation = urllocation.replace(\"#\",\"?\");\n" +
	        "      window.open(urllocation, '_top');\n" +
	        "  } else {\n" +
	        "      // No hash found\n" +
	        "  }\n" +
	        "</script>";

	private final JWTUtilities jwtUtils = new JWTUtilities();

	@Override
	public void handle(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		if (req.getParameterNames() != null && req.getParameterNames().hasMoreElements()) {
			// params returned - so forward
			if (StringUtils.isNotEmpty(req.getParameter(PARAM_STATE))) {
				handleRelay(req, resp, req.getParameter(PARAM_STATE));
			}
			else if (StringUtils.isNotEmpty(req.getParameter(PARAM_RESPONSE))) {
				handleRelayJARM(req, resp, req.getParameter(PARAM_RESPONSE));
			}
			else {
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid callback - no code response provided");
			}
		}
		else {
			// no params - render some html with javascript to convert the fragments to
			// query params
			handleCallback(resp);
		}
	}

	private void handleCallback(HttpServletResponse resp) throws IOException {
		resp.setHeader("Content-Type", "text/html");
		// Try-with-resources closes the writer once the script is written, which completes the
		// response body.
		try (PrintWriter writer = resp.getWriter()) {
			writer.write(HTML_RELAYFRAGMENTS);

		}
	}
	
	private void handleRelayJARM(HttpServletRequest req, HttpServletResponse resp, String jarmResponse)
			throws IOException {

		// The JWE is decrypted to its inner JWS first. An empty result means decryption failed,
		// and the request gets a 400.
		String jwt = jwtUtils.getJWSFromJWE(jarmResponse);
		if (StringUtils.isEmpty(jwt)) {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Could not decrypt JARM response");
			return;
		}
		
		JSONObject jarmResponseJSON = jwtUtils.getJSONObjectFromJWT(jwt);
		if (jarmResponseJSON == null) {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Could not parse JARM response");
			return;
		}
		
		try {
			// In org.json, getString throws JSONException for a missing key, so the catch below
			// usually reports an absent state rather than the null check.
			String queryState = jarmResponseJSON.getString(PARAM_STATE);
			
			if (queryState == null) {
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid callback - no state provided");
				return;
			}
			
			// The relay still forwards the request's own parameters, such as the raw response
			// token, not the decoded claims.
			handleRelay(req, resp, queryState);
		}
		catch(JSONException | ServletException e) {
			// A ServletException thrown by handleRelay is also turned into a 400 here.
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Could not determine state");
		}

	}

	// forward the callback onto the resume url carried in the encrypted state
	private void handleRelay(HttpServletRequest req, HttpServletResponse resp, String queryState)
			throws ServletException, IOException {

		String resumeUrl = SimpleStateEncryptionUtil.decrypt(queryState);
		if (StringUtils.isEmpty(resumeUrl)) {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Resume url could not be determined");
			return;
		}
		else if (!resumeUrl.startsWith("/as/")) {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid resume url");
			return;
		}

		// build up redirect including any query params
		StringBuilder stringBuilder = new StringBuilder(resumeUrl);
		// Picks the separator. For example, "/as/x?a=1" becomes "/as/x?a=1&state=s", and "/as/x"
		// becomes "/as/x?state=s".
		if (resumeUrl.contains("?")) {
			stringBuilder.append('&');
		}
		else {
			stringBuilder.append('?');
		}

		// Every parameter, state included, is forwarded. Only the first value of a repeated name
		// is kept, because getParameter returns just that one.
		Enumeration<String> parameterNames = req.getParameterNames();
		while (parameterNames.hasMoreElements()) {
			String parameterName = parameterNames.nextElement();
			// The value gets UTF-8 form encoding, where a space becomes "+". The parameter name is
			// appended without encoding.
			String parameterValue = URLEncoder.encode(req.getParameter(parameterName), "UTF-8");

			stringBuilder.append(parameterName).append('=').append(parameterValue);
			if (parameterNames.hasMoreElements()) {
				stringBuilder.append('&');
			}
		}

		String redirectUrl = stringBuilder.toString();
		// sendRedirect answers with a redirect status and sets the Location header to the built
		// relative URL.
		resp.sendRedirect(redirectUrl);
	}

}
