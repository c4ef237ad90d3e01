// Stand-in for the federation server's client-assertion check (RFC 7523 client authentication): the
// client_assertion's signature is verified against the client's JWKS; not the real SDK.
package org.sourceid.oauth20.validate;

import javax.servlet.http.HttpServletRequest;

import org.jose4j.jwk.HttpsJwks;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.keys.resolvers.HttpsJwksVerificationKeyResolver;
import org.sourceid.oauth20.domain.Client;
import org.sourceid.oauth20.handlers.AccessTokenRequestException;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;

public class ClientJwtValidator {

    public static final String JWT_BEARER = "urn:ietf:params:oauth:client-assertion-type:jwt-bearer";

    /**
     * The client that signed the request's client_assertion (issuer and subject its id, audience this server,
     * its token endpoint or the called URL, exp and jti present), or null when the request carries none.
     */
    public Client getValidClient(HttpServletRequest request) throws AccessTokenRequestException {
        String assertion = request.getParameter("client_assertion");
        if (assertion == null) {
            return null;
        }
        if (!JWT_BEARER.equals(request.getParameter("client_assertion_type"))) {
            throw new AccessTokenRequestException("invalid_client", "client_assertion_type must be " + JWT_BEARER);
        }
        try {
            JwtClaims claims = new JwtConsumerBuilder().setSkipAllValidators().setDisableRequireSignature()
                    .setSkipSignatureVerification().build().processToClaims(assertion);
            Client client = MgmtFactory.getClientManager().getClient(claims.getIssuer());
            if (client == null || client.getJwksUrl() == null || !accepts(client)) {
                throw new AccessTokenRequestException("invalid_client", "Unknown client or no JWKS: " + claims.getIssuer());
            }
            String base = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort();
            new JwtConsumerBuilder().setRequireExpirationTime().setRequireJwtId()
                    .setExpectedIssuer(client.getClientId()).setExpectedSubject(client.getClientId())
                    .setExpectedAudience(base, base + "/as/token.oauth2", base + request.getRequestURI())
                    .setVerificationKeyResolver(new HttpsJwksVerificationKeyResolver(new HttpsJwks(client.getJwksUrl())))
                    .build().process(assertion);
            return client;
        } catch (InvalidJwtException | MalformedClaimException e) {
            throw new AccessTokenRequestException("invalid_client", e.getMessage());
        }
    }

    /** Whether this kind of assertion may authenticate the client. */
    protected boolean accepts(Client client) {
        return true;
    }
}
