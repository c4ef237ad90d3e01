/*
 * Receives the identity provider's redirect at the registered callback path and forwards it to the
 * suspended login. It decrypts the state parameter back into the resume path, accepts only paths
 * that start with "/as/", and sends the browser there with every request parameter attached, so
 * the adapter's return leg sees both code and state.
 */
package com.teltatec.ps.connectid.rp.pf;

import com.teltatec.ps.connectid.rp.pf.utils.SimpleStateEncryptionUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.sourceid.websso.servlet.adapter.Handler;

/**
 * Handles the redirection back to SOURCEid by formatting the returned OAuth parameters using the state parameter.
 */
public class ConnectIDRelyingPartyCallbackHandler implements Handler {

    private static final String PARAM_STATE = "state";

    public void handle(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Requests without state get a 400, because the resume path can only come from state.
        if (StringUtils.isNotEmpty(req.getParameter(PARAM_STATE))) {
            handleRelay(req, resp, req.getParameter(PARAM_STATE));
        } else {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid callback - no code response provided");
        }
    }

    private void handleRelay(HttpServletRequest req, HttpServletResponse resp, String queryState) throws ServletException, IOException {
        String resumeUrl = SimpleStateEncryptionUtil.decrypt(queryState);
        if (StringUtils.isEmpty(resumeUrl)) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Resume url could not be determined");
            return;
        } else if (!resumeUrl.startsWith("/as/")) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid resume url");
            return;
        }

        // Build the redirect back to the resume url
        StringBuilder stringBuilder = new StringBuilder(resumeUrl);
        // A resume path such as "/as/x/resume" gets "?", and one that already has a query gets "&"
        // before the relayed parameters.
        if (resumeUrl.contains("?")) {
        	stringBuilder.append('&');
        } else {
        	stringBuilder.append('?');
        }
                
        Enumeration<String> parameterNames = req.getParameterNames();
        while (parameterNames.hasMoreElements()) {
            String parameterName = parameterNames.nextElement();
            // Each name and value is URL-encoded in UTF-8, and only the first value of a repeated
            // parameter is relayed.
            String parameterValue = URLEncoder.encode(req.getParameter(parameterName), "UTF-8");
            stringBuilder.append(URLEncoder.encode(parameterName, "UTF-8")).append('=').append(parameterValue);
            if (parameterNames.hasMoreElements()) {
            	stringBuilder.append('&');
            }
        }
        
        String redirectUrl = stringBuilder.toString();
        // The relayed query includes state, which is what makes lookupAuthN take the code-exchange
        // branch.
        resp.sendRedirect(redirectUrl);
    }
}
