/*
 * Remembers a device for a user across one or more round trips. It takes the username from the
 * adapter input or the session, collects a browser fingerprint, and writes the subject and
 * fingerprint to the claims store. Each call either renders the confirmation or fingerprinting
 * page and answers IN_PROGRESS, or finishes with SUCCESS or FAILURE. The session carries the
 * username and fingerprint between calls and is cleared when a fingerprint step ends. On SUCCESS
 * the username is returned as the only attribute.
 */
package com.teltatec.ps.pf.adapter.idp;

import com.teltatec.sdk.AuthnAdapterResponse;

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

public class PostRememberLastUserAdapter extends AbstractRememberLastUserAdapter {

    private static final Log LOGGER = LogFactory.getLog(PostRememberLastUserAdapter.class);

    /**
     * Key of the single attribute returned on success.
     */
    private static final String PARAMETER_USERID = "username";

    public PostRememberLastUserAdapter() {
        super("(Post) Remember Last User Adapter", AdapterStage.POST);
    }


    @Override
    public AuthnAdapterResponse lookupAuthN(
            final HttpServletRequest request,
            final HttpServletResponse response,
            final Map<String, Object> inParameters) throws AuthnAdapterException, IOException {

        try {

            LOGGER.debug("=== lookupAuthN(...) START ===");

            // Status tracking ...
            // Status defaults to FAILURE to fail always if unintended
            final AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();
            // Only the branches below raise the status, so any path they do not handle ends as
            // FAILURE.
            authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);

            // Obtain username from the adapter input parameters
            String username = StringUtils.trimToNull(
                    (String) inParameters.get("com.teltatec.adapter.input.parameter.userid"));
            // An input username is saved to the session for later calls in the same flow. Without
            // one, the value saved by an earlier call is used, and it may be null.
            if (username == null) {
                // Try to retrieve from session ... username can be provided first, fingerprinted later
                username = sessionHelper.getUsername(request, response);
            } else {
                // Store for subsequent calls
                sessionHelper.setUsername(username, request, response);
            }

            // The fingerprint state is read before the confirmation check, so a posted fingerprint
            // is already saved to the session even when the confirmation page is shown next.
            try {

                // Get the current fingerprint state
                final FingerprintState fingerprintState = getFingerprintState(request, response);

                // Validate confirmation
                final String remember = getConfirmation(request);
                // With confirmation on, a missing answer shows the confirmation page. No deletes
                // the stored token and leaves FAILURE, and Yes continues to the fingerprint steps
                // just as confirmation off does. Any other answer matches no branch.
                if (config.isConfirmEnabled() && StringUtils.isEmpty(remember)) {
                    final String title = config.getConfirmTitle();
                    final String message = config.getConfirmMessage();
                    // Render template to ask a confirmation ...
                    renderConfirmationTemplate(
                            request,
                            response,
                            inParameters,
                            title,
                            message
                    );
                    // Response IN_PROGRESS return Confirmation Template
                    authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS);
                } else if (config.isConfirmEnabled() && StringUtils.equalsIgnoreCase(remember, "No")) {
                    // Remove fingerprint
                    removeFingerprintFromDatastore(request, response);
                } else if (!config.isConfirmEnabled() || StringUtils.equalsIgnoreCase(remember, "Yes")) {
                    // Appropriate action is based on the fingerprint state
                    switch (fingerprintState.getState()) {

                        case NOT_FOUND:
                            LOGGER.debug("No fingerprint found, fingerprint device!");
                            // No fingerprint found. Render device fingerprinting template. (custom)
                            renderFingerprintTemplate(request, response, inParameters);
                            // Response IN_PROGRESS return FingerPrintTemplate
                            authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS);
                            break;

                        case FROM_FORM:
                            LOGGER.debug("Device fingerprinted");
                            // Fingerprint came from form ... doing comparison
                            if (isFingerprintMatch(username, fingerprintState.getFingerprint(), request, response)) {
                                // Reached only when the store already holds a token with the same
                                // subject and fingerprint, ignoring case. The pair is then written
                                // again and the session cleared; without a stored token the result
                                // is FAILURE.
                                putFingerprintIntoDatastore(request, response, username, fingerprintState.getFingerprint());
                                authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.SUCCESS);
                                sessionHelper.clear(request, response);
                            } else {
                                authnAdapterResponse.setErrorMessage("Fingerprint does not match!");
                                authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
                            }
                            break;

                        // Stores the session fingerprint for the username without any comparison,
                        // provided both are non-empty. The session is cleared in both outcomes, so
                        // a failed attempt starts again with nothing saved.
                        case FROM_SESSION:
                            LOGGER.debug("Storing the fingerprint");
                            // Fingerprint already in session
                            if (StringUtils.isNotEmpty(username)
                                    && StringUtils.isNotEmpty(fingerprintState.getFingerprint())) {
                                putFingerprintIntoDatastore(request, response, username, fingerprintState.getFingerprint());
                                authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.SUCCESS);
                            } else {
                                LOGGER.debug("Missing username or fingerprint");
                                authnAdapterResponse.setErrorMessage("Missing username or fingerprint");
                                authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
                            }
                            sessionHelper.clear(request, response);
                            break;

                        // All three states are handled above; this leaves the status unchanged.
                        default:
                    }
                }
            } catch (InvalidJwtException e) {
                // Token errors from the store or the comparison become a FAILURE response with the
                // exception text appended to the message, not a thrown exception.
                LOGGER.error("Error parsing JWT in cookie!", e);
                authnAdapterResponse.setErrorMessage("Error parsing JWT in cookie!" + e.getMessage());
                authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
            } catch (JoseException e) {
                LOGGER.error("Error generating JWT for cookie!", e);
                authnAdapterResponse.setErrorMessage("Error generating JWT for cookie!" + e.getMessage());
                authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
            } catch (MalformedClaimException e) {
                LOGGER.error("Error extracting values from the JWT claims!", e);
                authnAdapterResponse.setErrorMessage("Error extracting values from the JWT claims!" + e.getMessage());
                authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
            }

            // Adapter contract attributes returned on success
            if (authnAdapterResponse.getAuthnStatus() == AuthnAdapterResponse.AUTHN_STATUS.SUCCESS) {
                // Carries the username resolved above, from the input or the session.
                final HashMap<String, Object> adapterContractResponse = new HashMap<>();
                adapterContractResponse.put(PARAMETER_USERID, username);
                authnAdapterResponse.setAttributeMap(adapterContractResponse);
            }

            LOGGER.debug("lookupAuthN() :: authentication status :: " + authnAdapterResponse.getAuthnStatus());
            LOGGER.debug("=== lookupAuthN(...) END ===");

            return authnAdapterResponse;

        } catch (Exception ex) {
            // Other errors, such as runtime exceptions or AuthnAdapterException from rendering,
            // are logged and rethrown unchanged.
            LOGGER.error("An unexpected exception occurred: " + ex.getMessage(), ex);
            throw ex;
        }
    }



    /**
     * Trimmed remember parameter; a missing or blank value gives null, which the confirmation
     * check treats as no answer yet.
     */
    private String getConfirmation(HttpServletRequest request) {
        return StringUtils.trimToNull(request.getParameter("remember"));
    }
}
