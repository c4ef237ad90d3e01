/*
 * Base class for the remember-last-user adapters. It holds the per-stage configuration and a
 * session helper, and gives subclasses the device-fingerprinting steps. getFingerprintState finds
 * a fingerprint posted by the browser or kept in the session. The two render methods send either
 * the fingerprinting page or a confirmation page that carries the resume path. isFingerprintMatch
 * compares a username and fingerprint with the token that the configured JwtClaimsStore returns
 * for this request. configure must run first, because the store and the template names both come
 * from the configuration it fills.
 */
package com.teltatec.ps.pf.adapter.idp;

import com.teltatec.ps.pf.adapter.idp.datastore.JwtClaimsStore;
import com.teltatec.ps.pf.adapter.idp.helpers.SessionHelper;
import com.teltatec.sdk.IdpAuthenticationAdapterV2;
import com.teltatec.sdk.template.TemplateRendererUtil;
import com.teltatec.sdk.template.TemplateRendererUtilException;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.lang.JoseException;
import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.idp.authn.AuthnPolicy;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthnAdapterDescriptor;

/**
 * Subclasses supply only the map-based lookupAuthN. The older lookupAuthN overload and
 * getAdapterInfo throw UnsupportedOperationException. logoutAuthN reports success without touching
 * the session or the store.
 */
public abstract class AbstractRememberLastUserAdapter implements IdpAuthenticationAdapterV2 {

    private static final Log LOGGER = LogFactory.getLog(AbstractRememberLastUserAdapter.class);

    /**
     * Built once per adapter from the display name and stage; configure fills it later, and it
     * supplies the claims store and the template names.
     */
    protected final RememberLastUserAdapterConfiguration config;
    /**
     * Keeps the username and fingerprint in the session between the requests of one login.
     */
    protected SessionHelper sessionHelper;


    protected AbstractRememberLastUserAdapter(String name, AdapterStage stage) {
        config = new RememberLastUserAdapterConfiguration(name, stage);
        sessionHelper = new SessionHelper();
    }


    /**
     * A null fingerprint stores nothing. Otherwise the subject and fingerprint go to the store,
     * and a JoseException it raises reaches the caller.
     */
    protected void putFingerprintIntoDatastore(HttpServletRequest request,
                                               HttpServletResponse response,
                                               String subject,
                                               String fingerprint) throws JoseException {
        if (fingerprint != null) {
            JwtClaimsStore jwtClaimsStore = config.getJwtClaimsStore(request, response);
            jwtClaimsStore.putJwtClaims(subject, fingerprint);
        }
    }

    /**
     * Passes null where a subject would go, as the read in getFingerprintFromDatastore also does.
     */
    protected void removeFingerprintFromDatastore(HttpServletRequest request, HttpServletResponse response) {
        JwtClaimsStore jwtClaimsStore = config.getJwtClaimsStore(request, response);
        jwtClaimsStore.deleteJwtClaims(null);
    }

    /**
     * isFingerprintMatch treats a null result as no stored token. An InvalidJwtException raised by
     * the store passes through to the caller.
     */
    protected JwtClaims getFingerprintFromDatastore(HttpServletRequest request, HttpServletResponse response)
            throws InvalidJwtException {
        JwtClaimsStore jwtClaimsStore = config.getJwtClaimsStore(request, response);
        return jwtClaimsStore.getJwtClaims(null);
    }

    /**
     * The template gets one value, the resume-path input parameter under the key url.
     * ConcurrentHashMap rejects null values, so a missing resume path makes the put throw
     * NullPointerException before anything is rendered.
     */
    protected void renderFingerprintTemplate(HttpServletRequest request,
                                             HttpServletResponse response,
                                             Map<String, Object> inParameters) throws AuthnAdapterException {

        String url = (String) inParameters.get("com.teltatec.adapter.input.parameter.resume.path");

        final Map<String, Object> params = new ConcurrentHashMap<>();
        params.put("url", url);

        final String templateName = config.getDeviceFingerPrintTemplate();

        try {
            TemplateRendererUtil.render(request, response, templateName, params);
        } catch (TemplateRendererUtilException e) {
            throw new AuthnAdapterException(e);
        }
    }


    /**
     * Same pattern as the fingerprint page, but it uses the confirm template and three values:
     * url, title and message. Each must be non-null for the ConcurrentHashMap put, and template
     * errors are wrapped in AuthnAdapterException.
     */
    protected void renderConfirmationTemplate(HttpServletRequest request,
                                              HttpServletResponse response,
                                              Map<String, Object> inParameters,
                                              String title,
                                              String message
    )
            throws AuthnAdapterException {

        String url = (String) inParameters.get("com.teltatec.adapter.input.parameter.resume.path");

        final Map<String, Object> params = new ConcurrentHashMap<>();
        params.put("url", url);
        params.put("title", title);
        params.put("message", message);

        try {
            TemplateRendererUtil.render(request, response, config.getConfirmRememberTemplate(), params);
        } catch (TemplateRendererUtilException ex) {
            throw new AuthnAdapterException(ex);
        }
    }

    /**
     * The form value takes precedence over the session. A non-blank fingerPrintFromForm gives
     * FROM_FORM and is also saved to the session, so a later request without that field reports
     * FROM_SESSION with the same value.
     */
    protected FingerprintState getFingerprintState(HttpServletRequest request, HttpServletResponse response) {
        // Obtain fingerprint, first from HTTP parameters, then from session
        String fingerprint = StringUtils.trimToNull(request.getParameter("fingerPrintFromForm"));
        // Starts with the form value, which is null when the parameter is missing or blank, so a
        // NOT_FOUND result always carries a null fingerprint.
        final FingerprintState fingerprintState = new FingerprintState(FingerprintState.STATE.NOT_FOUND, fingerprint);

        if (fingerprint == null) {
            fingerprint = sessionHelper.getFingerprint(request, response);
            if (fingerprint != null) {
                LOGGER.debug("getFingerprintState::fingerprint found in SessionStateSupport "
                        + ":: setting state to FROM_SESSION");
                fingerprintState.setState(FingerprintState.STATE.FROM_SESSION);
                fingerprintState.setFingerprint(fingerprint);
            }
        } else {
            LOGGER.debug("getFingerprintState::fingerprint found in FORM :: setting state to FROM_FORM "
                    + "and adding it in SessionStateSupport");
            fingerprintState.setState(FingerprintState.STATE.FROM_FORM);
            sessionHelper.setFingerprint(fingerprint, request, response);
        }

        return fingerprintState;
    }

    /**
     * Returns true only when a stored token exists and its subject and fingerprint claim both
     * equal the given values, ignoring case. For example, Alice with AB12 matches a token holding
     * alice and ab12. Each failed check logs and returns false, and errors from the store or the
     * claims are thrown to the caller.
     */
    protected boolean isFingerprintMatch(String username,
                                         String fingerprint,
                                         HttpServletRequest request,
                                         HttpServletResponse response)
            throws InvalidJwtException, MalformedClaimException {
        final JwtClaims jwtClaims = getFingerprintFromDatastore(request, response);

        if (jwtClaims == null) {
            LOGGER.debug("No stored subject or fingerprint");
            return false;
        }

        // Compare fingerprint and subject
        LOGGER.debug("Comparing subject and fingerprint.");
        // Check username case insensitive
        final String subjectFromCookie = FingerprintToken.getSubject(jwtClaims);
        if (!StringUtils.equalsIgnoreCase(username, subjectFromCookie)) {
            LOGGER.debug("Username does not match stored subject");
            return false;
        }
        // Check fingerprint case insensitive
        final String fingerprintFromCookie = FingerprintToken.getFingerprint(jwtClaims);
        if (!StringUtils.equalsIgnoreCase(fingerprint, fingerprintFromCookie)) {
            LOGGER.debug("Fingerprint does not match stored fingerprint");
            return false;
        }

        LOGGER.debug("Subject and fingerprint comparison was successful.");
        return true;
    }


    @Override
    public IdpAuthnAdapterDescriptor getAdapterDescriptor() {
        return config.getAdapterDescriptor(this);
    }

    @Override
    public void configure(final Configuration configuration) {
        config.configure(configuration);
        LOGGER.debug(config);
    }

    @Override
    public Map<String, Object> getAdapterInfo() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map lookupAuthN(final HttpServletRequest request,
                           final HttpServletResponse response,
                           final String partnerSpEntityId,
                           final AuthnPolicy authnPolicy,
                           final String resumePath) throws AuthnAdapterException, IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean logoutAuthN(final Map authnIdentifiers,
                               final HttpServletRequest request,
                               final HttpServletResponse response, final String resumePath)
            throws AuthnAdapterException, IOException {
        return true;
    }


}
