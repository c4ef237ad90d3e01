/*
 * Implements the first authentication step, which ties a username to a device fingerprint.
 * lookupAuthN takes the username from the input parameters and saves it in sessionHelper, or reads
 * it back from sessionHelper when none was passed. It then asks the inherited getFingerprintState
 * where a fingerprint came from. With no posted fingerprint it renders the fingerprint template
 * and returns IN_PROGRESS so the browser posts back. With a posted one it checks the match, stores
 * the fingerprint, clears the session state and returns SUCCESS with the username attribute. JWT
 * errors end in FAILURE with a message.
 */
package com.teltatec.ps.pf.adapter.idp;

import com.teltatec.sdk.AuthnAdapterResponse;
import com.teltatec.sdk.AuthnAdapterResponse.AUTHN_STATUS;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.lang.JoseException;
import org.sourceid.saml20.adapter.AuthnAdapterException;

public class PreRememberLastUserAdapter extends AbstractRememberLastUserAdapter {

    private static final Log LOGGER = LogFactory.getLog(PreRememberLastUserAdapter.class);

    /**
     * Key of the returned attribute; it matches the single "username" attribute declared in the
     * configuration's contract.
     */
    private static final String PARAMETER_USERID = "username";

    public PreRememberLastUserAdapter() {
        // PRE makes the configuration offer the fingerprint template field and leave out the
        // confirmation fields.
        super("(Pre) Remember Last User Adapter", AdapterStage.PRE);
    }

    @Override
    public AuthnAdapterResponse lookupAuthN(HttpServletRequest request, HttpServletResponse response, Map<String, Object> inParameters)
            throws AuthnAdapterException, IOException {
        LOGGER.debug("=== lookupAuthN(...) START ===");
        AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();

        // FAILURE is the starting status, so any fingerprint state the switch does not list ends
        // as FAILURE.
        authnAdapterResponse.setAuthnStatus(AUTHN_STATUS.FAILURE);

        // trimToNull turns a blank or whitespace-only parameter into null, so such input falls
        // back to the username already kept in the session.
        String username = StringUtils.trimToNull((String) inParameters.get("com.teltatec.adapter.input.parameter.userid"));

        if (username == null) {
            // On the post-back after the template was rendered, the username comes from here, as
            // saved on the first pass.
            username = sessionHelper.getUsername(request, response);
        } else {
            sessionHelper.setUsername(username, request, response);
        }

        try {
            FingerprintState fingerprintState = getFingerprintState(request, response);

            switch (fingerprintState.getState()) {
            case NOT_FOUND:
            // A fingerprint found only in the session still re-renders the template, so only a
            // form post can reach the match check.
            case FROM_SESSION:
                LOGGER.debug("No fingerprint found, fingerprint device!");
                renderFingerprintTemplate(request, response, inParameters);
                authnAdapterResponse.setAuthnStatus(AUTHN_STATUS.IN_PROGRESS);
                break;
            case FROM_FORM:
                LOGGER.debug("Device fingerprinted.");
                if (isFingerprintMatch(username, fingerprintState.getFingerprint(), request, response)) {
                    putFingerprintIntoDatastore(request, response, username, fingerprintState.getFingerprint());
                    authnAdapterResponse.setAuthnStatus(AUTHN_STATUS.SUCCESS);
                    // Clearing happens only after success, so a failed match keeps the stored
                    // username for the next attempt.
                    sessionHelper.clear(request, response);
                } else {
                    authnAdapterResponse.setErrorMessage("Fingerprint does not match!");
                    authnAdapterResponse.setAuthnStatus(AUTHN_STATUS.FAILURE);
                }
                break;
            }
        } catch (InvalidJwtException e) {
            LOGGER.error("Error parsing JWT in cookie!", e);
            authnAdapterResponse.setErrorMessage("Error parsing JWT in cookie!" + e.getMessage());
            authnAdapterResponse.setAuthnStatus(AUTHN_STATUS.FAILURE);
        } catch (JoseException e) {
            LOGGER.error("Error generating JWT for cookie!", e);
            authnAdapterResponse.setErrorMessage("Error generating JWT for cookie!" + e.getMessage());
            authnAdapterResponse.setAuthnStatus(AUTHN_STATUS.FAILURE);
        } catch (MalformedClaimException e) {
            LOGGER.error("Error extracting values from the JWT claims!", e);
            authnAdapterResponse.setErrorMessage("Error extracting values from the JWT claims!" + e.getMessage());
            authnAdapterResponse.setAuthnStatus(AUTHN_STATUS.FAILURE);
        }

        // The attribute map is filled only on success, so IN_PROGRESS and FAILURE responses carry
        // no username.
        if (authnAdapterResponse.getAuthnStatus() == AUTHN_STATUS.SUCCESS) {
            HashMap<String, Object> adapterContractResponse = new HashMap<>();
            adapterContractResponse.put(PARAMETER_USERID, username);
            authnAdapterResponse.setAttributeMap(adapterContractResponse);
        }
        LOGGER.debug("lookupAuthN() :: authentication status :: " + authnAdapterResponse.getAuthnStatus());
        LOGGER.debug("=== lookupAuthN(...) END ===");
        return authnAdapterResponse;
    }

}
