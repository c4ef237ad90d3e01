/*
 * Handles a POST that revokes one stored access grant, named by the cdr_arrangement_id request
 * parameter, for a client that proves itself with a private-key JWT assertion. If the client
 * assertion fails, the response is 401 with an OAuth-style JSON error. A missing arrangement id,
 * or a grant that does not exist or belongs to another client, gives 422 with a JSON error body.
 * Otherwise the grant is revoked through the AccessGrantManager and the response is 204 with no
 * body.
 */
package com.teltatec.ps.cdr.pf.cdr.sharing_arrangement_id;

import com.teltatec.sdk.accessgrant.AccessGrant;
import com.teltatec.sdk.accessgrant.AccessGrantManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Optional;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpStatus;
import org.json.simple.JSONObject;
import org.sourceid.oauth20.domain.Client;
import org.sourceid.oauth20.handlers.AccessTokenRequestException;
import org.sourceid.oauth20.validate.ClientJwtValidator;
import org.sourceid.oauth20.validate.ClientPrivateKeyJwtValidator;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;

public class CDRArrangementServlet extends HttpServlet {
    private final Log log = LogFactory.getLog(this.getClass());
    /**
     * Fetched once in the constructor and shared by every request this servlet instance handles.
     */
    private final AccessGrantManager grantManager;
    private static final long serialVersionUID = 1L;

    public CDRArrangementServlet() {
        this.grantManager = MgmtFactory.getAccessGrantManager();
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Client clientObject;
        // Set before any branch so that both the 401 and the 422 bodies go out as JSON.
        response.setContentType("application/json");
        ClientJwtValidator jwtValidator = new ClientPrivateKeyJwtValidator();
        try {
            // Reads the client assertion from the request; a thrown exception and a null result
            // both end in the same 401.
            clientObject = jwtValidator.getValidClient(request);
        } catch (AccessTokenRequestException e) {
            log.error("Error validating client assertion", e);
            setUnauthorized(response);
            return;
        }
        if (clientObject == null) {
            log.error("Error validating client assertion");
            setUnauthorized(response);
            return;
        }

        String arrangementId = getArrangementIDValue(request);
        // isEmpty covers both an absent parameter (getParameter returns null) and an empty value;
        // there is no id to echo, so the body carries no detail.
        if (StringUtils.isEmpty(arrangementId)) {
            setUnprocessableEntity(response, Optional.empty());
            return;
        }
        AccessGrant grantObject = grantManager.getByGuid(arrangementId);
        // An unknown grant and a grant whose client id differs from the authenticated client both
        // produce the same 422 body. StringUtils.equals compares null-safely.
        if (grantObject == null || !StringUtils.equals(grantObject.getClientId(), clientObject.getClientId())) {
            setUnprocessableEntity(response, Optional.of(arrangementId));
            return;
        }

        // Revokes by the guid stored on the grant itself, only after the ownership check above has
        // passed.
        grantManager.revokeGrant(grantObject.getGuid());
        setSuccess(response);
    }

    @Override
    public void destroy() {
    }

    /**
     * Writes the CDS error JSON; the detail field is added only when the Optional holds the
     * submitted id.
     */
    private void setUnprocessableEntity(HttpServletResponse response, Optional<String> arrangementIdOpt) throws IOException {
        response.setStatus(HttpStatus.SC_UNPROCESSABLE_ENTITY);
        JSONObject responseObj = new JSONObject();
        responseObj.put("title", "Invalid Consent Arrangement");
        responseObj.put("code", "urn:au-cds:error:cds-all:Authorisation/InvalidArrangement");
        responseObj.put("description", "The client submitted an invalid arrangement identifier or the identifier could not be found");
        arrangementIdOpt.ifPresent(arrangementIdString -> responseObj.put("detail", arrangementIdString));
        // try-with-resources closes the writer after printing, which completes the response body.
        try (PrintWriter printWriter = response.getWriter()){
            printWriter.print(responseObj.toJSONString());
        }
    }


    private void setUnauthorized(HttpServletResponse response) throws IOException {
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);

        JSONObject responseObj = new JSONObject();
        responseObj.put("error", "invalid_client");
        responseObj.put("error_description", "Unable to verify client assertion");
        try (PrintWriter printWriter = response.getWriter()) {
            printWriter.print(responseObj.toJSONString());
        }
    }

    private void setSuccess(HttpServletResponse response) {
        response.setStatus(HttpServletResponse.SC_NO_CONTENT);
    }

    private String getArrangementIDValue(HttpServletRequest request) {
        return request.getParameter("cdr_arrangement_id");
    }
}
