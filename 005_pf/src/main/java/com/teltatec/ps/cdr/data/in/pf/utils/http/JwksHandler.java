/*
 * Builds jose4j verification key resolvers that fetch JSON Web Key Sets over HTTPS from a
 * configured URL, and can first refuse a JWT whose key ID appears in a second, revoked key set.
 * Both fetches go through getHttpsJwks, which attaches the HTTP getter from getSimpleGet and a
 * cache-retention window. Failures become a ClientRegistrationException with status 400, whose
 * error code depends on whether the handler checks software statements or client metadata.
 * handleInvalidJwtException applies the same mapping to failures raised later by a JWT consumer.
 */
package com.teltatec.ps.cdr.data.in.pf.utils.http;

import com.teltatec.sdk.oauth20.registration.ClientRegistrationException;

import java.io.IOException;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jose4j.http.Get;
import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwk.HttpsJwks;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwx.JsonWebStructure;
import org.jose4j.keys.resolvers.HttpsJwksVerificationKeyResolver;
import org.jose4j.keys.resolvers.VerificationKeyResolver;
import org.jose4j.lang.JoseException;

public class JwksHandler {

    private final static Log LOGGER = LogFactory.getLog(JwksHandler.class);

    /**
     * In seconds, and passed to setRetainCacheOnErrorDuration, so keys already fetched stay usable
     * for an hour after a failed refresh.
     */
    private final static long JWKS_CACHE_DURATION = 3600;

    private final String jwksUrl;
    private final boolean isIgnoreSSL;
    /**
     * Not final because only the second constructor sets it; with the first constructor it stays
     * false, so errorCode yields invalid_client_metadata.
     */
    private boolean isSoftwareStatementJwks;

    public JwksHandler(final String jwksUrl, final boolean isIgnoreSSL) {
        this.jwksUrl = jwksUrl;
        this.isIgnoreSSL = isIgnoreSSL;
    }

    /**
     * A handler for the client registration plug-in: the keys at jwksUrl verify the register's software
     * statements (isSoftwareStatementJwks) or a recipient's request JWTs.
     */
    public JwksHandler(final String jwksUrl, final AlgorithmConstraints algorithmConstraints,
                       final boolean isSoftwareStatementJwks) {
        // Chains with ignore-SSL false, so handlers built this way validate server certificates as
        // usual.
        this(jwksUrl, false);
        this.isSoftwareStatementJwks = isSoftwareStatementJwks;
    }

    /**
     * The resolver for the JWT's keys; with enableRevokedJwksValidation, a JWT signed by a key listed at
     * revokedJwksUri is refused.
     */
    public VerificationKeyResolver createVerificationKeyResolver(final String jwt, final String revokedJwksUri,
            final boolean enableRevokedJwksValidation) throws ClientRegistrationException {
        // The revocation check runs only when the flag is on and a URI is given; otherwise the
        // plain resolver is returned directly.
        if (enableRevokedJwksValidation && StringUtils.isNotEmpty(revokedJwksUri)) {
            try {
                // The key ID is read from the header without verifying the signature. A JWT with
                // no kid header gives null here, and the null guard below then matches no key, so
                // such a JWT passes this check.
                final String kid = JsonWebStructure.fromCompactSerialization(jwt).getKeyIdHeaderValue();
                // A new HttpsJwks is built on each call, so the revoked set is fetched per call
                // and is not cached between calls.
                for (JsonWebKey key : getHttpsJwks(revokedJwksUri).getJsonWebKeys()) {
                    if (key.getKeyId() != null && key.getKeyId().equals(kid)) {
                        throw new ClientRegistrationException(Response.Status.BAD_REQUEST, errorCode(),
                                "The signing key " + kid + " is revoked");
                    }
                }
            } catch (JoseException | IOException e) {
                // An unparsable JWT or an unreachable revoked list is also rejected with 400, so a
                // failed fetch blocks the request rather than skipping the check.
                throw new ClientRegistrationException(Response.Status.BAD_REQUEST, errorCode(), e.getMessage());
            }
        }
        return createVerificationKeyResolver();
    }

    /** Always throws: a JWT refused by its consumer is a bad software statement or bad client metadata. */
    public void handleInvalidJwtException(final InvalidJwtException e) throws ClientRegistrationException {
        // initCause returns Throwable, hence the cast; the original exception is kept as the
        // cause.
        throw (ClientRegistrationException) new ClientRegistrationException(Response.Status.BAD_REQUEST, errorCode(),
                e.getMessage()).initCause(e);
    }

    private ClientRegistrationException.ErrorCode errorCode() {
        return isSoftwareStatementJwks ? ClientRegistrationException.ErrorCode.invalid_software_statement
                : ClientRegistrationException.ErrorCode.invalid_client_metadata;
    }

    /**
     * Returns null when jwksUrl is null or empty, so callers must handle a missing resolver;
     * otherwise keys are fetched when a JWT is verified.
     */
    public VerificationKeyResolver createVerificationKeyResolver() {

        HttpsJwksVerificationKeyResolver resolver = null;

        if (StringUtils.isNotEmpty(this.jwksUrl)) {
            final HttpsJwks httpsJwks = getHttpsJwks(this.jwksUrl);
            resolver = new HttpsJwksVerificationKeyResolver(httpsJwks);
        }

        return resolver;
    }

    private HttpsJwks getHttpsJwks(String jwksEndpoint) {
        final HttpsJwks httpsJwks = new HttpsJwks(jwksEndpoint);
        httpsJwks.setSimpleHttpGet(getSimpleGet());
        httpsJwks.setRetainCacheOnErrorDuration(JWKS_CACHE_DURATION);
        return httpsJwks;
    }

    /**
     * When isIgnoreSSL is false, the Get is returned unconfigured and uses its default socket
     * factory.
     */
    private Get getSimpleGet() {
        final Get get = new Get();
        if (this.isIgnoreSSL) {
            // Certificate validation is switched off: accept any server certificate
            final TrustManager[] trustManagers = new TrustManager[]{
                    new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) {
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) {
                        }

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            // An empty array means no issuers are advertised to the peer.
                            return new X509Certificate[0];
                        }
                    }
            };

            try {
                // Only TLS 1.3 is requested. If this or init fails, the error is logged and the
                // Get is returned without the custom factory, so default certificate validation
                // applies.
                final SSLContext sslContext = SSLContext.getInstance("TLSv1.3");
                sslContext.init(null, trustManagers, null);
                final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
                get.setSslSocketFactory(sslSocketFactory);
            } catch (NoSuchAlgorithmException | KeyManagementException e) {
                LOGGER.error("Unable to create ssl context", e);
            }
        }

        return get;
    }

}
